/*
 * Polls available() and, when bytes are ready, reads at most BUFFER_SIZE of them into one reused
 * buffer and appends exactly the count read to the queue. Otherwise it sleeps 10 ms and checks
 * stopRequested again.
 */
package jp.co.quaralia.bluetooth;

import java.io.IOException;
import java.io.InputStream;

/**
 * ソケットの入力ストリームから読んだバイト列を共有キュー(BinarySource)に追記するスレッド。<br>
 * 停止要求を確かめられるよう、読めるバイトがある時だけreadする(readで止まったままにならない)。
 */
final class ReaderThread extends Thread {
	/** 停止要求 */
	volatile boolean stopRequested = false;
	private InputStream input = null;
	private BinarySource queue = null;

	ReaderThread(final InputStream input, final BinarySource queue) {
		this.input = input;
		this.queue = queue;
	}

	@Override
	public final void run() {
		// The buffer is reused on every pass. append receives n, so bytes left over from an
		// earlier read are never passed on.
		final byte[] bytes = new byte[BinarySource.BUFFER_SIZE];
		try {
			while (!stopRequested) {
				if (0 < input.available()) {
					final int n = input.read(bytes);
					// A count of -1 means end of stream and ends the thread.
					if (n < 0) {
						break;
					}
					queue.append(bytes, 0, n);
				} else {
					// The 10 ms sleep limits how long a stop request waits to be noticed.
					sleep(10L);
				}
			}
		} catch (IOException | InterruptedException e) {
			// 切断・停止で終わる
		}
	}
}
