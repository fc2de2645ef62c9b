/*
 * Holds the definitions of a set of variable values: a periodic flag with its interval in
 * milliseconds, two packing strings, and an ordered list of variable_def_t entries. Each entry
 * carries a label, one of five type codes, sign and byte-order flags, and long, float and double
 * slots for a value, a default value, and a begin and end range. isDefault, equals and copy_defs
 * walk the outer fields, then the list, delegating to the matching per-entry methods. Both levels
 * must be kept in step when a field is added.
 */
package jp.co.quaralia.z3android.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VariableValueDefs
	implements		Serializable
{
	private static final String TAG = "Z:CONF:VariableValueDefs";
	private static final long serialVersionUID = 1L;
	/**
	 * Used as the initial interval and also by isDefault and copy_defs(null), so changing it moves
	 * what counts as default.
	 */
	private static final int DEFAULT_INTERVAL_MSEC = 100;

	private boolean periodic         = false;
	private int     interval_msec    = DEFAULT_INTERVAL_MSEC;
	private String  packing_binary_str = "";
	private String  packing_str      = "";
	/**
	 * Raw list whose elements are cast to variable_def_t wherever they are read; getVariableDefs
	 * returns this same list, so a caller's changes show up here.
	 */
	private List    variable_defs    = new ArrayList();

	public final List getVariableDefs() { return variable_defs; }

	/**
	 * Default only when every outer field has its initial value and each entry is itself default;
	 * an empty list passes the loop.
	 */
	public final boolean isDefault() {
		if (periodic) return false;
		if (DEFAULT_INTERVAL_MSEC != interval_msec) return false;
		if (!"".equals(packing_binary_str)) return false;
		if (!"".equals(packing_str)) return false;
		for (Iterator i = variable_defs.iterator(); i.hasNext();) {
			variable_def_t vd = (variable_def_t)i.next();
			if (!vd.isDefault()) return false;
		}
		return true;
	}

	public void copy_defs(VariableValueDefs src) {
		// Null resets every field to its initial value and empties the list.
		if (null == src) {
			periodic = false;
			interval_msec = DEFAULT_INTERVAL_MSEC;
			packing_binary_str = "";
			packing_str = "";
			variable_defs.clear();
		}
		else {
			periodic      = src.periodic;
			interval_msec = src.interval_msec;
			packing_binary_str = src.packing_binary_str;
			packing_str   = src.packing_str;
			// Entries already present at the same index are overwritten in place with copy_def,
			// new ones are appended, and the tail beyond src's size is removed, so existing entry
			// objects are reused rather than replaced. Example: with 3 entries here and 1 in src,
			// entry 0 is overwritten, i ends at 1, and index 1 is removed twice, leaving 1 entry.
			int i;
			for (i = 0; src.variable_defs.size() > i; i++) {
				variable_def_t src_def = (variable_def_t)src.variable_defs.get(i);
				if (variable_defs.size() > i) {
					variable_def_t dst_def = (variable_def_t)variable_defs.get(i);
					dst_def.copy_def(src_def);
				}
				else {
					variable_def_t new_def = new variable_def_t();
					new_def.copy_def(src_def);
					variable_defs.add(new_def);
				}
			}
			while (i < variable_defs.size()) {
				variable_defs.remove(i);
			}
		}
	}

	/**
	 * Compares all five fields. List.equals compares entries pairwise in order with
	 * variable_def_t.equals, so the same entries in another order are unequal.
	 */
	public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof VariableValueDefs)) return false;

        VariableValueDefs vv = (VariableValueDefs)obj;
        if (periodic != vv.periodic) return false;
        if (interval_msec != vv.interval_msec) return false;
        if (!packing_binary_str.equals(vv.packing_binary_str)) return false;
		if (!packing_str.equals(vv.packing_str)) return false;
		if (!variable_defs.equals(vv.variable_defs)) return false;
        return true;
	}

	public void set_interval_msec(int i) { this.interval_msec = i; }
	/**
	 * Linear scan that stops at the first matching label; l must be non-null because equals is
	 * called on it.
	 */
	public boolean label_exists(String l) {
		for (Iterator it = variable_defs.iterator(); it.hasNext();) {
			variable_def_t vd = (variable_def_t)it.next();
			if (l.equals(vd.label)) return true;
		}
		return false;
	}
	public void set_packing_binary_str(String s) { this.packing_binary_str = s; }
	public void set_packing_str(String s) { this.packing_str = s; }
	public void set_periodic(boolean b) { this.periodic = b; }

	/**
	 * One variable definition with public fields. The long, float and double slots are copied and
	 * compared together, and nothing in this class ties the type code to one slot.
	 */
	public static class variable_def_t
		implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Type codes 0 to 4 are not range-checked here.
		 */
		public static final int INTEGER_8BIT  = 0;
		public static final int INTEGER_16BIT = 1;
		public static final int INTEGER_32BIT = 2;
		public static final int FLOAT_32BIT   = 3;
		public static final int DOUBLE_64BIT  = 4;
		private static final String DEFAULT_LABEL = "";
		private static final int DEFAULT_TYPE     = INTEGER_8BIT;
		private static final boolean DEFAULT_SIGNED = true;
		private static final boolean DEFAULT_LITTLE_ENDIAN = true;
		private static final long DEFAULT_LVALUE  = 0;
		private static final float DEFAULT_FVALUE = 0.0f;
		private static final double DEFAULT_DVALUE= 0.0;
		private static final long DEFAULT_DEFAULT_LVALUE  = 0;
		private static final float DEFAULT_DEFAULT_FVALUE = 0.0f;
		private static final double DEFAULT_DEFAULT_DVALUE= 0.0;
		/**
		 * The default range is -1000 to 1024 for the long slot and -2000 to 2000 for the float and
		 * double slots.
		 */
		private static final long DEFAULT_LBEGIN  = -1000;
		private static final float DEFAULT_FBEGIN = -2000.0f;
		private static final double DEFAULT_DBEGIN= -2000.0;
		private static final long DEFAULT_LEND    = 1024;
		private static final float DEFAULT_FEND   = 2000.0f;
		private static final double DEFAULT_DEND  = 2000.0;

		public String label         = DEFAULT_LABEL;
		public int    type          = DEFAULT_TYPE;
		public boolean signed       = DEFAULT_SIGNED;
		public boolean little_endian = DEFAULT_LITTLE_ENDIAN;

		public long   lvalue        = DEFAULT_LVALUE;            // 値
		public float  fvalue        = DEFAULT_FVALUE;
		public double dvalue        = DEFAULT_DVALUE;

		public long   default_lvalue= DEFAULT_DEFAULT_LVALUE;    // デフォルト値
		public float  default_fvalue= DEFAULT_DEFAULT_FVALUE;
		public double default_dvalue= DEFAULT_DEFAULT_DVALUE;

		public long   lbegin        = DEFAULT_LBEGIN;            // 範囲
		public float  fbegin        = DEFAULT_FBEGIN;
		public double dbegin        = DEFAULT_DBEGIN;

		public long   lend          = DEFAULT_LEND;              // 範囲
		public float  fend          = DEFAULT_FEND;
		public double dend          = DEFAULT_DEND;

		/**
		 * All sixteen fields must equal their defaults; float and double slots are compared
		 * exactly, so a NaN never counts as default.
		 */
		public final boolean isDefault() {
			if (!DEFAULT_LABEL.equals(label)) return false;
			if (DEFAULT_TYPE != type) return false;
			if (DEFAULT_SIGNED != signed) return false;
			if (DEFAULT_LITTLE_ENDIAN != little_endian) return false;
			if (DEFAULT_LVALUE != lvalue) return false;
			if (DEFAULT_FVALUE != fvalue) return false;
			if (DEFAULT_DVALUE != dvalue) return false;
			if (DEFAULT_DEFAULT_LVALUE != default_lvalue) return false;
			if (DEFAULT_DEFAULT_FVALUE != default_fvalue) return false;
			if (DEFAULT_DEFAULT_DVALUE != default_dvalue) return false;
			if (DEFAULT_LBEGIN != lbegin) return false;
			if (DEFAULT_FBEGIN != fbegin) return false;
			if (DEFAULT_DBEGIN != dbegin) return false;
			if (DEFAULT_LEND != lend) return false;
			if (DEFAULT_FEND != fend) return false;
			if (DEFAULT_DEND != dend) return false;
			return true;
		}

		/**
		 * Copies all sixteen fields; the label reference is shared with src.
		 */
		public void copy_def(variable_def_t src) {
			this.label          = src.label;
			this.type           = src.type;
			this.signed         = src.signed;
			this.little_endian  = src.little_endian;
	        this.lvalue         = src.lvalue;            // 値
	        this.fvalue         = src.fvalue;
	        this.dvalue         = src.dvalue;
	        this.default_lvalue = src.default_lvalue;    // デフォルト値
	        this.default_fvalue = src.default_fvalue;
	        this.default_dvalue = src.default_dvalue;
	        this.lbegin         = src.lbegin;            // 範囲
	        this.fbegin         = src.fbegin;
	        this.dbegin         = src.dbegin;
	        this.lend           = src.lend;              // 範囲
	        this.fend           = src.fend;
	        this.dend           = src.dend;
		}

		/**
		 * Checks the same sixteen fields that copy_def copies, comparing float and double exactly,
		 * so NaN never equals itself and 0.0 equals -0.0. obj's label must be non-null.
		 */
		public boolean equals(Object obj) {
	        if (this == obj) return true;
	        if (obj == null) return false;
	        if (!(obj instanceof variable_def_t)) return false;
	        variable_def_t v = (variable_def_t)obj;
	        if (!v.label.equals(label)) return false;
	        if (v.type != type) return false;
	        if (v.signed != signed) return false;
	        if (v.little_endian != little_endian) return false;
	        if (v.lvalue  != lvalue) return false;
	        if (v.default_lvalue != default_lvalue) return false;
	        if (v.lbegin  != lbegin) return false;
	        if (v.lend    != lend) return false;
	        if (v.fvalue != fvalue) return false;
	        if (v.default_fvalue != default_fvalue) return false;
	        if (v.fbegin != fbegin) return false;
	        if (v.fend   != fend) return false;
	        if (v.dvalue != dvalue) return false;
	        if (v.default_dvalue != default_dvalue) return false;
	        if (v.dbegin != dbegin) return false;
	        if (v.dend   != dend) return false;
	        return true;
		}
	}
}
