package com.miteren.manager;

/**
 * Recording manager of the demo mode: it only uses the protected constructor of
 * RecordingListManager.
 */
public class RecordingListManagerDemo extends RecordingListManager {

	protected RecordingListManagerDemo() {
		super();
	}

}
