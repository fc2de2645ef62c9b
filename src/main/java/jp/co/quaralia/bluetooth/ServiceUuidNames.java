/*
 * Expands 16-bit Bluetooth UUIDs to their full 128-bit form and maps each one to a name and a
 * short profile name. The static block fills the HashMap once, when the class loads. lookup and
 * getName return the name, and getStatusName returns the short name. Each falls back to null or to
 * the caller's default for a UUID not in the table. The four public constants are built with the
 * same fromShort, but only SERIAL_PORT also has a table entry.
 */
package jp.co.quaralia.bluetooth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Bluetoothの既知のサービスとディスクリプタのUUIDと、その名前の表。
*/
public final class ServiceUuidNames {
    
    /** クライアント特性構成ディスクリプタ (0x2902) */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = fromShort(0x2902);
    /** 特性ユーザ記述ディスクリプタ (0x2901) */
    public static final UUID NAME_DESCRIPTOR_UUID = fromShort(0x2901);
    /** 特性表示形式ディスクリプタ (0x2904) */
    public static final UUID VALUE_DESCRIPTOR_UUID = fromShort(0x2904);
    /** シリアルポート (SPP) */
    public static final UUID SERIAL_PORT = fromShort(0x1101);
    
    /** UUID → {名前, 略称} */
    private static final Map<UUID, String[]> names = new HashMap<UUID, String[]>();
    
    static {
        // Keys are expanded on the Bluetooth base UUID, so a full 128-bit UUID built on a
        // different base finds no entry.
        put(0x1101, "Serial Port", "SPP");
        put(0x1105, "OBEX Object Push", "OPP");
        put(0x1106, "OBEX File Transfer", "FTP");
        put(0x1108, "Headset", "HSP");
        // Short names repeat across roles; for example, 0x110A and 0x110B both give A2DP, so
        // getStatusName alone cannot tell them apart.
        put(0x110A, "Audio Source", "A2DP");
        put(0x110B, "Audio Sink", "A2DP");
        put(0x110C, "A/V Remote Control Target", "AVRCP");
        put(0x110E, "A/V Remote Control", "AVRCP");
        put(0x1112, "Headset Audio Gateway", "HSP");
        put(0x1115, "PAN User", "PAN");
        put(0x1116, "Network Access Point", "PAN");
        put(0x111E, "Handsfree", "HFP");
        put(0x111F, "Handsfree Audio Gateway", "HFP");
        put(0x112F, "Phonebook Access", "PBAP");
        put(0x1132, "Message Access", "MAP");
        put(0x1200, "PnP Information", "DID");
        put(0x1800, "Generic Access", "GAP");
        put(0x1801, "Generic Attribute", "GATT");
        put(0x180A, "Device Information", "DIS");
        put(0x180D, "Heart Rate", "HRS");
        put(0x180F, "Battery Service", "BAS");
        put(0x1812, "Human Interface Device", "HID");
    }
    
    /**
     * Not instantiable; every member is static.
     */
    private ServiceUuidNames(){
    }
    
    /** Bluetoothの基本UUIDに16ビットの値を入れたUUID。 */
    private static UUID fromShort(final int value){
        // Puts the 16-bit value into bits 32–47 of the high half. For example, 0x2902 << 32 is
        // 0x0000290200000000, and OR-ing in 0x1000 gives 00002902-0000-1000-8000-00805f9b34fb. The
        // cast to long is needed because an int shifted by 32 is shifted by 0 in Java.
        return new UUID(0x0000000000001000L | ((long) value << 32), 0x800000805F9B34FBL);
    }
    
    private static void put(final int value, final String name, final String shortName){
        // A repeated value would overwrite the earlier entry; every value in the static block is
        // distinct.
        names.put(fromShort(value), new String[] { name, shortName });
    }
    
    /** 名前を返す。
    @param uuid UUID
    @return 名前。知らないUUIDはnull
    */
    public static String lookup(final UUID uuid){
        final String[] entry = names.get(uuid);
        // entry[0] is the long name and entry[1] the short name.
        return null == entry ? null : entry[0];
    }
    
    /** 名前を返す。
    @param uuid UUID
    @param defaultName 知らないUUIDのときの名前
    @return 名前
    */
    public static String getName(final UUID uuid, final String defaultName){
        final String name = lookup(uuid);
        // Passing a null default makes getName behave like lookup.
        return null == name ? defaultName : name;
    }
    
    /** 略称 (プロファイル名) を返す。
    @param uuid UUID
    @param defaultName 知らないUUIDのときの略称
    @return 略称
    */
    public static String getStatusName(final UUID uuid, final String defaultName){
        final String[] entry = names.get(uuid);
        // Reads entry[1] directly, without going through lookup.
        return null == entry ? defaultName : entry[1];
    }
}
