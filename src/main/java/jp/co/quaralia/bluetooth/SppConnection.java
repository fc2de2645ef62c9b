/*
 * Runs one Bluetooth SPP link over RFCOMM, either as a client through connect or as a server
 * through listen and setErrorCode, using the configuration's UUID and secure flag. Once the socket
 * exists, openStreams starts a reader thread that fills the shared queue. When a slicing format is
 * configured, openStreams also builds the single DataHub that readData pulls values from. Integer
 * codes report each step: connect returns its own codes, listen's result ends up in the errorCode
 * field through setErrorCode or stop, and the log methods turn codes into messages. close and
 * disconnect stop the reader thread before closing the streams.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.z3android.regex.RENotAcceptable;

/************************************************************************************************************/
/*                                                                                                          */
/* SPPソケット                                                                                              */
/*                                                                                                          */
/************************************************************************************************************/
public final class SppConnection extends DeviceConnection {
	private BluetoothDevice device = null;
	private ZSppConfig_V2 config = null;
	private BluetoothSocket socket = null;
	private BluetoothServerSocket serverSocket = null;
	/**
	 * Single slot, filled by openStreams only when a slicing format exists; readData reads index
	 * 0.
	 */
	private DataHub [] entries = new DataHub[1];
	private ReaderThread readThread = null;
	private BinarySource queue = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	/**
	 * Scan result code, -1 until setErrorCode or stop runs.
	 */
	private int errorCode = -1;
	
