/*
 * Replacement of outside code (own code): the FAT type enum of the file-system API the app was
 * written against (a changed fat32-lib).
 */
package de.waldheinz.fs.fat;

public enum FatType {
	FAT12, FAT16, FAT32
}
