/*
 * Reads records one at a time and exposes their fields as floats.
 */
package jp.co.quaralia.bluetooth;

import java.nio.charset.CharacterCodingException;

public interface ValueReader {
    boolean hasNext() throws CharacterCodingException;
    float readFloat(int index);
    
    int size();
}
