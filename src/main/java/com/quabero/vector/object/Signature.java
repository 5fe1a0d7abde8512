package com.quabero.vector.object;

import java.io.File;

/**
 * The customer's drawn signature, kept as an image file until it is uploaded with the order.
 */
public class Signature implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private File file;

	public Signature(File newFile) {
		this.file = newFile;
	}

	public File getFile() {
		return file;
	}
}
