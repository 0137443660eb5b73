package com.telvivik.debugreporter;

import com.telvivik.debugreporter.ITcpDumpCallback;

interface ITcpDumpService {
	void start();
	void stop();
	void addCallbacks(ITcpDumpCallback callback);
	void removeCallbacks(ITcpDumpCallback callback);
	void setCapturePath(String path);
	String getCapturePath();
	void resetCapturePath();
	void resetDefaultCapturePath();
}
