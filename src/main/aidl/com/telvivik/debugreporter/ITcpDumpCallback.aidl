package com.telvivik.debugreporter;

interface ITcpDumpCallback {
	void onTcpDumpStarted();
	void onTcpDumpStopped();
	void onTcpDumpError();
}
