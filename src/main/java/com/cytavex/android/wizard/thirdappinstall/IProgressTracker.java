/*
 * Receives progress: message with percent and icon, message only, or completion.
 */
package com.cytavex.android.wizard.thirdappinstall;

public interface IProgressTracker {
	public void onProgress(String message, String proc, String icon);
	public void onProgress(String message);
	public void onComplete();
}
