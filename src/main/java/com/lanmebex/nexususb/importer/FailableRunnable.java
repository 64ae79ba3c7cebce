package com.lanmebex.nexususb.importer;

/**
 * Allows the application to cancel actions in the event the initialization of the {@link com.lanmebex.nexususb.importer.NioSocketServerService} fails.
 */
public interface FailableRunnable extends Runnable {
	/**
	 * Called instead of run() when the socket server fails to start.
	 */
	void onStartFailed();
}
