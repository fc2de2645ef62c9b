package jp.co.quaralia.z3android.formula;

import java.io.Serializable;
import java.util.Objects;

/**
 * 計算する式です．This class is not synchronized.
 */
public class TranslateFormula implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * The flag if this formula is to be enabled
     */
    private boolean enabled = false;
    /**
     * 計算式本体です．
     */
    private String formula_ = "";

    /**
     * Return if this formula is enabled or not.
     *
     * @return whether this formula is enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Copies the flag and the formula text from the argument, which must not be null.
     */
    public void copy_translate_formula(TranslateFormula other) {
        this.enabled = other.enabled;
        this.formula_ = new String(other.formula_);
    }

    /**
     * Two formulas are equal only when both the enabled flag and the text match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof TranslateFormula))
            return false;
        if (((TranslateFormula) other).enabled != this.enabled)
            return false;
        return ((TranslateFormula) other).formula_.equals(this.formula_);
    }

    /**
     * Built from the same flag and text as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(enabled, formula_);
    }

    public void set_enabled(boolean enable) {
        this.enabled = enable;
    }

    public void set_formula(String formula) {
        this.formula_ = formula;
    }

    /**
     * Returns the stored formula text unchanged.
     */
    @Override
    public String toString() {
        return formula_;
    }
}
