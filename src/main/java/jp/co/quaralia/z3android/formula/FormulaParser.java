/*
 * Turns a formula string into a Node tree using a two-state automaton and a stack of partly built
 * nodes. parse cuts the input into tokens, pushes operands, signs and open parentheses in state 0,
 * and places binary operators and closing parentheses in state 1. reduce attaches each finished
 * node to whatever waits below it on the stack. At the end the stack is folded to one root. The
 * single instance keeps state and stack between calls; parse resets both first, so one parse must
 * finish before the next begins.
 */
package jp.co.quaralia.z3android.formula;

import android.content.res.Resources;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.z3dv.util.AppHelper;

/**
 * マークアップで示された超簡単な計算式を解いていく何かです。
 * @note 式の中で括弧を使用することができます。
 */
public final class FormulaParser {

    /**
     * For Singleton
     */
    private static FormulaParser instance = null;

    /**
     * 計算式に登場しうる単位文字列パターンに対してマッチさせる、パターン識別子みたいなものです
     */
    private static final Pattern TOKEN_PATTERN = Pattern
            .compile("(α|β|γ|δ|[\\.\\(\\)＋−÷×]|[0-9][0-9]*(?:\\.?[0-9]+)?)");
    /**
     * DFAの現在の状態です．
     * 状態0の時は、オペランドを待っている状態を表す。
     *
     * @note 状態1の時は、オペランドを読み込んだ後で演算子か閉じ括弧を待っている状態を表しています。
     */
    private int state = 0;
    /**
     * push/popされるノードを格納します．
     * 構文解析の途中でまだ閉じられていない項目が格納され続けるようになっています。
     */
    private Stack stack = new Stack();

    /**
     * コンストラクタです．
     */
    private FormulaParser() {

    }

    /**
     * Created on first call and reused afterwards, so every caller shares one stack and one state.
     */
    public static FormulaParser getInstance() {
        if (instance == null) {
            instance = new FormulaParser();
        }
        return instance;
    }

    /**
     * スタックトップの要素をその下にある演算子へ結びつけていく解析部分です。
     */
    private void reduce() {

        // Each pass pops the top node and hands it to the node beneath. A UnaryOperator takes it
        // as operand and is itself popped next, so −−5 collapses into two nested Negations. A
        // BinaryOperator takes it as its last operand and stays open. An OpenParen or an empty
        // stack below gets the node back and stops the loop.
        while (!this.stack.empty()) {
            // 1つノードを取り出す
            final Node nd = (Node) this.stack.pop();

            if (!this.stack.empty()) {
                // 取り出し成功したら
                final Node top = (Node) this.stack.peek();
                boolean loop = true;

                // Parenthesized is a UnaryOperator too, so a closed group is wrapped and then hung
                // on the node below in this one branch.
                if (top instanceof UnaryOperator) {
                    // 単項演算子のオペランドに設定し、単項演算子自身をさらに結びつける
                    final UnaryOperator node = (UnaryOperator) top;
                    node.setOperand(nd);
                    loop = true;
                } else if (top instanceof OpenParen) {
                    // An unclosed parenthesis is a boundary: the node waits on top of it until a
                    // closing parenthesis or the final fold deals with it.
                    this.stack.push(nd);
                    loop = false;
                } else {
                    if (top instanceof BinaryOperator) {
                        // 二項演算子のオペランドに追加する
                        final BinaryOperator node = (BinaryOperator) top;
                        node.pushOperand(nd);
                        loop = false;
                    } else {
                        // ApplicationBugがスローされる
                        throw new ApplicationBug("解析木スタックに変な要素がpushされている");
                    }
                }

                if (!loop) {
                    return;
                }
            } else {
                // 最後の要素なのでスタックに戻す
                this.stack.push(nd);
                return;
            }
        }

        // 空のスタックで呼ばれた場合
        throw new ApplicationBug("要素が閉じられたときはスタックトップにその要素をプッシュすること");
    }

