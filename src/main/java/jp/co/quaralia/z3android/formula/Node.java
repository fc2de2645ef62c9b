package jp.co.quaralia.z3android.formula;

/**
 * Node is a mother class of element in which classes denotes formula elements like addition, constant, or variable etc.
 */
public abstract class Node {

    /**
     * The precedence that is used when parsing a formula.
     */
    protected int precedence = 0;

    /**
     * The value of the Node. This does include not only leaf nodes,
     * which store values itself, but also parent nodes calculating the value from their operands.
     *
     * @return Current value as float.
     */
    public abstract float value();

    /**
     * Returns the string expression which explains how to count the eventual value.
     *
     * @return current expression as a string
     */
    public abstract String text();

    /**
     * Delegates to text(), so subclasses whose text() can throw override this.
     */
    @Override
    public String toString() {
        return this.text();
    }

}
