/*
 * Holds a user-defined data format: how incoming data is cut into records by a terminator, whether
 * a string or binary regular expression extracts a value, how the first captured group is read as
 * a number, and an optional translation formula. Instances come from the no-argument constructor,
 * from the predefined factories, or from a legacy SlicingConfig through
 * convert_if_old_data_detected, and copy_config overwrites one format's settings with another's.
 * createErrorReport both validates the settings and stores the compiled pattern in the transient
 * pattern field. It therefore has to run after the pattern settings change, and readObject runs it
 * after deserialization, before getPattern returns anything but null. The setters and the
 * field-type checks work on the first entry of each field list only.
 */
package jp.co.quaralia.z3android.configuration;

import android.content.res.Resources;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.PatternSyntaxException;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.z3android.SlicingConfig;
import jp.co.quaralia.z3android.formula.TranslateFormula;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.PatternSpec;

public class CustomFormat extends ZConfig implements Serializable {
	/**
	 * String field types (0 to 5) and binary field types (1 to 11) are separate code spaces that
	 * reuse the same numbers, with FIELD_UNDEFINED (0) shared by both, so a value's meaning
	 * depends on which list holds it.
	 */
	public static final int FIELD_UNDEFINED = 0;
	public static final int FIELD_NUM_STRING_AS_DECIMAL_FLOAT = 1;
	public static final int FIELD_NUM_STRING_AS_DECIMAL_INTEGER = 2;
	public static final int FIELD_NUM_STRING_AS_OCTAL_INTEGER = 3;
	public static final int FIELD_NUM_STRING_AS_HEXADECIMAL_INTEGER = 4;
	public static final int FIELD_NUM_STRING_AS_AUTO_INTEGER = 5;
	public static final int FIELD_BINARY_8BIT_INTEGER = 1;
	public static final int FIELD_BINARY_16BIT_INTEGER = 2;
	public static final int FIELD_BINARY_32BIT_INTEGER = 3;
	public static final int FIELD_BINARY_64BIT_INTEGER = 4;
	public static final int FIELD_BINARY_32BIT_FLOAT = 5;
	public static final int FIELD_BINARY_64BIT_DOUBLE = 6;
	public static final int FIELD_BINARY_UTF8_AS_DECIMAL_FLOAT = 7;
	public static final int FIELD_BINARY_UTF8_AS_DECIMAL_INTEGER = 8;
	public static final int FIELD_BINARY_UTF8_AS_OCTAL_INTEGER = 9;
	public static final int FIELD_BINARY_UTF8_AS_HEXADECIMAL_INTEGER = 10;
	public static final int FIELD_BINARY_UTF8_AS_AUTO_INTEGER = 11;

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Z:CONF:CustomFormat";
	/**
	 * Cached instance handed out by getDefault; being static, it is not part of any serialized
	 * format.
	 */
	private static CustomFormat special_new_config = null;

	public final static CustomFormat
	getDefault() {
		// Built on the first call and reused afterwards, so every caller gets the same object and
		// a change made through one caller is seen by all.
		if (CustomFormat.special_new_config == null) {
			CustomFormat.special_new_config = new CustomFormat();
			CustomFormat.special_new_config.set_name(DeviceEnvironment.getResources().getString(R.string.E_PREDEFINED_DEFAULT_FORMAT));
		}
		return CustomFormat.special_new_config;
	}

	public static final CustomFormat
	createCrlfFormat() {
		// The environment is prepared before its context supplies the resources for the localized
		// name.
		DeviceEnvironment.prepare();
		final Resources r = DeviceEnvironment.getContext().getResources();
		final CustomFormat crlf = new CustomFormat();
		crlf.set_id(-100L);
		crlf.set_name(r.getString(R.string.E_PREDEFINED_CRLF_FORMAT));
		// The terminator splits on CR LF while the string pattern (type 1) is the regex (.*)\r\n,
		// whose one group takes everything before it; with standard regex matching "12.5\r\n"
		// yields "12.5", read as a decimal float.
		crlf.terminator.set_type(Terminator.TERMINATOR_TYPE_STRING_PATTERN);
		crlf.terminator.set_string_pattern_string("\\r\\n");
		crlf.set_use_regex(true);
		crlf.set_pattern_type(1);
		crlf.set_pattern_string("(.*)\\r\\n");
		crlf.setStringFieldType(0, CustomFormat.FIELD_NUM_STRING_AS_DECIMAL_FLOAT);
		// Called to compile the string pattern into the pattern field; the returned report is
		// discarded.
		crlf.createErrorReport();
		return crlf;
	}

