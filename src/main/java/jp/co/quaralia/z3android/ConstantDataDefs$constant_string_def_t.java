package jp.co.quaralia.z3android;

import java.io.Serializable;

/**
 * Container for string constant data definitions.
 */
public class ConstantDataDefs$constant_string_def_t implements Serializable{
	/** ラベル。*/public String label = "";
	/** データ。*/public String data = "";
	private static final long serialVersionUID = 1;
	@Override
	public boolean equals(Object obj){
		if(this == obj) return true;
		if(null == obj) return false;
		if(!(obj instanceof ConstantDataDefs$constant_string_def_t)) return false;
		ConstantDataDefs$constant_string_def_t to_check = (ConstantDataDefs$constant_string_def_t)obj;

		// Calls equals on the other object's fields, so its label and data must not be null.
		if(!to_check.label.equals(label)) return false;
		if(!to_check.data.equals(data)) return false;
		return true;
	}
}
