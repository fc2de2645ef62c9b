/*
 * Holds a pattern source string with its parser type, and compiles it on first use. Type 0 goes
 * through DfaBuilder into a RegexMatcher, and type 1 goes through java.util.regex. The factory
 * method compiles eagerly for the chosen type, so a bad source fails at construction.
 */
package jp.co.quaralia.bluetooth;

import java.util.regex.Pattern;

import jp.co.quaralia.z3android.regex.DfaBuilder;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.z3android.regex.RegexMatcher;

public final class PatternSpec {
    private int type = 0;
    private String source = null;
    
    private Pattern compiled = null;
    private RegexMatcher parsed = null;
    
    private PatternSpec() {}
    
    /**
     * Rejects any type other than 0 or 1 with ApplicationBug. Type 0 builds the DFA matcher now,
     * so an unsupported expression throws RENotAcceptable here. Type 1 compiles with Pattern,
     * where a syntax error throws PatternSyntaxException instead.
     */
    public static PatternSpec of(int type, String source) throws RENotAcceptable {
        PatternSpec self = new PatternSpec();
        self.type = type;
        self.source = source;
        switch(self.type) {
        case 0:
            self.getParsed();
            break;
        case 1:
            self.getPattern();
            break;
        default: throw new ApplicationBug("パーサーのタイプが不正");
        }
        return self;
    }
    
    public final int getType() {
        return type;
    }
    
    /**
     * Builds the matcher once and returns the cached instance on later calls. It works for either
     * type, since it does not check the type field.
     */
    public final RegexMatcher getParsed() throws RENotAcceptable {
        if(null == parsed) {
            parsed = DfaBuilder.compile(source).toMatcher();
        }
        return parsed;
    }
    
    /**
     * Compiles once and caches the result, the same way getParsed does.
     */
    public final Pattern getPattern() {
    	if(null == compiled) {
    		compiled = Pattern.compile(source);
    	}
    	return compiled;
    }
}
