package com.peldenex.wifi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.waldheinz.fat32lib.fat.FatType;
import de.waldheinz.fat32lib.fat.SuperFloppyFormatter;
import de.waldheinz.fat32lib.util.RamDisk;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app reads from the sector it takes for the boot sector when a card is found: the FAT
 * kind (FAT32 gets the FSInfo check, exFAT and unknown give null and the exFAT path), the cluster
 * size (its read sizes) and the FSInfo sector.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSystemRulesTest {

	/** Sector 0 of a 64 MiB disk formatted by fat32-lib. */
	private static byte[] formattedBootSector(FatType type) throws Exception {
		RamDisk disk = new RamDisk(64 * 1024 * 1024);
		SuperFloppyFormatter.get(disk).setFatType(type).format();
		ByteBuffer sector = ByteBuffer.allocate(512);
		disk.read(0, sector);
		return sector.array();
	}

	@Test
	public void fat32BootSector() throws Exception {
		DxtWiFiFileSystem fs = DxtWiFiFileSystem.createWithBPB(formattedBootSector(FatType.FAT32));
		assertTrue(fs.isFAT32());
		assertEquals(1, fs.sectorsPerCluster);
		assertEquals(1, fs.fsiLBA);
	}

	@Test
	public void fat16BootSector() throws Exception {
		DxtWiFiFileSystem fs = DxtWiFiFileSystem.createWithBPB(formattedBootSector(FatType.FAT16));
		assertTrue(fs.isFAT16());
		assertFalse(fs.isFAT32());
		assertEquals(4, fs.sectorsPerCluster);
	}

	@Test
	public void exFatOrUnknownSectorGivesNoFatFileSystem() throws Exception {
		byte[] exFat = new byte[512];
		System.arraycopy("EXFAT   ".getBytes(), 0, exFat, 3, 8);
		assertNull(DxtWiFiFileSystem.createWithBPB(exFat));
		assertNull(DxtWiFiFileSystem.createWithBPB(new byte[512]));
	}
}