	/**
	 * コンストラクタ
	 * @param device 接続するデバイス
	 * @param config デバイスに対して行う設定
	 * @param queue デバイスからの入力を格納するキュー
	 */
	public SppConnection(final BluetoothDevice device, final ZSppConfig_V2 config, final BinarySource queue) {
		this.device = device;
		this.config = config;
		this.queue = queue;
	}
	/**
	 * 入出力ストリームのクローズ処理。
	 */
	private void disconnectStreams() {
		// The thread is asked to stop, interrupted and joined before the streams close, so the
		// streams close only after it has ended. An interrupted join still goes on to close them.
		if (readThread != null) {
			try {
				try {
					readThread.stopRequested = true;
					readThread.interrupt();
					readThread.join();
				} catch (InterruptedException e) {
				}
				readThread = null;
				outputStream.close();
				outputStream = null;
				inputStream.close();
				inputStream = null;
			} catch (IOException e) {
			}
		}
	}
	/* 
	 * UUIDからSPPソケットにリスンを行う
	 */
	@Override
	public final int listen(final ScanThread scanThread) {
		// Codes: 1 the server socket could not be created, 5 the scan was cancelled before
		// waiting, 2 accept failed or timed out, 0 a socket was accepted.
		int returnCode = 5;
		//****************************************************************
		// 待ち受けの準備
		//****************************************************************
		// The server socket of an earlier timed-out wait is reused, so the service record is
		// registered once per scan.
		if (serverSocket == null) try {
			if (config.secure) {
				serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("SPP Data Checker", config.getUuid());
			} else {
				serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("SPP Data Checker", config.getUuid());
			}
		} catch (IOException e) {
			return 1;
		}
		//****************************************************************
		// 待受処理の実行
		//****************************************************************
		if (!scanThread.isCancelled()) {
			returnCode = 2;
			try {
				// Waits at most 1000 ms; a timeout throws IOException and leaves code 2.
				socket = serverSocket.accept(1000);
				returnCode = 0;
			} catch (IOException e) {
			}
		}
		return returnCode;
	}
	/*****************************************************************************************************************************/
	/*                                                このクラスの公開メッセージ機能の実装                                       */
	/*****************************************************************************************************************************/
	/* 
	 * バイト配列を送信する
	 */
	public final void write(final byte [] bytes) throws IOException {
		// Requires openStreams to have run first.
		outputStream.write(bytes);
		outputStream.flush();
	}
	/* 
	 * 次のデータを読み取る
	 */
	@Override
	public final boolean readData(final SensorReading reading) {
		boolean result = false;
		// entries[0] exists only when openStreams found a slicing format. Field 0 of the next
		// record goes into reading.values.
		if (entries[0].hasNext()) {
			entries[0].read(0, reading.values);
			result = true;
		}
		return result;
	}
	/*
	 * InputStream/OutputStreamをスレッドを生成して開始します。
	 */
	@Override
	public final DataHub[] openStreams() throws IOException, RENotAcceptable {
		// The reader thread starts even without a slicing format; in that case null is returned.
		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();
		readThread = new ReaderThread(inputStream, queue);
		readThread.start();
		
		//****************************************************************
		// データ入力処理ブロック
		// スライス処理のReaderは１つだけ用意すればよい
		//****************************************************************
		DataHub[] result;
		if (config.getSlicingConfig() == null) {
			result = null;
		} else {
			final CustomFormat format = config.getSlicingConfig();
			// The DataHub wraps a parser that the factory builds from the slicing format, reading
			// the same queue the reader thread fills.
			entries[0] = new DataHub(format, ParserFactory.getInstance().create(config.getSlicingConfig(), queue));
			result = entries;
		}
		return result;
	}
	/*****************************************************************************************************************************/
	/*                                           ライフサイクルメッセージの実装            　                             */
	/*****************************************************************************************************************************/
	@Override
	public final void close() {
		if (readThread != null) {
			disconnectStreams();
		}
		// With a null socket, the exception thrown here is caught as well, and the field is still
		// cleared.
		try {
			socket.close();
		} catch (Exception ex) {
		}
		socket = null;
	}
	@Override
	public final void onCancelled(int resultCode) {
	}
	@Override
	public final int connect() {
		// Discovery is cancelled first, since an ongoing discovery slows a connection attempt.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		// Local code, separate from the errorCode field: 1 the socket could not be created, 4
		// another failure while creating it, 2 connect failed and the socket closed, 3 closing it
		// failed too, 5 another failure while connecting, 0 connected.
		int errorCode = 4;
		try {
			if (config.secure) {
				socket = device.createRfcommSocketToServiceRecord(this.config.getUuid());
			} else {
				socket = device.createInsecureRfcommSocketToServiceRecord(this.config.getUuid());
			}
		} catch (IOException e) {
			this.socket = null;
			errorCode = 1;
			return errorCode;
		} catch (Exception e) {
			return errorCode;
		}
		//****************************************************************
		// 接続の実行
		//****************************************************************
		synchronized (this.socket) {
			try {
				// Blocks until connected or failed while holding the socket's monitor, the same
				// one cancelConnection takes.
				socket.connect();
			} catch (IOException e) {
				try {
					socket.close();
					errorCode = 2;
				} catch (IOException e2) {
					errorCode = 3;
				}
				socket = null;
				return errorCode;
			} catch (Exception e) {
				return 5;
			}
			errorCode = 0;
		}
		return errorCode;
	}
	/*****************************************************************************************************************************/
	/*                                              このクラスのベースクラスの処理オーバーライド                                   */
	/*****************************************************************************************************************************/
	@Override
	public final void cancelConnection() {
		// Read once, since a failing connect on another thread may clear the field meanwhile.
		final BluetoothSocket s = socket;
		if (s != null) {
			synchronized (s) {
				try {
					s.close();
				} catch (Exception e2) {
				}
				socket = null;
			}
		}
	}
	@Override
	public final void logScanError(final int errorCode) {
		// Code 5, a cancelled wait, adds no reason text. The codes match those produced by listen
		// and setErrorCode.
		String s = "スキャン終了エラー:" + Integer.toString(errorCode);
		if (errorCode != 0) {
			switch (errorCode) {
			case 1:
				s += ":サーバソケットの取得エラー";
				break;
			case 2:
				s += ":サーバソケットからソケットを取得できない";
				break;
			case 3:
				s += ":待ち受けキャンセルの時にサーバソケットのクローズ失敗";
				break;
			case 4:
				s += ":接続された時にサーバソケットのクローズ失敗";
				break;
			case 5:
				break;
			case 6:
				s += ":acceptに成功しているのにsocketがnull";
				break;
			case 7:
				s += ":IOストリームが取得できませんでした";
				break;
			case 8:
				s += ":パーサの正規表現が不正です";
				break;
			default:
				s += ":原因不明";
				break;
			}
		}
	}
	@Override
	public final void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		serverSocket = null;
		// 5 is the code listen uses for a cancelled wait.
		errorCode = 5;
	}
	@Override
	public final void setErrorCode(int errorCode) {
		// An open server socket is closed here. A close failure turns a reported success into
		// 4.
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
			if (errorCode == 0) {
				errorCode = 4;
			}
		}
		serverSocket = null;
		//****************************************************************
		// 正常終了の場合は、このタイミングでsocketが取得できているかを判断する
		//****************************************************************
		if (errorCode != 0) {
			this.errorCode = errorCode;
		} else {
			// Example: a reported 0 with no accepted socket is stored as 6; a nonzero code is
			// stored unchanged.
			this.errorCode = socket == null ? 6 : errorCode;
		}
	}
	@Override
	public final int getErrorCode() {
		return errorCode;
	}
	@Override
	public final void logConnectError(final int errorCode) {
		// Codes are those that connect returns.
		if (errorCode != 0) {
			String logString = "接続エラー:" + Integer.toString(errorCode);
			switch (errorCode) {
			case 1:
				logString += ":ソケット取れず";
				break;
			case 2:
				logString += ":繋げず";
				break;
			case 3:
				logString += ":閉じれず";
				break;
			case 4:
				logString += ":割り込まれた";
				break;
			default:
				break;
			}
		}
	}
	@Override
	public final void disconnect() {
		// Leaves the socket open; close also closes it.
		disconnectStreams();
	}
	@Override
	public final void logDisconnectError(final int errorCode) {
		String logString = "切断エラー:" + Integer.toString(errorCode);
		switch (errorCode) {
		case 0:
		case 3:
			break;
		case 1:
			logString += ":通信中にエラーが起きました";
			break;
		case 2:
			logString += ":切断処理中にエラーが起きました";
			break;
		default:
			logString += ":原因不明";
			break;
		}
		// Besides building the text, this drops the reader thread and socket references, so a
		// later close neither stops the thread nor closes the socket.
		readThread = null;
		socket = null;
	}
	public final ZSppConfig_V2 getConfig() {
		return config;
	}
}
