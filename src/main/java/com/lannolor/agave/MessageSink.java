package com.lannolor.agave;

import java.io.IOException;

/**
 * Reads the game's packed resources: string tables and frame tables.
 */
public interface MessageSink {
	/**
	 * A failed read surfaces as IOException, which the caller must handle.
	 */
	public String[] readStringArray(String filename) throws IOException;

	public int[] readShortArray(String filename) throws IOException;
}
