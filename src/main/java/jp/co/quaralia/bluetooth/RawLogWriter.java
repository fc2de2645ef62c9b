/*
 * Saves raw received bytes to a new file in a shared log folder, using a background
 * LogWriterThread. start builds a name from the prefix and a millisecond timestamp, creates the
 * folder if needed, opens the file and starts the thread, which writes through the output field.
 * stop must end the thread before the stream is closed: it sets the flag, interrupts and joins,
 * then flushes and closes. Both references are cleared, so a second stop does nothing.
 */
package jp.co.quaralia.bluetooth;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** 受信した生データを指定のファイルに出力する。
保存先フォルダはSDカードのZVisualLogger直下に設定する。
ファイルが上書きされないようファイル名に日時を付ける。
*/
public final class RawLogWriter {
    
    /** ログ出力処理本体 */
    private LogWriterThread writerThread = null;
    
    /** 出力先 */
    FileOutputStream output = null;
    
    
    
    /** 出力スレッドの停止要求。
    スレッドの終了を待ってから出力先を閉じる。
    もし問題が発生した場合は例外が発生する。
    既に停止済みの場合は何も処理しない。
    */
    public final void stop() throws IOException {
        try {
            if(null  != writerThread){
                // The flag plus the interrupt end the thread even if it is sleeping. join waits
                // until it has stopped writing to output.
                writerThread.stopped = true;
                writerThread.interrupt();
                writerThread.join();
            }
        } catch(final InterruptedException exception){
            // The caller's interrupt is kept; the stop request above still ends the thread.
            Thread.currentThread().interrupt();
        } finally {
            // The thread reference is cleared even when the join is interrupted.
            writerThread = null;
        }
        try {
            if(null != output){
                output.flush();
                output.close();
            }
        } catch(final IOException exception){
            // A flush or close failure is passed on to the caller, but the finally block still
            // clears output.
            throw exception;
        } finally {
            output = null;
        }
    }
    
    
    
    /** 出力を開始する
    フォルダの参照に関してはここでセットアップを行う。
    @param prefix ログファイル名に付ける接頭辞
    @param source 読み出し元
    @throw FileNotFoundException 当該ファイルが開けない場合に送出。
    @throw LogDirectoryError ログ出力先のセットアップに
    失敗した場合に送出。
    */
    public final void start(final String prefix, final BinarySource source)
    throws FileNotFoundException, LogDirectoryError {
        String fileName;
        // For prefix "dev" the name is dev_raw_log_, then the timestamp, then .bin. Millisecond
        // precision keeps two starts within the same second apart.
        fileName  = prefix + "_raw_log";
        fileName += "_" + RawLogWriter.timestampFormat.format(Calendar.getInstance().getTime());
        fileName += ".bin";
        // logDirectory is static, so the path is set once and shared by every RawLogWriter.
        if(null == RawLogWriter.logDirectory){
            RawLogWriter.logDirectory
                = new File("/sdcard/ZVisualLogger");
        }
        // A missing folder is created with its parents; if that fails, LogDirectoryError names the
        // path. A path that exists but is not a folder gives the other LogDirectoryError.
        if(!RawLogWriter.logDirectory.exists()){
            if(!RawLogWriter.logDirectory.mkdirs()){
                throw new LogDirectoryError(R.string.error_cant_make_log_direcory,
                    RawLogWriter.logDirectory.getPath());
            }
        }
        if(!RawLogWriter.logDirectory.isDirectory()){
            throw new LogDirectoryError(R.string.error_unexpected_entity_found,
                RawLogWriter.logDirectory.getPath());
        }
        // false means the file is truncated, not appended to.
        output = new FileOutputStream(new File(logDirectory, fileName), false);
        // output is assigned before the thread starts, because the thread writes through
        // owner.output from its first pass.
        writerThread = new LogWriterThread(this, source);
        writerThread.start();
        return;
    }
    
    /** ログファイル名の日時書式。
     */
    private static DateFormat timestampFormat
        = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        
    /** ログ出力フォルダ
     staticにしておきセットアップする必要があるのは一回だけ。
     */
    private static File logDirectory = null;
}
