package jp.co.quaralia.bluetooth;

/**
 * 測定値の受信通知.
 */
public interface ReadingListener
{
    /**
     * 測定受信時のコールバック.
     * @param sensor 受信した測定値
     */
    public abstract void onReading(SensorReading sensor);
}
