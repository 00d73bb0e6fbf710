package com.peldenex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The sample card files of stubs/card/sample, from app/ (the tests' working folder). */
public final class Samples {

	public static File file(String name) {
		return new File("../stubs/card/sample/DCIM/100MEDIA", name);
	}

	public static byte[] bytes(String name) throws IOException {
		return Files.readAllBytes(file(name).toPath());
	}

	/** A datagram with the DXT157 tag, the given direction and command code, zero elsewhere. */
	public static byte[] packet(int size, int direction, int code) {
		byte[] b = new byte[size];
		System.arraycopy("DXT157".getBytes(), 0, b, 0, 6);
		b[6] = (byte) direction;
		b[7] = (byte) code;
		return b;
	}
}
