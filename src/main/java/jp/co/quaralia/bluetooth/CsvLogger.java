/*
 * Writes sensor readings as CSV rows to a new timestamped file in a shared log directory. Each row
 * is written at the channel count last reported to onChannelCountChanged. open must be called
 * first; before that and after close, writer is null and onReading drops readings. onReading and
 * close are synchronized on the logger, so a row is never written while the file is being closed.
 * Loggers are ordered by their toString text.
 */
package jp.co.quaralia.bluetooth;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.quaralia.z3dv.widget.ChannelCountListener;

public final class CsvLogger implements ReadingListener, ChannelCountListener, Comparable {
	/**
	 * Stores the directory in the static field on first use. Each call then creates the directory
	 * if it is missing and checks that it is a directory. Either failure becomes a
	 * LogDirectoryError that carries the path.
	 */
	static File getLogDirectory() throws LogDirectoryError {
		if (null == logDirectory) {
			logDirectory = new File("/sdcard/ZVisualLogger");
		}

		if (!logDirectory.exists()) {
			if (!logDirectory.mkdirs()) {
				throw new LogDirectoryError(R.string.msg_log_dir_creation_failed,
					logDirectory.getPath());
			}
		}

		if (!logDirectory.isDirectory()) {
			throw new LogDirectoryError(R.string.msg_log_dir_not_directory,
				logDirectory.getPath());
		}

			return logDirectory;
	}

	public final synchronized void onReading(SensorReading sr) {
		if (null != writer) {
			sr.writeCsv(writer, level);
		}
	}

	public final void onChannelCountChanged(int level) {
		this.level = level;
	}

	public final void open(String hostname) throws IOException, LogDirectoryError {
			// The name is the hostname, "_log_", the current time down to milliseconds, and
			// ".csv". The millisecond field keeps two opens in the same second from sharing a
			// file.
			String filename = hostname + "_log_" + timestampFormat.format(Calendar.getInstance().getTime()) + ".csv";
		// The false flag truncates any existing file of that name instead of appending to it.
		fileWriter = new FileWriter(new File(getLogDirectory(), filename), false);

		// With auto-flush on, println, printf and format push each call through to fileWriter.
		writer = new PrintWriter(fileWriter, true);
	}

	/**
	 * The finally block closes writer even when flushing or closing fileWriter fails. That
	 * IOException is rethrown. Synchronized with onReading, so a reading in progress on another
	 * thread finishes before the writer is closed.
	 */
	public final synchronized void close() throws IOException {
		try {
			if (null != fileWriter) {
				fileWriter.flush();
					fileWriter.close();
						fileWriter = null;
			}
		} catch (IOException e) {
			throw CsvLogger.<RuntimeException>sneakyThrow(e);
		} finally {
			if (null != writer) {
				writer.flush();
					writer.close();
						writer = null;
			}
		}
	}

	/**
	 * Compares toString texts. The argument must be a ReadingListener, or the cast throws
	 * ClassCastException.
	 */
	public final int compareTo(Object a) {
		ReadingListener b = (ReadingListener) a;
		return toString().compareTo(b.toString());
	}

	/* 検査例外を宣言せずにそのまま再送出する */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
	private static File logDirectory = null;

	private PrintWriter writer = null;
	private FileWriter fileWriter = null;
	/**
	 * Starts at 1 until a channel count arrives, and is passed to writeCsv with every reading.
	 */
	private int level = 1;
}
