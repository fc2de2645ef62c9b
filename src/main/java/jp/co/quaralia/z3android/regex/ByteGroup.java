package jp.co.quaralia.z3android.regex;

/**
 * 
 * バイトの集合によるオペレータの基底クラス
 */
public abstract class ByteGroup extends ElementSet {
}
