/*
 * Base for the arithmetic nodes the parser builds: the parser appends operands with pushOperand,
 * may hand the last one to a newly arrived operator with popOperand, and orders operators with
 * comparePrecedence. A chain of one repeated operator keeps all its operands in a single node, so
 * value folds them left to right through the subclass compute and text rejoins them with the
 * symbol. equals looks only at the symbol and compareTo only at precedence; neither looks at the
 * operands.
 */
package jp.co.quaralia.z3android.formula;

import java.util.ArrayDeque;
import java.util.Iterator;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 複数の演算子を含む計算式を解析する場合に作成されるオブジェクトです．
 */
public abstract class BinaryOperator extends Node implements Comparable {
    // member //////////////////////////////////////////////////////////////////
    /**
     * オペランドを格納しておく先です．
     */
    private ArrayDeque operands = new ArrayDeque();
    /**
     * 演算子を表す文字です．
     */
    private String symbol = "#";

    // constructor /////////////////////////////////////////////////////////////
    /**
     * シンボル文字列を設定します．
     *
     * @param sym 演算子を表す文字です．
     */
    public BinaryOperator(final String sym) {

        this.symbol = sym;
    }

    // method //////////////////////////////////////////////////////////////////

    /**
     * 二項演算を行う関数です．必ずサブクラスで実装します．
     *
     * @param left  左オペランドの値です．
     * @param right 右オペランドの値です．
     * @return 計算した答えを返します．
     */
    protected abstract float compute(float left, float right);

    /**
     * 二項演算子の優先順位を比較するためのもの。
     *
     * @param op 比較対象の二項演算子
     * @return 比較する対象に優先するなら負の数、同じなら0、他方が優先するなら正の数を返す。
     */
    public final int comparePrecedence(final BinaryOperator op) {
        // A smaller precedence number binds tighter: Multiplication (4) against Addition (5) gives
        // -1, the reverse gives 1, and two operators on one level give 0 whatever their symbols.
        return (this.precedence < op.precedence) ? -1 : ((this.precedence == op.precedence) ? 0
                : 1);
    }

    /**
     * オペランドDequeクラスの末端から取り出すためのもの。
     *
     * @return 取り出した最後尾のノード。
     */
    public final Node popOperand() {
        // Takes the operand pushed most recently; the parser moves it to a tighter operator that
        // arrives next, as × takes 2 from ＋ in 1＋2×3.
        if (this.operands.isEmpty()) {
            throw new ApplicationBug("オペランドは空");
        }
        return (Node) this.operands.removeLast();
    }

    /**
     * 引数のノードをオペランドDequeクラスの最後尾に追加します．
     *
     * @param node 計算式の中の途中の項目(ノード)。
     */
    public final void pushOperand(final Node node) {
        // 演算子と対になるオペランドをその配列の末尾に追加します
        this.operands.add(node);
    }

    // override ////////////////////////////////////////////////////////////////

    /**
     * 実際の計算を行います．
     *
     * @return オペランドに対して演算子が示している操作で計算をした結果を返します．
     */
    @Override
    public final float value() {
        // One operand cannot be folded, so this throws rather than returning the lone operand's
        // value.
        if (2 <= this.operands.size()) {
            // 計算のためのループ
            final Iterator iter = this.operands.iterator();
            // The first operand seeds the fold: operands 10, 3, 2 under Subtraction give
            // compute(compute(10, 3), 2) = 5.
            float value = ((Node) iter.next()).value();
            while (iter.hasNext()) {
                // 左から順に畳み込んで計算する
                value = this
                        .compute(value, ((Node) iter.next()).value());
            }
            return value;
        } else {
            throw new ApplicationBug("二項演算子のオペランドは２つ以上無くてはならない");
        }
    }

    /**
     * 解釈後の計算式を再生成します。
     *
     * @return 計算式の現在の表現を返します．ex) 1＋2＋3
     */
    @Override
    public final String text() {
        String parsed = "";
        final int size = this.operands.size();

        // Unlike value, zero or one operand is accepted here: zero gives an empty string, one
        // gives that operand's text with no symbol.
        if (size == 0) {
            parsed = "";
        } else if (1 == size) {
            parsed = ((Node) this.operands.getFirst()).text();
        } else {
            // > 1 の場合
            final Iterator iter = this.operands.iterator();
            final StringBuilder builder = new StringBuilder();
            {
                // 最初の構文要素だけ特殊化
                builder.append(((Node) iter.next()).text());
            }
            // The symbol goes only between operands, so 2.0, 3.0, 4.0 under Multiplication give
            // 2.0×3.0×4.0; any brackets come from Parenthesized nodes.
            while (iter.hasNext()) {
                builder.append(this.symbol);
                builder.append(((Node) iter.next()).text());
            }
            parsed = builder.toString();
        }

        return parsed;
    }

    // derived /////////////////////////////////////////////////////////////////

    /*
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final Object o) {

        // Throws ClassCastException when o is not a BinaryOperator; Addition and Subtraction
        // compare as 0 here even though equals tells them apart.
        return this.comparePrecedence((BinaryOperator) o);
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object other) {
        // The parser relies on this symbol test to merge a repeated operator into the open node
        // but to close the open node when a different operator of equal precedence follows.
        return null != other && other instanceof BinaryOperator ? this.symbol
                .equals(((BinaryOperator) other).symbol) : false;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Debug form built from each operand's toString, e.g. × : [ 2.0, 3.0 ]; it also works with
        // no operands, where value would throw.
        final StringBuilder str = new StringBuilder();

        str.append(this.symbol);
        str.append(" : [ ");
        final Iterator iter = this.operands.iterator();
        if (iter.hasNext()) {
            str.append(((Node) iter.next()).toString());
            while (iter.hasNext()) {
                str.append(", ");
                str.append(((Node) iter.next()).toString());
            }
        }
        str.append(" ]");

        return str.toString();
    }

}
