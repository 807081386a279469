/*
 * Mutable holder pairing a file name with a numeric position, set through plain setters with no
 * validation.
 */
package com.syratec.migration.model;

public class BinLogCoordinate {

	private String   filename;
	private long     position;

	public String getFilename() {
		return filename;
	}

	public long getPosition() {
		return position;
	}

	public void setFilename(final String filename) {
		this.filename = filename;
	}

	public void setPosition(final long position) {
		this.position = position;
	}

}