	/**
	 * Accepts an object read from storage that may be a legacy SlicingConfig or a CustomFormat:
	 * the legacy object is converted into a new CustomFormat, a CustomFormat is returned
	 * unchanged, and anything else, null included, raises ApplicationBug.
	 */
	public static CustomFormat
	convert_if_old_data_detected(final Object entity) {
		final CustomFormat config;
		if (entity instanceof SlicingConfig) {
			config = new CustomFormat((SlicingConfig) entity);
		} else if (entity instanceof CustomFormat) {
			config = (CustomFormat) entity;
		} else {
			throw new ApplicationBug(/* コンバートのためのクラス指定が不正 */ "\u30b3\u30f3\u30d0\u30fc\u30c8\u306e\u305f\u3081\u306e\u30af\u30e9\u30b9\u6307\u5b9a\u304c\u4e0d\u6b63");
		}
		return config;
	}

	private Terminator terminator = new Terminator();
	private boolean use_regex = false;
	/**
	 * 0 selects binary_pattern_string and 1 selects pattern_string; set_pattern_type rejects other
	 * values.
	 */
	private int pattern_type = 0; /*!< パターンのタイプ */
	/**
	 * Transient, so it is not serialized; createErrorReport rebuilds it and readObject calls that
	 * method.
	 */
	private transient PatternSpec pattern = null; /*!< 正規表現パターン情報 */
	private String pattern_string = ""; /*!< 正規表現パターン文字列 */
	private String binary_pattern_string = "";
	/**
	 * Raw lists of Integer string field types and of binary_field_def_t entries; both constructors
	 * leave exactly one entry in each.
	 */
	private ArrayList string_field_types = new ArrayList();
	private ArrayList binary_field_defs = new ArrayList();
	private TranslateFormula translate_formula = new TranslateFormula();

	/**
	 * Starts each list with one undefined entry so that index 0 exists for the setters, describe
	 * and createErrorReport.
	 */
	public CustomFormat() {
		this.string_field_types.add(Integer.valueOf(FIELD_UNDEFINED));
		this.binary_field_defs.add(new binary_field_def_t());
	}

