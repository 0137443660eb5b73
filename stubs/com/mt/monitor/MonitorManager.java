/*
 * Stand-in for the device's monitor service, com.mt.monitor.MonitorManager, which runs commands as
 * root for apps. Here every command runs on this machine: ping with its ping program, syslog and
 * debug with its kernel log (dmesg), since the device's own log is not here. Each call starts one
 * run with a new id, whose events reach every listener on the main thread, in order: 0 with the
 * command's name, 1 for each line of its output, 2 when it has ended.
 */
package com.mt.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitorManager {

	public interface MonitorEventListener {
		void onCommandEvent(int event, int id, String arg);
	}

	private static final int EVENT_STARTED = 0;
	private static final int EVENT_LINE = 1;
	private static final int EVENT_ENDED = 2;

	private static final String DEBUG_SUCCESS = "Debug:success";
	private static final String DEBUG_FAILED = "Debug:failed";
	private static final String DEBUG_PATH_ERROR = "Debug:path error";
	// The trace location that "-s" stores and the other debug options use.
	private static final File DEBUG_PATH_FILE = new File("/data/data/com.telvivik.debugreporter/debugpath");
	private static final String DEBUG_FOLDER = "debug";
	private static final long DEBUG_MIN_FREE_BYTES = 200L * 1024 * 1024;

	private static MonitorManager sInstance;

	private final List<MonitorEventListener> mListeners = new CopyOnWriteArrayList<MonitorEventListener>();
	private final Map<Integer, Run> mRuns = new ConcurrentHashMap<Integer, Run>();
	private final AtomicInteger mLastId = new AtomicInteger();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mDebugLock = new Object();

	public static synchronized MonitorManager getInstance() {
		if (sInstance == null) {
			sInstance = new MonitorManager();
		}
		return sInstance;
	}

	public void addMonitorEventListener(MonitorEventListener listener) {
		mListeners.add(listener);
	}

	public void removeMonitorEventListener(MonitorEventListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Pings the address until ping ends or the run is stopped.
	 */
	public void ping(final String address) {
		new Run("ping") {
			@Override
			void execute() throws IOException, InterruptedException {
				follow(new ProcessBuilder("ping", address));
			}
		}.start();
	}

	/**
	 * Records the system log into the path until the run is stopped; a folder gets a new file.
	 */
	public void syslog(final String path) {
		new Run("syslog") {
			@Override
			void execute() throws IOException, InterruptedException {
				File file = newFileIn(new File(path));
				line("syslog to " + file.getAbsolutePath());
				follow(new ProcessBuilder("dmesg", "--follow").redirectOutput(file));
			}
		}.start();
	}

	/**
	 * A path writes one debug report there (a folder gets a new file); an option ("-s <path>",
	 * "-e", "-d", "-p <folder>", "-r") manages the debug trace.
	 */
	public void debug(final String args) {
		new Run("debug") {
			@Override
			void execute() throws IOException, InterruptedException {
				// Debug commands run one at a time.
				synchronized (mDebugLock) {
					if (args.startsWith("-")) {
						String[] option = args.split(" ", 2);
						line(debugOption(this, option[0], option.length > 1 ? option[1].trim() : null)
								? DEBUG_SUCCESS : DEBUG_FAILED);
					} else {
						File path = new File(args);
						if (!path.isDirectory() && !(path.isFile() && path.canWrite())) {
							line(DEBUG_PATH_ERROR);
						} else {
							line(writeKernelLog(newFileIn(path)) ? DEBUG_SUCCESS : DEBUG_FAILED);
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Ends the run with that id; the run then sends its end event.
	 */
	public void stopCommand(int id) {
		Run run = mRuns.get(id);
		if (run != null) {
			run.interrupt();
		}
	}

	private boolean debugOption(Run run, String option, String value) throws IOException, InterruptedException {
		String location = readDebugLocation();
		File trace = new File(String.valueOf(location), DEBUG_FOLDER);
		if ("-s".equals(option)) {
			run.line("-s | --set-path");
			FileWriter writer = new FileWriter(DEBUG_PATH_FILE);
			try {
				writer.write(value);
			} finally {
				writer.close();
			}
			return true;
		} else if ("-e".equals(option)) {
			run.line("-e | --enable");
			if (location == null) {
				return false;
			}
			if (new StatFs(location).getAvailableBytes() < DEBUG_MIN_FREE_BYTES) {
				run.line("storage " + location + " is insuffcient");
				return false;
			}
			if (!(trace.isDirectory() || trace.mkdirs()) || !writeKernelLog(newFileIn(trace))) {
				return false;
			}
			SystemProperties.set("sys.debugmode", "1");
			return true;
		} else if ("-d".equals(option)) {
			run.line("-d | --disable");
			SystemProperties.set("sys.debugmode", "0");
			return true;
		} else if ("-p".equals(option)) {
			run.line("-p | --export");
			return location != null && trace.isDirectory() && copy(trace, new File(value, DEBUG_FOLDER));
		} else if ("-r".equals(option)) {
			run.line("-r | --remove");
			return location != null && delete(trace);
		}
		run.line(option);
		return false;
	}

	private static String readDebugLocation() throws IOException {
		if (!DEBUG_PATH_FILE.exists()) {
			return null;
		}
		return new String(Files.readAllBytes(DEBUG_PATH_FILE.toPath()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * A folder gets a new file inside, named like the capture files; any other path is used as given.
	 */
	private static File newFileIn(File path) {
		return path.isDirectory() ? new File(path, System.currentTimeMillis() + ".log") : path;
	}

	private static boolean writeKernelLog(File file) throws InterruptedException {
		try {
			return new ProcessBuilder("dmesg").redirectErrorStream(true).redirectOutput(file)
					.start().waitFor() == 0;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			boolean copied = to.isDirectory() || to.mkdirs();
			for (File child : from.listFiles()) {
				copied &= copy(child, new File(to, child.getName()));
			}
			return copied;
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * One run of a command on its own thread: its start event, what execute() reports, its end event.
	 */
	private abstract class Run extends Thread {
		private final int mId = mLastId.incrementAndGet();
		private final String mName;

		Run(String name) {
			mName = name;
			mRuns.put(mId, this);
		}

		abstract void execute() throws IOException, InterruptedException;

		@Override
		public void run() {
			post(EVENT_STARTED, mName);
			try {
				execute();
			} catch (IOException e) {
				line(e.getMessage());
			} catch (InterruptedException e) {
				// Stopped by stopCommand.
			}
			mRuns.remove(mId);
			post(EVENT_ENDED, mName);
		}

		void line(String line) {
			post(EVENT_LINE, line);
		}

		/**
		 * Runs the process until it ends or the run is stopped; each line it prints, its error
		 * output included, is an event 1.
		 */
		void follow(ProcessBuilder builder) throws IOException, InterruptedException {
			final Process process = builder.redirectErrorStream(true).start();
			Thread reader = new Thread() {
				@Override
				public void run() {
					try {
						BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
						for (String line; (line = output.readLine()) != null; ) {
							line(line);
						}
					} catch (IOException e) {
						// The process was ended.
					}
				}
			};
			reader.start();
			try {
				process.waitFor();
			} finally {
				// Destroying closes the output, so a process that ended by itself is read to its end.
				if (process.isAlive()) {
					process.destroy();
				}
				reader.join();
			}
		}

		private void post(final int event, final String arg) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (MonitorEventListener listener : mListeners) {
						listener.onCommandEvent(event, mId, arg);
					}
				}
			});
		}
	}
}
