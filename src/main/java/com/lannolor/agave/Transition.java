/*
 * Holds a two-level state, main A and sub B, and moves it to a target either at once or after a
 * pause on a separate thread, calling the owning Screen's onAction for the states left and
 * entered. scheduleTransition only records a pending target, which resumeTransition later starts.
 * While a change is under way the prior pair is kept as last; committing makes the target current
 * and resets target and last to -1.
 */
package com.lannolor.agave;

final class Transition implements Runnable {
	//own thread (not in main loop)
	private Thread thread;
	//running
	private boolean running;
	//timer
	private int elapsed;
	/**
	 * Cap for elapsed; an animated change jumps elapsed to it before its pause.
	 */
	private int maxElapsed;
	private int sleepMs;
	//states
	private int currentA;
	private int currentB;
	private int targetA;
	private int targetB;
	private int lastA;
	private int lastB;
	//view passed to scene actions
	private int viaView;
	private boolean animated;
	//owner
	private final Screen owner;

	//constructor
	public Transition(Screen owner) {
		this.owner = owner;
		maxElapsed = 100;
		sleepMs = 500;
		currentA = -1;
		currentB = -1;
		targetA = -1;
		targetB = -1;
		lastA = -1;
		lastB = -1;
	}

	//Getters/////////////////////////////////////////////////////
	public final synchronized int getCurrentA() {
		return currentA;
	}

	public final synchronized int getTargetA() {
		return targetA;
	}

	public final synchronized int getLastA() {
		return lastA;
	}

	public final synchronized int getCurrentB() {
		return currentB;
	}

	public final synchronized int getLastB() {
		return lastB;
	}

	public final synchronized int getElapsed() {
		return elapsed;
	}

	public final synchronized boolean isRunning() {
		return running;
	}

	//Increment elapsed time
	public final synchronized void addElapsed(int delta) {
		elapsed += delta;
		if (elapsed > maxElapsed) {
			elapsed = maxElapsed;
		}
	}

	//schedules a transition (it will be processed later)
	public final synchronized void scheduleTransition(int nextA, int nextB, int viaView, boolean animated) {
		targetA = nextA;
		targetB = nextB;
		this.viaView = viaView;
		this.animated = animated;
		running = true;
	}

	public final synchronized void resumeTransition() {
		running = false;
		startTransition(targetA, targetB, viaView, animated);
	}

	//starts a transition
	public final synchronized void startTransition(int nextA, int nextB, int viaView, boolean animated) {
		targetA = nextA;
		targetB = nextB;
		this.viaView = viaView;
		lastA = currentA;
		lastB = currentB;
		// An animated change shows currentA as 0 and runs onAction on its own thread until it
		// commits.
		if (animated) {
			elapsed = 0;
			currentA = 0;
			thread = new Thread(this);
			thread.start();
		} else {
			thread = null;
			applyPrevious();
			commitTransition();
		}
	}

	public final void run() {
		applyPrevious();
		synchronized (this) {
			elapsed = maxElapsed;
		}
		try {
			Thread.sleep(sleepMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			// A change started meanwhile commits its own state instead.
			if (thread == Thread.currentThread()) {
				commitTransition();
			}
		}
	}

	/**
	 * When the old sub-state is -1 or the main state changes, both levels are reported: mode 1 for
	 * old sub and old main, mode 2 with old and new main, then mode 0 for new main and new sub.
	 * Otherwise only the sub-level trio runs, so (2,5)→(2,6) calls onAction(5,v,1), (5,6,2),
	 * (6,v,0).
	 */
	private void applyPrevious() {
		int nextA = targetA;
		int oldA = lastA;
		int nextB = targetB;
		int oldB = lastB;
		int viaView = this.viaView;
		if (oldB == -1 || oldA != nextA) {
			owner.onAction(oldB, viaView, 1);
			owner.onAction(oldA, viaView, 1);
			owner.onAction(oldA, nextA, 2);
			owner.onAction(nextA, viaView, 0);
			owner.onAction(nextB, viaView, 0);
			return;
		}
		owner.onAction(oldB, viaView, 1);
		owner.onAction(oldB, nextB, 2);
		owner.onAction(nextB, viaView, 0);
	}

	private void commitTransition() {
		currentA = targetA;
		currentB = targetB;
		targetA = -1;
		targetB = -1;
		lastA = -1;
		lastB = -1;
	}
}
