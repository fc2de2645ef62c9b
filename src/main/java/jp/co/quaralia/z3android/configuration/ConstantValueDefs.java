/*
 * Holds a flat list of labelled constants, each carrying either a string value or a binary value,
 * built by flattening a ConstantDataDefs source with its string definitions first and its binary
 * definitions after. Each entry is a constant_def_t whose binary flag tells which of its two data
 * fields carries the value, while the other field is an empty string. copy_defs makes this list
 * mirror another instance entry by entry and reuses existing entry objects. equals compares the
 * lists element by element through constant_def_t.equals. getConstantDefs hands out the live list,
 * so changes made through it change this object.
 */
package jp.co.quaralia.z3android.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.quaralia.z3android.ConstantDataDefs;

public class ConstantValueDefs implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Z:CONF:ConstantValueDefs";

	/**
	 * Raw list that holds only constant_def_t objects; every cast in this class relies on that.
	 */
	private List constant_defs = new ArrayList();

	public ConstantValueDefs() {
		constant_defs.clear();
	}

	/**
	 * Entry order follows the source: two string definitions and one binary definition give
	 * indexes 0 and 1 for the strings and 2 for the binary one.
	 */
	public ConstantValueDefs(ConstantDataDefs constData) {
		constant_defs.clear();

		List dataDefs = constData.get_string_defs();
		ConstantValueDefs.constant_def_t targetParam = null;
		ConstantDataDefs.constant_string_def_t srcParam = null;
		for(Iterator it = dataDefs.iterator(); it.hasNext(); ){
			srcParam = (ConstantDataDefs.constant_string_def_t)it.next();

			targetParam = new ConstantValueDefs.constant_def_t();
			targetParam.binary = false;
			targetParam.label = srcParam.label;
			targetParam.str_data = srcParam.data;
			// The unused field is set to an empty string rather than null, because
			// constant_def_t.equals calls equals on all four fields.
			targetParam.bin_data = "";
			constant_defs.add(targetParam);
		}

		dataDefs = constData.get_binary_defs();
		ConstantValueDefs.constant_def_t targetBinaryParam = null;
		ConstantDataDefs.constant_binary_def_t srcBinaryParam = null;
		for(Iterator it = dataDefs.iterator(); it.hasNext(); ){
			srcBinaryParam = (ConstantDataDefs.constant_binary_def_t)it.next();

            targetBinaryParam = new ConstantValueDefs.constant_def_t();
            targetBinaryParam.binary = true;
            targetBinaryParam.label = srcBinaryParam.label;
            targetBinaryParam.str_data = "";
            targetBinaryParam.bin_data = srcBinaryParam.data;
            constant_defs.add(targetBinaryParam);
        }
	}

	public final List getConstantDefs(){
		return constant_defs;
	}
	
    public final boolean isEmpty(){
    	return (constant_defs.size() == 0);
    }
    
    /**
     * A null source empties the list. Otherwise entries are overwritten in place, so references
     * taken earlier through getConstantDefs see the new values. With 3 entries here and 2 in the
     * source, indexes 0 and 1 are overwritten, the loop ends with i at 2, and the trailing loop
     * removes index 2. With 1 entry here and 3 in the source, index 0 is overwritten and two new
     * entries are appended.
     */
    public void copy_defs(ConstantValueDefs srcDefs){
    	ConstantValueDefs.constant_def_t srcParam = null;
    	int i;
    	
    	if(srcDefs == null){
    		constant_defs.clear();
    		return;
    	}
    	
    	// Overwrite existing entries in place, append the rest
    	for(i = 0; srcDefs.constant_defs.size() > i; i++){
    		srcParam = (ConstantValueDefs.constant_def_t)srcDefs.constant_defs.get(i);
    		if(constant_defs.size() > i){
    			((ConstantValueDefs.constant_def_t)constant_defs.get(i)).binary = srcParam.binary;
    			((ConstantValueDefs.constant_def_t)constant_defs.get(i)).label = srcParam.label;
    			((ConstantValueDefs.constant_def_t)constant_defs.get(i)).str_data = srcParam.str_data;
    			((ConstantValueDefs.constant_def_t)constant_defs.get(i)).bin_data = srcParam.bin_data;
    		}else{
    			ConstantValueDefs.constant_def_t tgtParam = new ConstantValueDefs.constant_def_t();

    			tgtParam.binary = srcParam.binary;
    			tgtParam.label = srcParam.label;
    			tgtParam.str_data = srcParam.str_data;
    			tgtParam.bin_data = srcParam.bin_data;
    			constant_defs.add(tgtParam);
    		}
    	}
    	
    	// Drop entries beyond the source's size
    	while(i < constant_defs.size()){
    		// Removing at a fixed index shifts the tail down, so i stays put until the size equals
    		// it.
    		constant_defs.remove(i);
    	}
    }
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}
		
		if(obj == null){
			return false;
		}
		
		if(obj instanceof ConstantValueDefs == false){
			return false;
		}
		
		ConstantValueDefs target = (ConstantValueDefs)obj;
		
		// List.equals checks size and then each pair in order, so the same entries in a different
		// order are unequal.
		if(constant_defs.equals(target.constant_defs) == false){
			return false;
		}

		return true;
	}

	/**
	 * Linear scan with an exact String.equals match that stops at the first hit. Duplicate labels
	 * may exist, and any one of them makes the result true.
	 */
	public boolean label_exists(String label){
		boolean result = false;
		
		for(Iterator it = constant_defs.iterator(); it.hasNext(); ){
			ConstantValueDefs.constant_def_t param = (ConstantValueDefs.constant_def_t)it.next();
			if(label.equals(param.label)){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Single constant entry; with the defaults it is a non-binary entry whose label and both data
	 * fields are empty strings.
	 */
	public static class constant_def_t implements Serializable {
		private static final long serialVersionUID = 1L;
		private static final boolean DEFAULT_BINARY = false;
		private static final String DEFAULT_LABEL = "";
		private static final String DEFAULT_STR_DATA = "";
		private static final String DEFAULT_BIN_DATA = "";
		public boolean binary = DEFAULT_BINARY;
		public String label = DEFAULT_LABEL;
		public String str_data = DEFAULT_STR_DATA;
		public String bin_data = DEFAULT_BIN_DATA;
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj){
				return true;
			}
			
			if(obj == null){
				return false;
			}
			
			if(obj instanceof ConstantValueDefs.constant_def_t == false){
				return false;
			}
			
			ConstantValueDefs.constant_def_t target = (ConstantValueDefs.constant_def_t)obj;
			
			// All four fields must match, including the data field that the binary flag marks as
			// unused.
			if(target.binary != this.binary){
				return false;
			}
			if(target.label.equals(this.label) == false){
				return false;
			}
			if(target.str_data.equals(this.str_data) == false){
				return false;
			}
			if(target.bin_data.equals(this.bin_data) == false){
				return false;
			}

			return true;
		}
	}
}
