/*
 * Callback that receives the selected file as a string.
 */
package com.telvivik.debugreporter;

public interface FileSelectCallback {
	void onFileSelected(String file);
}
