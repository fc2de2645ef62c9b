/*
 * Holds one sensor sample, four float values and the time it was taken, with helpers to copy it,
 * stamp it and write it as a CSV line. A timestamp of zero millis marks a reading as unset.
 */
package jp.co.quaralia.bluetooth;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * センサの測定値スナップショット.
 */
public final class SensorReading
{
    public float[] values;
    public Calendar timestamp;

    /**
     * One formatter is shared by every reading and used for both the CSV time column and
     * formatTimestamp.
     */
    private static DateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

    public SensorReading()
	{
		this.values = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
		this.timestamp = Calendar.getInstance();
	}

    /**
     * 測定値をCSV 形式で出力する.
     * @param out 出力先
     * @param len CSV に含める要素数
     */
    public final void writeCsv(PrintWriter out, int len)
    {
        // 測定時刻の書き出し
        out.write(timeFormat.format(this.timestamp.getTime()));
        // 測定値の書き出し
        for(int i = 0; len > i; i++) {
            // len must be between 0 and 4, the length of values. Example: values {1.5, 2, 0, 0}
            // with len 2 append ",1.5,2.0" after the time.
            out.print(',');
            out.print(this.values[i]);
        }
        // 改行
        out.println();
        return;
    }

    /**
     * 指定の測定値で更新する.
     * @param that 測定値
     */
    public final void copyFrom(SensorReading that)
    {
        // nullリーディングは全値0
        if(null == that) {
            // A null source resets all four values to zero and the time to epoch millis 0, which
            // isUnset then reports as unset.
            this.values[0] = 0.0f;
            this.values[1] = 0.0f;
            this.values[2] = 0.0f;
            this.values[3] = 0.0f;
            // タイムスタンプを 1970/01/01 00:00:00:00に変更
            this.timestamp.setTimeInMillis(0);
        }
        // 通常の測定値
        else {
            this.values[0] = that.values[0];
            this.values[1] = that.values[1];
            this.values[2] = that.values[2];
            this.values[3] = that.values[3];
            // タイムスタンプの変更
            this.timestamp.setTimeInMillis(that.timestamp.getTimeInMillis());
        }
        return;
    }

    /**
     * 測定値がセットされていない時trueを返す.
     * @return true 未セット
     */
    public final boolean isUnset()
    {
        // A new reading is stamped with the current time, so it counts as unset only after
        // copyFrom(null) or an explicit zero time.
        return 0 == this.timestamp.getTimeInMillis();
    }

    /**
     * 測定時刻の記録
     */
    public final void updateTimestamp()
    {
        this.timestamp.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * 測定時刻の出力
     * @return 測定時刻の人間用表示
     */
    public final String formatTimestamp()
    {
        return timeFormat.format(this.timestamp.getTime());
    }
}
