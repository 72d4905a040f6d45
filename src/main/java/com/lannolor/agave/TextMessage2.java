package com.lannolor.agave;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * A record store of numbered string slots: slot i is record i + 1. A slot that was never written
 * reads as null, or as 0 through readInt.
 */
public final class TextMessage2 {
	private RecordStore store;

	public TextMessage2(String name) {
		try {
			// If opening fails, store stays null. Every later call then falls into its catch:
			// isEmpty answers true, read answers null, and write does nothing.
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isEmpty() {
		try {
			return store.getNumRecords() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	public final String read(int index) {
		try {
			// Slot 0 is record 1. When the next record id is 4, slots 0-2 exist and read(3)
			// answers null.
			if (index + 1 >= store.getNextRecordID()) {
				return null;
			}
			byte[] data = store.getRecord(index + 1);
			// A filler slot created by write holds no bytes and reads as an empty string.
			if (data == null || data.length == 0) {
				return "";
			}
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final int readInt(int index) {
		String value = read(index);
		if (value == null || value.length() == 0) {
			return 0;
		}
		// A slot that is not a number throws NumberFormatException, which is not caught here.
		return Integer.parseInt(value);
	}

	public final void write(String value, int index) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(value);
			byte[] data = bytes.toByteArray();
			// Slots below the written one are created empty, so record ids stay index + 1.
			while (store.getNextRecordID() <= index + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(index + 1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void writeInt(int value, int index) {
		write(String.valueOf(value), index);
	}
}
