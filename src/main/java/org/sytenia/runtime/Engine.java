/*
 * Holds a static list of sytenias that is also the single monitor for all waiting. add(), remove()
 * and wake() take it, and waitUntil() holds it while testing its condition, releasing it only
 * inside wait(). So a wake() between a false test and the wait cannot be missed. A condition runs
 * while holding this lock, so it must not wait for another thread that needs the lock.
 */
package org.sytenia.runtime;

import java.util.ArrayList;
import java.util.List;

import org.sytenia.core.Condition;

/**
 * Keeps the sytenias of every robot that was created and not disposed, and lets a caller wait on
 * them. Waiters sleep on one lock that {@link ConnectableSytenia#fire(int)} wakes when new data
 * arrives.
 */
public class Engine {
	private static final List<ConnectableSytenia> sytenias = new ArrayList<ConnectableSytenia>();

	protected Engine() {
	}

	static void add(ConnectableSytenia sytenia) {
		synchronized (sytenias) {
			sytenias.add(sytenia);
		}
	}

	static void remove(ConnectableSytenia sytenia) {
		synchronized (sytenias) {
			sytenias.remove(sytenia);
			// Waking here lets waitUntilReady() test again without the removed sytenia, which may
			// never have become ready.
			sytenias.notifyAll();
		}
	}

	// new data has arrived: test the waiting conditions again
	static void wake() {
		synchronized (sytenias) {
			sytenias.notifyAll();
		}
	}

	// sleeps the caller; an interrupt ends the sleep early and stays set
	static void pause(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Blocks until every robot is connected and has decoded its first sensory packet.
	 */
	protected static void waitUntilReady() {
		waitUntil(new Condition() {
			@Override
			public boolean test() {
				// Runs while waitUntil() holds the list's lock, so add() and remove() cannot
				// change the list mid-loop; with no sytenias the condition holds at once.
				for (ConnectableSytenia sytenia : sytenias) {
					if (!sytenia.ready)
						return false;
				}
				return true;
			}
		});
	}

	/**
	 * Blocks until the condition holds, testing it again each time new data arrives. An interrupt
	 * ends the wait and stays set.
	 */
	protected static void waitUntil(Condition condition) {
		synchronized (sytenias) {
			try {
				// The loop tests again after every wake, because wakes come for any new data and
				// not just for this condition; there is no timeout.
				while (!condition.test())
					sytenias.wait();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