	@SuppressWarnings("incomplete-switch")
	public CustomFormat(final SlicingConfig legacy) {
		super(legacy);
		this.terminator.copy_from(legacy.get_terminator());

		this.use_regex = true;

		this.pattern_type = legacy.get_pattern_type();
		// Taken as is, bypassing the 0/1 check in set_pattern_type; createErrorReport throws for
		// any other value.
		this.pattern = legacy.get_pattern();
		this.pattern_string = legacy.get_pattern_string();
		this.binary_pattern_string = legacy.get_binary_pattern_string();

		this.string_field_types.clear();
		this.string_field_types.add(Integer.valueOf(legacy.get_field_type(0)));

		this.binary_field_defs.clear();
		final binary_field_def_t def = new binary_field_def_t();
		def.signed = true;
		/* legacy binary field type codes carry the byte order in the code itself */
		switch (legacy.get_binary_field_type(0)) {
		case 1:
			def.type = FIELD_BINARY_8BIT_INTEGER; def.little_endian = true; break;
		case 2:
			def.type = FIELD_BINARY_16BIT_INTEGER; def.little_endian = true; break;
		case 3:
			// For example, legacy code 3 becomes a 16-bit integer read big-endian, while code 2 is
			// the little-endian form of the same type.
			def.type = FIELD_BINARY_16BIT_INTEGER; def.little_endian = false; break;
		case 4:
			def.type = FIELD_BINARY_32BIT_INTEGER; def.little_endian = true; break;
		case 5:
			def.type = FIELD_BINARY_32BIT_INTEGER; def.little_endian = false; break;
		case 6:
			def.type = FIELD_BINARY_32BIT_FLOAT; def.little_endian = true; break;
		case 7:
			def.type = FIELD_BINARY_32BIT_FLOAT; def.little_endian = false; break;
		case 8:
			def.type = FIELD_BINARY_64BIT_DOUBLE; def.little_endian = true; break;
		case 9:
			def.type = FIELD_BINARY_64BIT_DOUBLE; def.little_endian = false; break;
		case 10:
			def.type = FIELD_BINARY_UTF8_AS_DECIMAL_FLOAT; def.little_endian = true; break;
		case 11:
			def.type = FIELD_BINARY_UTF8_AS_DECIMAL_INTEGER; def.little_endian = true; break;
		case 12:
			def.type = FIELD_BINARY_UTF8_AS_OCTAL_INTEGER; def.little_endian = true; break;
		case 13:
			def.type = FIELD_BINARY_UTF8_AS_HEXADECIMAL_INTEGER; def.little_endian = true; break;
		case 14:
			def.type = FIELD_BINARY_UTF8_AS_AUTO_INTEGER; def.little_endian = true; break;
		// Any other code becomes FIELD_UNDEFINED, which fails the binary field-type check in
		// createErrorReport whenever that check runs; no legacy code maps to
		// FIELD_BINARY_64BIT_INTEGER.
		default:
			def.type = FIELD_UNDEFINED; def.little_endian = true; break;
		}
		this.binary_field_defs.add(def);
		this.translate_formula.copy_translate_formula(legacy.get_translate_formula());
	}

