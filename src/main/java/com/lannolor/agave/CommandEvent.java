package com.lannolor.agave;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * A queued command of the main view, handed to a screen that listens for commands.
 */
final class CommandEvent implements Runnable {
	private final Screen screen;
	private final Command command;

	CommandEvent(Screen screen, Command command) {
		this.screen = screen;
		this.command = command;
	}

	public final void run() {
		// Only a screen that implements CommandListener gets the command, with the main view as
		// its source; for any other screen the event does nothing.
		if (screen instanceof CommandListener) {
			((CommandListener) screen).commandAction(command, Main.getInstance().getMainView());
		}
	}
}
