/*
 * Parses a byte regex, written as two-digit lowercase hex bytes plus escaped brackets, groups, "."
 * and "*", into a tree of RegexNode objects. compile first checks and splits the string with
 * tokenMatcher, then runs each token through a four-state machine that pushes literals, byte sets,
 * GroupNode markers and closures onto the shared stack. closeSequence collapses the top of that
 * stack into one node whenever a bracket, a group or the whole expression ends. One lazily created
 * instance holds the stack, state and counters, and each compile call resets them before it
 * starts.
 */
package jp.co.quaralia.z3android.regex;

import android.content.res.Resources;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 * Z3 Android 正規表現パーザ
 * <p>
 * 正規表現は、バイト要素のリストで構成される。
 * バイトのリテラルは、00からffまでのバイト値を2桁の16進数(小文字)で指定する。
 * <p>
 * Z3 Android 正規表現は、下記の要素から構成される。
 * <dl>
 * <dt>00-ff
 * <dd>バイトリテラル。
 * <dt>.
 * <dd>バイトのワイルドカード。
 * <dt>\[
 * <dd>\]までに列挙したバイトの集合。「-」で開始バイトと終了バイトの範囲を指定できる。
 * <dt>\[^
 * <dd>\]までに列挙したバイトによる否定の集合。範囲指定は\[と同じ。
 * <dt>*
 * <dt>直前の要素に対するクリーネの閉包。
 * <dt>\(, \)
 * <dd>グループ。
 * </dl>
 */
public final class RegexParser {
	/**
	 * "\\[^" is listed before "\\[" so that find() returns the negated opener as one token rather
	 * than "\\[" followed by a skipped "^".
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile(
			"(\\*|\\\\\\(|\\\\\\)|\\.|\\\\\\]|\\\\\\[\\^|\\\\\\[|[0-9a-f][0-9a-f]|-)");
	private static final Pattern HEX_BYTE_PATTERN =
			Pattern.compile("([0-9a-f][0-9a-f])");
	private static RegexParser instance = null;
	// コンパイルに関する状態
	private int state = 0;
	/**
	 * Counts groups closed in one compile, and each closed group takes the next value as its
	 * index, so inner groups, which close first, get lower numbers: in "\(\(00\)01\)" the inner
	 * group gets 1 and the outer gets 2.
	 */
	private int groupCount = 0;
	/**
	 * Holds GroupNode markers for open "\(", the unfrozen ByteSet of an open bracket, and finished
	 * nodes.
	 */
	private Stack stack = new Stack();
	/**
	 * Keys are regex sources that createElement matches against a whole string, and no string
	 * matches two keys, so the TreeMap's key order does not change the result.
	 */
	private TreeMap tokenMap = new TreeMap();
	/**
	 * Number of "\(" not yet closed; it is checked before each "\)" so an unmatched closer is
	 * rejected.
	 */
	private int openGroups = 0;
	/**
	 * シングルトン
	 */
	private RegexParser() {
		// The codes 0 to 8 are the cases of the switch in createElement.
		tokenMap.clear();
		tokenMap.put("\\*"     , new Integer(0));
		tokenMap.put("\\\\\\(" , new Integer(1));
		tokenMap.put("\\\\\\)" , new Integer(2));
		tokenMap.put("\\."     , new Integer(3));
		tokenMap.put("\\\\\\]" , new Integer(4));
		tokenMap.put("\\\\\\[\\^", new Integer(5));
		tokenMap.put("\\\\\\[" , new Integer(6));
		tokenMap.put("[0-9a-f][0-9a-f]", new Integer(7));
		tokenMap.put("-", new Integer(8));
	}
	/**
	 * 正規表現の句切を行い、Matcherを返す。
	 * @param regex 正規表現文字列
	 * @return Matcherオブジェクト
	 */
	public static Matcher tokenMatcher(String regex)
			throws RENotAcceptable {
		if(null == regex) {
			throw new ApplicationBug("評価する正規表現がnull");
		}
		// find() would silently skip characters that belong to no token, so the whole string is
		// checked first: "0g" and the uppercase "0A" are rejected, while the empty string passes.
		if(false == regex.matches("^(\\*|\\\\\\(|\\\\\\)|\\.|\\\\\\]|\\\\\\[\\^|\\\\\\[|[0-9a-f][0-9a-f]|-)*$")) {
			throw new RENotAcceptable("正規表現の形式が不正");
		}
		return TOKEN_PATTERN.matcher(regex);
	}
	/**
	 * RegexParserのシングルトンインスタンスを返す。
	 * 
	 * @return RegexParserインスタンス
	 */
	public static RegexParser getInstance() {
		if(null == instance) {
			instance = new RegexParser();
		}
		return instance;
	}
	/**
	 * スタック上の直近のGroupNodeより上にある要素を1つの要素にまとめる。
	 * 途中に未確定のElementSetがあれば、それより上の要素でそのElementSetを確定する。
	 * @param index 閉じ括弧のトークン位置。角括弧の終了、または式の終了では負数を指定する。
	 */
	private void closeSequence(int index) throws RENotAcceptable {
		// Nodes are added in pop order, top first, so descendingIterator gives them back in their
		// left-to-right source order.
		ArrayDeque popped = new ArrayDeque();
		// リソースにアクセス可能なコンテキスト
		Resources res = DeviceEnvironment.getResources();
		// GroupNodeに達するまで要素を取り出す
		for(;!stack.empty() && !(stack.peek() instanceof GroupNode);) {
			RegexNode node = (RegexNode)stack.pop();
			// An unfrozen ElementSet is an open bracket, and the literals above it become its
			// members. The method returns at that point and leaves any group below untouched. For
			// "\[0102\]", popped holds 02,01 and the set is frozen with 01,02.
			if((true == (node instanceof ElementSet))
				&& (false == ((ElementSet)node).isFrozen())) {
				if(0 == popped.size()) {
					throw new RENotAcceptable(
							res.getString(R.string.regex_error_byteset_empty));
				}
				((ElementSet)node).freezeFrom(popped.descendingIterator());
				// Pushed back as one finished element, so a following "*" can apply to the whole
				// set.
				stack.push(node);
				return;
			}
			popped.addLast(node);
		}
		if((false == stack.empty()) && !(stack.peek() instanceof GroupNode)) {
			throw new ApplicationBug("スタックが空でなく、トップがREGroupingでない");
		}
		// An empty group such as "\(\)" reaches this point.
		if(0 == popped.size()) {
			throw new RENotAcceptable("式、もしくはグループ{ \\(, \\) }内が空");
		}
		RegexNode seq = null;
		// A single node is kept as is rather than wrapped in a Concatenation, unless it already
		// carries an inner group's mark, which this group would overwrite.
		if(1 == popped.size() && -1 == ((RegexNode)popped.getLast()).index) {
			seq = (RegexNode)popped.getLast();
		}
		else {
			// The cast assumes Concatenation is an ElementSet, which is frozen with the nodes in
			// source order.
			seq = new Concatenation();
			((ElementSet)seq).freezeFrom(popped.descendingIterator());
		}
		// A GroupNode below is always consumed here. A negative index means the expression ended
		// while a "\(" was still open, as in "\(00".
		if(!stack.empty()) {
			RegexNode node = (RegexNode)stack.pop();
			if(node instanceof GroupNode) {
				if(0 > index) {
					throw new RENotAcceptable("おそらくマークが閉じていない");
				}
				++groupCount;
				seq.index = groupCount;
				seq.groupNumber = ((GroupNode)node).groupNumber;
				// For "\(00\)" the "\)" is token 2, so sequenceId becomes 3.
				seq.sequenceId = index + 1;
			}
			else {
				throw new ApplicationBug("グルーピングの開始が想定されていたが、違う要素");
			}
		}
		// The enclosing sequence now sees the group as one element.
		stack.push(seq);
	}
	/**
	 * 16進数のバイト列の形式を確認し、バイトごとに句切るMatcherを返す。
	 * @param binaryRegex 16進法バイナリを連結して記述された文字列
	 * @return Matcherオブジェクト
	 * @throws BinaryNotAcceptable 不正なフォーマットの場合
	 */
	public static Matcher binaryMatcher(String binaryRegex)
			throws BinaryNotAcceptable {
		if(null == binaryRegex) {
			throw new ApplicationBug("評価する正規表現がnull");
		}
		// Accepts only even-length lowercase hex: "0a1" and "0A" fail, and the empty string
		// passes.
		if(false == binaryRegex.matches("^([0-9a-f][0-9a-f])*$")) {
			throw new BinaryNotAcceptable(
					DeviceEnvironment.getResources().getString(R.string.regex_error_binary_digits));
		}
		return HEX_BYTE_PATTERN.matcher(binaryRegex);
	}
	/**
	 * 正規表現要素のテキスト表現を要素クラスのインスタンスに変換する
	 * @param string 正規表現要素のテキスト表現
	 * @return 要素クラスのインスタンス
	 */
	public static TextUnit createElement(String string) {
		RegexParser parser = RegexParser.getInstance();
		// Stays -1 when no key matches, which leads to the default branch.
		int state = -1;
		
		Iterator it = parser.tokenMap.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			if(string.matches("^"+key+"$")){
				state = ((Integer)parser.tokenMap.get(key)).intValue();
				break;
			}
		}
		switch(state) {
		case  0 : return new TextUnit("*"   , "*");
		case  1 : return new TextUnit("\\(" , "(");
		case  2 : return new TextUnit("\\)" , ")");
		case  3 : return new TextUnit("."   , ".");
		case  4 : return new TextUnit("\\]" , "]");
		case  5 : return new TextUnit("\\[^", "[^");
		case  6 : return new TextUnit("\\[" , "[");
		// Only hex bytes become a ByteCell, which keeps the original two-digit text.
		case  7 : return new ByteCell(string);
		case  8 : return new TextUnit("-"   , "-");
		default : throw new ApplicationBug("解釈できない正規表現要素");
		}
	}
	/**
	 * 正規表現を構文解析し、要素の木構造を構築する。
	 * ---
	 * 解析は次の4つの状態をとる。
	 * 0: 角括弧の外
	 * 1: 角括弧の開始直後
	 * 2: 角括弧の中で1つ以上のバイトを指定した後
	 * 3: 角括弧の中で範囲指定のハイフンの直後
	 * ---
	 * 正常に解析できなかった場合は、RENotAcceptableを送出する。
	 * @param regExp 解析すべき正規表現文字列
	 * @return 正規表現オブジェクトの木構造をトップから返す。
	 */
	public final RegexNode compile(String regExp) {
		// Every exception, including the checked RENotAcceptable, leaves unchanged through
		// sneakyThrow, so the method declares none.
		try {
			Matcher tokens = tokenMatcher(regExp);
			// The instance is reused, so the state from a previous call must be cleared.
			state = 0;
			openGroups = 0;
			groupCount = 0;
			stack.clear();
			// Position of the current token, stored in GroupNode markers and in closed groups.
			int sequenceId = 0;
			// トークンごとに状態を遷移させる
			while(tokens.find()) {
				String group = tokens.group(1);
				switch(state) {
				case 0:
					// The set stays unfrozen until "\]", which marks it as an open bracket for
					// closeSequence and for the "*" check.
					if("\\[".equals(group)) {
						state = 1;
						stack.push(new ByteSet(true));
						break;
					}
					if("\\[^".equals(group)) {
						state = 1;
						stack.push(new ByteSet(false));
						break;
					}
					if("\\]".equals(group)) {
						throw new RENotAcceptable("右カッコに対応する左カッコがない");
					}
					if("\\)".equals(group)) {
						if(0 >= openGroups) {
							throw new RENotAcceptable("右カッコに対応する左カッコがない");
						}
						--openGroups;
						// ここではスタック内の GroupNode の直近のシーケンスをまとめる。
						closeSequence(sequenceId);
						break;
					}
					if("\\(".equals(group)) {
						++openGroups;
						stack.push(new GroupNode(sequenceId));
						break;
					}
					// Rejects a leading "*", a "*" inside an open bracket set and a "*" straight
					// after "\(". A closure of a closure, as in "00**", is accepted.
					if("*".equals(group)) {
						if(true == stack.empty()) {
							throw new RENotAcceptable("クリーネ閉包のオペランドが不正");
						}
						if((stack.peek() instanceof ElementSet)
							&& (!((ElementSet)stack.peek()).isFrozen())) {
							throw new RENotAcceptable("クリーネ閉包のオペランドが不正");
						}
						if(stack.peek() instanceof GroupNode) {
							throw new RENotAcceptable("クリーネ閉包のオペランドが不正");
						}
						// クリーネの閉包を追加する。
						Object pop = stack.pop();
						stack.push(new ClosureNode((RegexNode)pop));
						break;
					}
					if(".".equals(group)) {
						stack.push(new ByteSet());
						break;
					}
					if("-".equals(group)) {
						throw new RENotAcceptable("バイトワイルドカードの範囲指定はブラケットの中でしか使えない");
					}
					// Every other token is excluded above, so this is a two-digit hex byte.
					stack.push(new ByteLiteral(group));
					break;
				case 1:
					if("\\[".equals(group)) {
						throw new RENotAcceptable("左ブラケットがまだ閉じていない");
					}
					if("\\[^".equals(group)) {
						throw new RENotAcceptable("左ブラケットがまだ閉じていない");
					}
					if("\\]".equals(group)) {
						throw new RENotAcceptable("ワイルドカードの中身が空");
					}
					if("\\(".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にグループは設定できない");
					}
					if("\\)".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にグループは設定できない");
					}
					if("*".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にクリーネスターは指定できない");
					}
					if(".".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にワイルドカードは指定できない");
					}
					if("-".equals(group)) {
						throw new RENotAcceptable("バイトワイルドカードの範囲指定は開始バイトが必要");
					}
					// The first byte moves to state 2, where "\]" becomes legal.
					stack.push(new ByteLiteral(group));
					state = 2;
					break;
				case 2:
					if("\\[".equals(group)) {
						throw new RENotAcceptable("左ブラケットがまだ閉じていない");
					}
					if("\\[^".equals(group)) {
						throw new RENotAcceptable("左ブラケットがまだ閉じていない");
					}
					if("\\(".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にグループは設定できない");
					}
					if("\\)".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にグループは設定できない");
					}
					if("*".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にクリーネスターは指定できない");
					}
					if(".".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にワイルドカードは指定できない");
					}
					if("\\]".equals(group)) {
						// A negative index because a bracket, not a group, is closing.
						closeSequence(-1);
						state = 0;
						break;
					}
					if("-".equals(group)) {
						// The hyphen is not pushed. The next byte pops the previous literal as the
						// start of the range.
						state = 3;
						break;
					}
					stack.push(new ByteLiteral(group));
					break;
				case 3:
					if("\\[".equals(group)) {
						throw new RENotAcceptable("左ブラケットがまだ閉じていない");
					}
					if("\\[^".equals(group)) {
						throw new RENotAcceptable("左ブラケットがまだ閉じていない");
					}
					if("\\(".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にグループは設定できない");
					}
					if("\\)".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にグループは設定できない");
					}
					if("*".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にクリーネスターは指定できない");
					}
					if(".".equals(group)) {
						throw new RENotAcceptable("ブラケットの中にワイルドカードは指定できない");
					}
					if("\\]".equals(group)) {
						throw new RENotAcceptable("バイトワイルドカードの範囲指定が完了していない");
					}
					if("-".equals(group)) {
						throw new RENotAcceptable("バイトワイルドカードのハイフンは続けることはできない");
					}
					// Expands the range inclusively in the written direction: "\[01-03\]" pushes
					// 01,02,03 and "\[03-01\]" pushes 03,02,01. Because the end byte becomes the
					// top, "01-03-05" chains into 01 through 05.
					RegexNode pop = (RegexNode)stack.pop();
					if(!(pop instanceof RegexNode)) {
						throw new ApplicationBug("バイトワイルドカードの範囲指定開始がバイト要素でない");
					}
					ByteLiteral startB = (ByteLiteral)pop;
					ByteLiteral endB = new ByteLiteral(group);
					int start = startB.getValue();
					int end = endB.getValue();
					if(start <= end) {
						for(;start <= end;++start) {
							stack.push(new ByteLiteral(start));
						}
						state = 2;
						break;
					}
					for(;start >= end;--start) {
						stack.push(new ByteLiteral(start));
					}
					state = 2;
					break;
				}
				++sequenceId;
			}
			// The input ended inside a bracket, as in "\[01".
			if(0 != state) {
				throw new RENotAcceptable("ブラケットが終了していない");
			}
			// The empty string reaches this point, because tokenMatcher accepts it.
			if(true == stack.empty()) {
				throw new RENotAcceptable("式が空");
			}
			// 残ったスタック要素を1つの式にまとめる。
			closeSequence(-1);
			if(1 != stack.size()) {
				throw new RENotAcceptable("式が終了していない");
			}
			RegexNode root = (RegexNode)stack.pop();
			return root;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	/**
	 * 検査例外を宣言せずにそのまま送出する。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast does not check anything at run time, so the original
		// throwable propagates as is.
		throw (T) thrown;
	}
}
