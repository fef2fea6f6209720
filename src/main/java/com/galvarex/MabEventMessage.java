package com.galvarex;

/**
 * Handed to the handlers of an event; a handler that absorbs it keeps it from the default action.
 */
public class MabEventMessage<T> {
	private volatile boolean absorbed = false;

	public void absorbMessage() {
		absorbed = true;
	}

	public boolean wasAbsorbed() {
		return absorbed;
	}
}
