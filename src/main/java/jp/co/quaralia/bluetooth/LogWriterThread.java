/*
 * Copies bytes from a BinarySource into its RawLogWriter's output stream on a fixed 30 ms cycle.
 * The constructor registers with the source to get a reader id. Each pass fetches that reader's
 * buffer, writes its remaining bytes and reports them as consumed. The loop ends when stopped is
 * set, or at once on an interrupt or a write failure.
 */
package jp.co.quaralia.bluetooth;

import java.io.IOException;
import java.nio.ByteBuffer;

/** RawLogWriterの実際の書き出し処理を定期的に行う。
*/
final class LogWriterThread extends Thread {
    
    /** 読み出し元 */
    private BinarySource logBuffer;
    
    /** 処理を停止する場合true */
    boolean stopped = false;
    
    /** 生ログ書き出しに利用する読み出しバッファ */
    private ByteBuffer buffer = null;
    
    /** 読み出し元の読み出し用ID */
    private int bufferId = -1;
    
    /** スレッド動作対象のレコーダー */
    private RawLogWriter owner;
    
    
    
    
    /** コンストラクタ。
    @param user 対象となるRawLogWriter
    @param source 読み出し元
    */
    LogWriterThread(
            final RawLogWriter user, final BinarySource source){
        super();
        owner = user;
        logBuffer         = source;
        bufferId          = logBuffer.register();
    }
    
    
    /** 実際の処理を行う。
    入力を定期的にチェックし、ログ出力へ移送する。
    入力の到着を待つことはせず、時間で動作する。
    停止指示は実際の停止までに多少時間がかかる。
    */
    @Override
    public final void run(){
        while(!stopped){
            try {
                buffer = logBuffer.getBuffer(bufferId);
                // The write takes the backing array, so the source's buffer must be array-backed.
                // Writing from the array leaves the buffer's position unchanged.
                owner.output.write(buffer.array(),
                    buffer.position(), buffer.remaining());
                // Because the position did not move, remaining() still equals the count just
                // written, and exactly that many bytes are consumed.
                logBuffer.consume(bufferId, buffer.remaining());
                sleep(30L);
            } catch (InterruptedException|IOException e) {
                break;
            }
        }
    }
}
