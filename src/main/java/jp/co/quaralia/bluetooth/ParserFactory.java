/*
 * Picks a ValueReader implementation for a CustomFormat and a byte source. When the format uses a
 * regex, the pattern type decides the reader: type 0 gets the first reader of each pair and type 1
 * the second. Any other type throws ApplicationBug. Without a regex, type 0's reader is always
 * used. The create methods are static and never touch the lazily built singleton.
 */
package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.regex.RENotAcceptable;

public final class ParserFactory {
    private static ParserFactory instance = null;
    
    private ParserFactory() {
        super();
    }
    
    public static ParserFactory getInstance() {
        if(null == instance) {
            instance = new ParserFactory();
        }
        return instance; 
    }
    
    /**
     * For characteristic buffers, pattern type 0 gives GattFieldReader and type 1 gives
     * GattLiteReader. For example, a regex format whose pattern type is 1 gets a GattLiteReader.
     * The reader constructors may throw RENotAcceptable.
     */
    public static ValueReader create(CustomFormat f, CharacteristicBuffer targetBytes) throws RENotAcceptable {
		if(f.isUseRegex()) {
	        switch(f.getPattern().getType()) {
	    	case 0: return new GattFieldReader(f, targetBytes);
	    	case 1: return new GattLiteReader(f, targetBytes);
	    	default: throw new ApplicationBug("パーサーのタイプが不正");            
	        }
		} else {
			// The pattern type is not consulted here, so a non-regex format never reaches the
			// ApplicationBug branch.
			return new GattFieldReader(f, targetBytes);
		}
    }
    
    /**
     * Same selection as the overload above, for BinarySource input: type 0 gives
     * TerminatedFieldReader and type 1 gives SimpleFieldReader.
     */
    public static ValueReader create(CustomFormat f, BinarySource targetBytes) throws RENotAcceptable {
		if(f.isUseRegex()) {
	        switch(f.getPattern().getType()) {
	    	case 0: return new TerminatedFieldReader(f, targetBytes);
	    	case 1: return new SimpleFieldReader(f, targetBytes);
	    	default: throw new ApplicationBug("パーサーのタイプが不正");            
	        }
		} else {
			return new TerminatedFieldReader(f, targetBytes);
		}
    } 
}