	@Override
	public final ZConfig
	copy() {
		final CustomFormat copy_config = new CustomFormat();
		copy_config.copy_config(this);
		copy_config.set_name(DeviceEnvironment.getResources().getString(R.string.E_PREDEFINED_COPIED_FORMAT));
		copy_config.markInvalid();
		return copy_config;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void
	copy_config(final ZConfig config) {
		final CustomFormat source = (CustomFormat) config;
		this.terminator.copy_from(source.terminator);
		this.use_regex = source.use_regex;
		this.pattern_type = source.pattern_type;
		this.binary_pattern_string = source.binary_pattern_string;
		this.pattern_string = source.pattern_string;
		// The compiled pattern is shared by reference, not recompiled.
		this.pattern = source.pattern;
		int indice = 0;
		// String types are written into this list slot by slot, appending when this list is
		// shorter; the loop after it then drops surplus entries, e.g. source [1] onto this [0, 2]
		// gives [1].
		for (final Iterator i = source.string_field_types.iterator(); i.hasNext();) {
			final Integer integer_field_type = (Integer) i.next();
			if (this.string_field_types.size() == indice) {
				this.string_field_types.add(integer_field_type);
			} else {
				this.string_field_types.set(indice, integer_field_type);
			}
			indice++;
		}
		for (; this.string_field_types.size() > indice;) {
			this.string_field_types.remove(indice);
		}
		indice = 0;
		// Binary definitions are copied field by field into this list's own objects, with new ones
		// created when this list is shorter, so this format does not take over the source's
		// objects.
		for (final Iterator i = source.binary_field_defs.iterator(); i.hasNext();) {
			final binary_field_def_t def = (binary_field_def_t) i.next();
			if (this.binary_field_defs.size() == indice) {
				final binary_field_def_t replica = new binary_field_def_t();
				replica.copy_def(def);
				this.binary_field_defs.add(replica);
			} else {
				final binary_field_def_t replica = (binary_field_def_t) this.binary_field_defs.get(indice);
				replica.copy_def(def);
				this.binary_field_defs.set(indice, replica);
			}
			indice++;
		}
		// The formula text and state are copied into this format's own TranslateFormula object.
		this.translate_formula.copy_translate_formula(source.translate_formula);
	}

	@Override
	public final ZConfig
	duplicate() {
		return null;
	}

	@Override
	public boolean
	foreign_key_check(ZConfig config) {
		return false;
	}

	@Override
	public boolean
	foreign_key_check(ZConfigStocker cdbstocker) {
		return false;
	}

	/**
	 * Returns the stored object itself, so changes to it alter this format directly; an index
	 * outside the list throws IndexOutOfBoundsException.
	 */
	public binary_field_def_t
	get_binary_field_def(final int idx) {
		return (binary_field_def_t) this.binary_field_defs.get(idx);
	}

	public final String
	getBinaryPatternString() {
		return this.binary_pattern_string;
	}

	/**
	 * Unboxes the stored Integer; an index outside the list throws IndexOutOfBoundsException.
	 */
	public int
	get_field_type(final int num) {
		return ((Integer) this.string_field_types.get(num)).intValue();
	}

	public final String
	getPatternString() {
		return this.pattern_string;
	}

	public final PatternSpec
	getPattern() {
		return this.pattern;
	}

	public final Terminator
	getTerminator() {
		return this.terminator;
	}

	public final TranslateFormula
	getTranslateFormula() {
		return this.translate_formula;
	}
	public final int
	getPatternType() {
		return this.pattern_type;
	}

	@Override
	public final ZConfig
	cloneEmpty() {
		// Like copy, but sets no name and does not call markInvalid.
		final CustomFormat replica = new CustomFormat();
		replica.copy_config(this);
		return replica;
	}

	@Override
	public final String
	describe() {
		return new StringBuilder().append("(").append(getName()).append("(").append(
				getId()).append(") ").append(use_regex).append(" ").append(
				pattern_type).append(" ").append(binary_pattern_string).append(
				" ").append(pattern_string).append(" ").append(
				string_field_types.get(0)).append(" ").append(
				((binary_field_def_t) binary_field_defs.get(0)).type).append(" ").append(
				((binary_field_def_t) binary_field_defs.get(0)).little_endian).append(
				" ").append(((binary_field_def_t) binary_field_defs.get(0)).signed).append(
				" ").append(
				(translate_formula == null) ? "formula -> null" :
					Boolean.toString(translate_formula.isEnabled()) + " " + translate_formula.toString()).append(
				")").toString();
	}

	@Override
	public final ValidationReport
	createErrorReport() {
		// A format left fully at its defaults returns null instead of a report, so callers must
		// handle null; any non-default value, in any list entry or in the formula, leads to the
		// full check below.
		if (this.terminator.isDefault() && (!this.use_regex &&
			this.pattern_type == 0 && "".equals(this.pattern_string) &&
			"".equals(this.binary_pattern_string))) {
			/* 何も無い */
			boolean is_flat = true;
			for (final Iterator i = this.string_field_types.iterator(); i.hasNext();) {
				final Integer type = (Integer) i.next();
				if (type.intValue() != FIELD_UNDEFINED) {
					is_flat = false;
					break;
				}
			}
			if (is_flat) {
				for (final Iterator i = this.binary_field_defs.iterator(); i.hasNext();) {
					final binary_field_def_t def = (binary_field_def_t) i.next();
					if (!def.isDefault()) {
						is_flat = false;
						break;
					}
				}
			}
			// The formula must also be disabled and have empty text for the format to count as
			// empty.
			if (is_flat && (!this.translate_formula.isEnabled() && this.translate_formula.toString().equals(""))) {
				return null;
			}

		}
		/* 何かある */
		final ValidationReport report = new ValidationReport();

		this.terminator.check_validity(report);

		// The environment is prepared before its context supplies the resources for the messages.
		DeviceEnvironment.prepare();
		final Resources r = DeviceEnvironment.getContext().getResources();
		// Stays null when no pattern is needed or when compiling fails, and replaces any earlier
		// compiled pattern at the end.
		PatternSpec buffer = null;
		/* terminator types 1 and 2 always need a pattern */
		if (Terminator.TERMINATOR_TYPE_STRING_PATTERN == this.terminator.getType() ||
			Terminator.TERMINATOR_TYPE_BINARY_PATTERN == this.terminator.getType() ||
			this.use_regex) {
			/* 文字パターンの検査 */
			switch (this.pattern_type) {
			case 1: /* string pattern */
				if ("".equals(pattern_string)) {
					report.addMessage("ERROR_CATEGORY_STRING_RE",
						r.getString(R.string.E_Z6METHOD_SLICING_PW_EMPTY));
				} else {
					try {
						// Here a syntax error is a user error added to the report and
						// RENotAcceptable is treated as a program bug; the binary branch treats
						// the two exceptions the other way round.
						buffer = PatternSpec.of(1, this.pattern_string);
					} catch (final PatternSyntaxException pse) {
						report.addMessage("ERROR_CATEGORY_STRING_RE",
							r.getString(R.string.E_Z6METHOD_NUM_SLICING_PW_PATTERN_INVALID));
					} catch (final RENotAcceptable e) {
						throw new ApplicationBug(/* 判定する正規表現が違う */ "\u5224\u5b9a\u3059\u308b\u6b63\u898f\u8868\u73fe\u304c\u9055\u3046", e);
					}
				}
				// This group check is textual: any '(' passes, e.g. "(.*)\r\n", and an empty
				// pattern gets both the empty message and the no-group message.
				if (-1 == pattern_string.indexOf('(')) {
					report.addMessage("ERROR_CATEGORY_STRING_RE",
						r.getString(R.string.E_Z6METHOD_PWREG_NO_GROUP));
				}
				// Only types 1 to 5, the numeric string interpretations, pass; FIELD_UNDEFINED
				// fails.
				if (!(0 < ((Integer) this.string_field_types.get(0)).intValue() &&
					  5 >= ((Integer) this.string_field_types.get(0)).intValue())) {
					report.addMessage("ERROR_CATEGORY_STRING_INTERPRETATION", r.getString(R.string.E_CONFIG_FIELD_TYPE));
				}
				break;
			case 0: /* binary pattern */
				try {
					if ("".equals(this.binary_pattern_string)) {
						report.addMessage("ERROR_CATEGORY_BINARY_RE",
							r.getString(R.string.E_Z6METHOD_SLICING_PW_EMPTY));
					} else {
						buffer = PatternSpec.of(0, this.binary_pattern_string);
						// Binary patterns are checked on their parsed group count instead; a
						// pattern that compiles with zero groups is still kept in buffer but is
						// reported.
						if (0 == buffer.getParsed().getGroupCount()) {
							report.addMessage("ERROR_CATEGORY_BINARY_RE", r.getString(R.string.E_Z6METHOD_PWREG_NO_GROUP));
						}
					}
				} catch (final RENotAcceptable rna) {
					report.addMessage("ERROR_CATEGORY_BINARY_RE",
						r.getString(R.string.E_Z6METHOD_BINREG_INVALID));
				} catch (final PatternSyntaxException e) {
					throw new ApplicationBug(/* 判定する正規表現が違う */ "\u5224\u5b9a\u3059\u308b\u6b63\u898f\u8868\u73fe\u304c\u9055\u3046", e);
				}
				// Binary types 1 to 11 pass; 0 (undefined) fails.
				if (!((FIELD_BINARY_8BIT_INTEGER <= ((binary_field_def_t) this.binary_field_defs.get(0)).type) &&
					  (FIELD_BINARY_UTF8_AS_AUTO_INTEGER >= ((binary_field_def_t) this.binary_field_defs.get(0)).type))) {
					report.addMessage("ERROR_CATEGORY_BINARY_INTERPRETATION", r.getString(R.string.E_CONFIG_FIELD_TYPE));
				}
				break;
			// A pattern_type other than 0 or 1 is raised as a program bug, not added to the
			// report.
			default:
				throw new ApplicationBug(/* パターンのタイプが不正 */ "\u30d1\u30bf\u30fc\u30f3\u306e\u30bf\u30a4\u30d7\u304c\u4e0d\u6b63 : "+
					this.pattern_type);
			}
		} else {
			// Without a pattern terminator and without regex, only the first binary field type is
			// validated and the string field type is not looked at.
			if (!((FIELD_BINARY_8BIT_INTEGER <= ((binary_field_def_t) this.binary_field_defs.get(0)).type) &&
				  (FIELD_BINARY_UTF8_AS_AUTO_INTEGER >= ((binary_field_def_t) this.binary_field_defs.get(0)).type))) {
				report.addMessage("ERROR_CATEGORY_BINARY_INTERPRETATION", r.getString(R.string.E_CONFIG_FIELD_TYPE));
			}
		}

		// An enabled formula with empty text is an error; a disabled formula is accepted whatever
		// its text.
		if (this.translate_formula.isEnabled() && this.translate_formula.toString().equals("")) {
			report.addMessage("ERROR_CATEGORY_TRANSLATE_FORMULA", r.getString(R.string.E_TRANSLATE_FORMULA));
		}

		this.pattern = buffer;
		return report;
	}

	@Override
	public final boolean
	isValid() {
		return false;
	}

	private void
	readObject(final ObjectInputStream in_stream) throws IOException,
			ClassNotFoundException
	{
		// Restores the serialized fields, then recompiles the transient pattern; the report is
		// discarded.
		in_stream.defaultReadObject();
		this.createErrorReport();
	}
	@Override
	public final String
	getTypeName() {
		return this.getClass().getName();
	}

	public final boolean
	isUseRegex() {
		return this.use_regex;
	}
	public void
	set_binary_pattern_string(final String binary_pattern_string) {
		this.binary_pattern_string = binary_pattern_string;
	}
	public void
	set_pattern_string(final String pattern_string) {
		this.pattern_string = pattern_string;
	}
	public void
	set_pattern_type(final int pattern_type) {
		// Only 0 and 1 are accepted; any other value throws ApplicationBug and leaves pattern_type
		// unchanged.
		switch (pattern_type) {
		case 0:
		case 1:
			this.pattern_type = pattern_type;
			break;
		default:
			throw new ApplicationBug(/* 正規表現のタイプが不正 */ "\u6b63\u898f\u8868\u73fe\u306e\u30bf\u30a4\u30d7\u304c\u4e0d\u6b63");
		}
	}

	public void set_translate_formula(final TranslateFormula translate_formula) {
		// Stores the given object itself; a later copy_config onto this format writes into that
		// same object.
		this.translate_formula = translate_formula;
	}

	public void
	set_use_regex(boolean use_regex) {
		this.use_regex = use_regex;
	}

	/* only the first field is kept */
	public final void
	setStringFieldType(final int field, final int type) {
		// The field argument is ignored; an empty list first gets one 0 entry, because the loop
		// runs from the current size 0 up to index 0, so that set(0, ...) below has a slot.
		if (this.string_field_types.size() <= 0) {
			this.string_field_types.ensureCapacity(1);
			for (int i = this.string_field_types.size(); i <= 0; ++i) {
				this.string_field_types.add(Integer.valueOf(0));
			}
		}
		// Accepts only string types 0 to 5 and throws ApplicationBug otherwise, so binary-only
		// values such as 7 are rejected here.
		switch (type) {
		case CustomFormat.FIELD_UNDEFINED:
		case CustomFormat.FIELD_NUM_STRING_AS_DECIMAL_FLOAT:
		case CustomFormat.FIELD_NUM_STRING_AS_DECIMAL_INTEGER:
		case CustomFormat.FIELD_NUM_STRING_AS_OCTAL_INTEGER:
		case CustomFormat.FIELD_NUM_STRING_AS_HEXADECIMAL_INTEGER:
		case CustomFormat.FIELD_NUM_STRING_AS_AUTO_INTEGER:
			this.string_field_types.set(0, Integer.valueOf(type));
			break;
		default:
			throw new ApplicationBug(/* 値の解釈が不正です */ "\u5024\u306e\u89e3\u91c8\u304c\u4e0d\u6b63\u3067\u3059");
		}
	}

	/* only the first field is kept */
	public final void
	setBinaryFieldType(final int field, final int type, final boolean byteorder, final boolean is_signed) {
		if (this.binary_field_defs.size() <= 0) {
			this.binary_field_defs.ensureCapacity(1);
			for (int i = this.binary_field_defs.size(); i <= 0; ++i) {
				this.binary_field_defs.add(new binary_field_def_t());
			}
		}
		// Accepts binary types 0 to 11; type, byte order and signedness of entry 0 are replaced
		// together, and an unknown type throws before any of them changes.
		switch (type) {
		case CustomFormat.FIELD_UNDEFINED:
		case CustomFormat.FIELD_BINARY_8BIT_INTEGER:
		case CustomFormat.FIELD_BINARY_16BIT_INTEGER:
		case CustomFormat.FIELD_BINARY_32BIT_INTEGER:
		case CustomFormat.FIELD_BINARY_64BIT_INTEGER:
		case CustomFormat.FIELD_BINARY_32BIT_FLOAT:
		case CustomFormat.FIELD_BINARY_64BIT_DOUBLE:
		case CustomFormat.FIELD_BINARY_UTF8_AS_DECIMAL_FLOAT:
		case CustomFormat.FIELD_BINARY_UTF8_AS_DECIMAL_INTEGER:
		case CustomFormat.FIELD_BINARY_UTF8_AS_OCTAL_INTEGER:
		case CustomFormat.FIELD_BINARY_UTF8_AS_HEXADECIMAL_INTEGER:
		case CustomFormat.FIELD_BINARY_UTF8_AS_AUTO_INTEGER:
			((binary_field_def_t) this.binary_field_defs.get(0)).type = type;
			((binary_field_def_t) this.binary_field_defs.get(0)).little_endian = byteorder;
			((binary_field_def_t) this.binary_field_defs.get(0)).signed = is_signed;
			break;
		default:
				throw new ApplicationBug(/* バイナリ正規表現の値の解釈が不正です */
	"\u30d0\u30a4\u30ca\u30ea\u6b63\u898f\u8868\u73fe\u306e\u5024\u306e\u89e3\u91c8\u304c\u4e0d\u6b63\u3067\u3059");
		}
	}

	@Override
	public boolean
	equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof CustomFormat)) {
			return false;
		}
		final CustomFormat other = (CustomFormat) obj;
		if (this.getId() != other.getId()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean
	same_contents(ZConfig config) {
		final CustomFormat dup = (CustomFormat) config;
		return (this.terminator.same_contents(dup.terminator) && this.use_regex == dup.use_regex &&
			this.pattern_type == dup.pattern_type &&
			dup.pattern_string.equals(this.pattern_string) &&
			dup.binary_pattern_string.equals(this.binary_pattern_string) &&
			dup.string_field_types.equals(this.string_field_types) &&
			dup.binary_field_defs.equals(this.binary_field_defs) &&
			dup.translate_formula.equals(this.translate_formula));
	}

	/**
	 * One binary field interpretation, made of a type code, a byte order and a signedness; the
	 * defaults are undefined, little-endian and signed.
	 */
	public static class binary_field_def_t implements Serializable {

		private static final long serialVersionUID = 1L;
		private static final boolean DEFAULT_LITTLE_ENDIAN = true;
		private static final boolean DEFAULT_SIGNED = true;
		private static final int DEFAULT_TYPE = 0;

		public int type = DEFAULT_TYPE;
		public boolean little_endian = DEFAULT_LITTLE_ENDIAN;
		public boolean signed = DEFAULT_SIGNED;

		public final boolean
		isDefault() {
			// True only when all three fields hold their defaults; createErrorReport uses this to
			// decide whether a format is still empty.
			return (DEFAULT_TYPE == this.type &&
					DEFAULT_LITTLE_ENDIAN == this.little_endian &&
					DEFAULT_SIGNED == this.signed);
		}

		public void
		copy_def(final binary_field_def_t def) {
			// Copies all three fields, so the two objects stay independent afterwards.
			this.type = def.type;
			this.little_endian = def.little_endian;
			this.signed = def.signed;
		}

		@Override
		public boolean
		equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof binary_field_def_t)) {
				return false;
			}
			final binary_field_def_t dup = (binary_field_def_t) obj;
			if (dup.type != this.type) {
				return false;
			}
			if (dup.little_endian != this.little_endian) {
				return false;
			}
			if (dup.signed != this.signed) {
				return false;
			}
			return true;
		}
	}
}
