/*
 * Stands in for the emulator core in tests. Each start installs a new Phone with its own empty
 * in-memory record store. Resources come from the test class path, every permission check returns
 * 1, and the other services do nothing or return null.
 */
package com.lannolor.agave;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** The emulator's services the tests need: a record store kept in memory. */
public final class Phone implements MicroEmulator {
	private final RecordStoreManager records = new MemoryRecordStoreManager();

	public static void start() {
		MIDletBridge.setMicroEmulator(new Phone());
	}

	public RecordStoreManager getRecordStoreManager() {
		return records;
	}

	public Launcher getLauncher() {
		return null;
	}

	public String getAppProperty(String name) {
		return null;
	}

	public InputStream getResourceAsStream(String name) {
		// Names starting with '/' resolve from the class-path root; the others resolve from this
		// package.
		return Phone.class.getResourceAsStream(name);
	}

	public void notifyDestroyed(MIDletContext context) {
	}

	public void destroyMIDletContext(MIDletContext context) {
	}

	public int checkPermission(String permission) {
		return 1;
	}

	public boolean platformRequest(String url) {
		return false;
	}
}
