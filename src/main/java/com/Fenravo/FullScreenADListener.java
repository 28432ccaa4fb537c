/*
 * A single callback, run by FullScreenAd.endDialog after the dialog is dismissed and the flag is
 * cleared.
 */
package com.Fenravo;

/**
 * Told by {@code FullScreenAd} when its ad ends.
 */
public interface FullScreenADListener {
	public void OnFullAdEnd();
}
