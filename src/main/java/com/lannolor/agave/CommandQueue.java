package com.lannolor.agave;

import java.util.Vector;

/**
 * Commands queued from the input thread and run on the game loop's thread, in order.
 */
final class CommandQueue {
	private final Screen owner;
	private final Vector commands = new Vector();

	CommandQueue(Screen owner) {
		this.owner = owner;
	}

	public final synchronized void add(Runnable command) {
		commands.addElement(command);
	}

	public final synchronized void clear() {
		commands.removeAllElements();
	}

	/**
	 * Pending commands are copied and cleared under the lock, then run outside it. The input
	 * thread can keep adding meanwhile, and anything added during a run waits for the next process
	 * call.
	 */
	public final void process() {
		Runnable[] pending;
		synchronized (this) {
			pending = new Runnable[commands.size()];
			commands.copyInto(pending);
			commands.removeAllElements();
		}
		for (int i = 0; i < pending.length; i++) {
			pending[i].run();
		}
	}
}