    /**
     * 与えられた文字列を解釈し, 計算式のツリーを構築します．
     * 構築に失敗した場合は例外を発行します．
     *
     * @param formula 計算式を表す文字列です．全角記号で構成されているかもしれない。
     * @return 式が正しければ計算式をツリーとして表現したNodeを返します．
     * @throws FormulaNotAcceptable 失敗した原因を文字列として変数に持ちます．
     */
    public final Node parse(final String formula)
            throws FormulaNotAcceptable {
        // Looked up once per call for the localized messages of the errors below.
        final Resources res = DeviceEnvironment.getResources();
        // 00. 状態初期化------------------------------------------------------
        this.state = 0;
        this.stack.clear();

        // Matcher.find skips characters that fit no alternative, so spaces and unknown letters
        // vanish silently. At a digit the number alternative takes the whole run, so 12.5 is one
        // token, while a lone dot is a token by itself.
        for (final Matcher result = TOKEN_PATTERN.matcher(formula); result
                .find(); ) {
            // 01. トークンごとに状態遷移------------------------------------------------------

            switch (this.state) {

                case 0: {
                    // オペランドを待っている状態の場合

                    final String str = result.group(1);
                    // In operand position a minus can only be a sign; the Negation waits for the
                    // operand that follows and state stays 0.
                    if ("−".equals(str)) {
                        // 負符号の場合
                        this.stack.push(new Negation());
                    } else if ("(".equals(str)) {
                        // 括弧を認識した場合は、それ用のクラスを使う。
                        this.stack.push(new OpenParen());
                    } else {
                        // 変数または定数 ////////////////////////////////////////////////
                        if ("α".equals(str)) {
                            // Each Greek letter maps to an index from 1 to 4, so every formula
                            // gets the same cached Variable for that letter; reduce hangs it at
                            // once under any waiting sign or operator.
                            this.stack
                                    .push(Variable.of(1));
                            // further reduction
                            this.reduce();

                            // 演算子待ちへ
                            this.state = 1;
                        } else if ("β".equals(str)) {
                            this.stack
                                    .push(Variable.of(2));
                            this.reduce();

                            this.state = 1;
                        } else if ("γ".equals(str)) {
                            this.stack
                                    .push(Variable.of(3));
                            this.reduce();

                            // 演算子待ちへ
                            this.state = 1;
                        } else if ("δ".equals(str)) {
                            this.stack
                                    .push(Variable.of(4));
                            this.reduce();

                            // 演算子待ちへ
                            this.state = 1;
                        } else {
                            // 数値の場合
                            try {
                                // Every other state-0 token ends up here, so an operator, a
                                // closing parenthesis or a lone dot where an operand is due fails
                                // in parseFloat and is reported as an invalid operand.
                                this.stack.push(new Constant(Float
                                        .parseFloat(str)));
                                this.reduce();

                                // 演算子待ちへ
                                this.state = 1;
                            } catch (final NumberFormatException ex) {
                                throw new FormulaNotAcceptable(res.getString(R.string.formula_error_invalid_operand));
                            }
                        }
                    }
                }
                break;
                // A null result from AppHelper sends the token to the closing-parenthesis branch
                // below.
                case 1: {
                    // 演算子を待っている状態
                    final BinaryOperator node = AppHelper.newBinaryOperator(result
                            .group(1));
                    if (node != null) {
                        // After reduce the top is either an operator that already holds the latest
                        // operand or a lone finished node.
                        final Node pre = (Node) this.stack.peek();
                        if (pre instanceof OpenParen) {
                            // no operand
                            throw new FormulaNotAcceptable(res.getString(R.string.formula_error_operand_missing));
                        } else if (pre instanceof BinaryOperator) {
                            // 二項演算子だったら
                            final int comp = node
                                    .comparePrecedence((BinaryOperator) pre);
                            // Taken when the new operator binds looser than pre, or equally tight
                            // with another symbol. For 2×3＋1, ＋ (5) against × (4) gives comp 1;
                            // swapping pre for a Parenthesized and pushing it back makes reduce
                            // close × as the group (2.0×3.0), which ＋ then takes as its first
                            // operand.
                            if (0 < comp || (comp == 0 && !node.equals(pre))) {

                                this.stack.pop();
                                this.stack.push(new Parenthesized());
                                this.stack.push(pre);
                                this.reduce();

                                // If closing pre exposed a binary operator that binds looser than
                                // the new one, the new operator takes its last operand: 32＋α×9÷5
                                // gives ＋ over 32 and ((α×9)÷5). Any other different operator is
                                // closed too, so the new operator takes the whole left side. For
                                // 1＋2×3−4 this gives − over (1＋(2×3)) and 4. If the exposed
                                // operator has the same symbol, the new node is dropped and later
                                // operands go to the existing one.
                                final Node nd = (Node) this.stack.peek();
                                if (nd instanceof BinaryOperator) {
                                    if (node.comparePrecedence((BinaryOperator) nd) < 0) {
                                        node.pushOperand(((BinaryOperator) nd).popOperand());
                                        this.stack.push(node);
                                    } else if (!node.equals(nd)) {
                                        this.stack.pop();
                                        this.stack.push(new Parenthesized());
                                        this.stack.push(nd);
                                        this.reduce();
                                        node
                                                .pushOperand((Node) this.stack
                                                        .pop());
                                        this.stack.push(node);
                                    }
                                } else {
                                    // Nothing binary lies below, as at the start of the formula or
                                    // right after an open parenthesis, so the closed group becomes
                                    // the first operand.
                                    node.pushOperand((Node) this.stack.pop());
                                    this.stack.push(node);
                                }
                            } else {
                                // When the new operator binds tighter, it takes pre's last
                                // operand, as × takes 2 in 1＋2×3. When the symbol repeats, nothing
                                // is pushed and the next operand joins pre, so 1＋2＋3 becomes one
                                // node with three operands.
                                if (comp != 0 || !node.equals(pre)) {
                                    node
                                            .pushOperand(((BinaryOperator) pre)
                                                    .popOperand());
                                    this.stack.push(node);
                                }
                            }
                        } else {
                            node.pushOperand((Node) this.stack.pop());
                            this.stack.push(node);
                        }
                        // オペランド待ちへ
                        this.state = 0;
                    } else {
                        // 二項演算子でないトークンの場合の処理
                        final String str = result.group(1);
                        // The closed group is itself an operand, so state stays 1 and an operator
                        // or another close must follow.
                        if (")".equals(str)) {
                            if (this.stack.empty()
                                    || this.stack.peek() instanceof OpenParen) {
                                // オペランドが無い------------------------------------------
                                throw new FormulaNotAcceptable(res.getString(R.string.formula_error_operand_missing));
                            } else {
                                // Each pass folds the top node into the one below until an
                                // OpenParen surfaces; that marker is swapped for a Parenthesized,
                                // so (1＋2) ends as a Parenthesized over the ＋ node, attached by
                                // reduce to whatever came before the open parenthesis.
                                while (true) {
                                    final Node nd = (Node) this.stack.pop();
                                    if (this.stack.empty()) {
                                        // 対応する開き括弧が無い
                                        throw new FormulaNotAcceptable(res.getString(R.string.formula_error_operand_missing));
                                    }
                                    if (this.stack.peek() instanceof OpenParen) {
                                        this.stack.pop();
                                        this.stack.push(new Parenthesized());
                                        this.stack.push(nd);
                                        this.reduce();
                                        break;
                                    }
                                    this.stack.push(nd);
                                    this.reduce();
                                }
                            }
                        } else {
                            // 現時点ではサポートしてない文字列が出現した場合
                            throw new FormulaNotAcceptable(res.getString(R.string.formula_error_operand_missing));
                        }
                    }
                }
                break;
                default: {
                    // ApplicationBug！
                    throw new ApplicationBug("DFAの状態異常");
                }
            }
        }

        // 02. トークン適合チェックなど------------------------------------------------------

        if (this.state == 0) {
            // 入力が尽きたのに、オペランド待ちのままになっている場合
            throw new FormulaNotAcceptable(res
                    .getString(R.string.formula_error_incomplete));
        }

        if (this.stack.empty()) {
            // スタックが空状態の場合
            throw new FormulaNotAcceptable(res.getString(R.string.formula_error_empty));
        }

        // Folds the stack from the top down until one node, the root, is left. For 1＋2×3 the stack
        // holds ＋ with operand 1.0 and × with 2.0 and 3.0; × is folded into ＋, which is returned
        // and evaluates to 7.
        while (true) {
            final Node nd = (Node) this.stack.pop();

            if (this.stack.empty()) {
                this.stack.push(nd);
                this.reduce();

                if (1 != this.stack.size()) {
                    // 最後の解析後スタック長さが1でない場合
                    throw new FormulaNotAcceptable(res.getString(R.string.formula_error_incomplete));
                }
                // return the entire formula structure
                return (Node) this.stack.pop();
            }

            if (this.stack.peek() instanceof OpenParen) {
                // 括弧が開いたままの場合
                throw new FormulaNotAcceptable(res
                        .getString(R.string.formula_error_incomplete));
            }
            this.stack.push(nd);
            this.reduce();
        }
    }
}
