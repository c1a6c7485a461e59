package org.talend.transform.io.json.parse.token;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.transform.io.json.org.json.JSONArray;
import org.talend.transform.io.json.org.json.JSONException;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.org.json.JSONTokener;

/**
 * Token parser for JsonTree
 * @param <O> type of the built JSON objects
 * @param <A> type of the built JSON arrays
 */
public abstract class JsonTokener<O extends JSONObject, A extends JSONArray> extends JSONTokener {

	private static final int COMMENT_NONE = 0;
	private static final int COMMENT_MULTIPLE_LINE = 1;
	private static final int COMMENT_SINGLE_LINE = 2;
	
	public JsonTokener(Reader reader) {
		super(reader);
	}

	public JsonTokener(String content) {
		super(content);
	}

	// parse NumberInt
	private static final Pattern NUMBER_INT_PATTERN = Pattern.compile("NumberInt\\((\\d+)\\)");
	
	
	// override let nextClean can ignore java comments
	@Override
	public char nextClean() throws JSONException {
        int comments = COMMENT_NONE;
        while (true) {
        	char c = next();
        	// End of input returns 0 even inside an unclosed comment, so an unterminated comment
        	// ends parsing quietly.
        	if (c == 0) {
        		return c;
        	}
        	// Outside a comment, a '/' followed by '*' or '/' opens a comment; any other '/' is
        	// pushed back and returned as a normal character.
        	if (comments == COMMENT_NONE) {
            	if (c == '/') {
            		char n = next();
            		if (n == '*') {
            			comments = COMMENT_MULTIPLE_LINE;
                		continue;
                	} else if (n == '/') {
            			comments = COMMENT_SINGLE_LINE;
                		continue;
                	} else {
                		back();
                	}
            	}
            	if (c == 0 || c > ' ') {
            		return c;
            	}
            	
        	} else {
        		// comments == COMMENT_MULTIPLE_LINE || comments == COMMENT_SINGLE_LINE
        		if (comments == COMMENT_MULTIPLE_LINE) {
        			// /* comments
        			if (c == '*') {
        				char n = next();
        				if (n == '/') {
                    		comments = COMMENT_NONE;
                    	} else {
                    		back();
                    	}
				}
        			// others, ignore it.
				} else {
					// comments == COMMENT_SINGLE_LINE
					// // comments
					if (c == '\r' || c == '\n') {
                    	// The line break that ends a single-line comment is then skipped as
                    	// whitespace on the next pass.
                    	comments = COMMENT_NONE;
                    }
				}
        	}
        }
	}
	
	/**
	 * Build new JSONObject
	 */
	protected abstract O buildJsonObject();
	
	/**
	 * Build new JSONArray
	 */
	protected abstract A buildJsonArray();
	
	/**
	 * Try read a value, if it is not string, read to first breaking character.
	 */
	protected Object buildJsonValue() {
		char c = nextClean();
        String string;
		switch (c) {
        case '"':
        case '\'':
            return this.nextString(c);
        default:
        	break;
        }
        /*
         * Handle unquoted text. This could be the values true, false, or
         * null, or it can be a number. An implementation (such as this one)
         * is allowed to also accept non-standard forms.
         *
         * Accumulate characters until we reach the end of the text or a
         * formatting character.
         */

        StringBuilder sb = new StringBuilder();
        // Stops at control characters (including 0 at end of input) and at delimiters, so "1//x"
        // yields "1" before the comment.
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        back();

        string = sb.toString().trim();
        if ("".equals(string)) {
            throw syntaxError("Missing value");
        }
        // '(' is not a delimiter, so for input like ISODATE("x") the unquoted scan stops at the
        // quote and leaves exactly the keyword plus '('.
        if ("ISODATE(".equalsIgnoreCase(string) || "NumberLong(".equalsIgnoreCase(string)
        		|| "ObjectId(".equalsIgnoreCase(string)) {
        	// ignore these keywords, just read value
        	string = readBsonDocument();
        } else if (string.toLowerCase().startsWith("numberlong")) {
        	// NumberLong(42) gives 42: the parentheses around the argument go too.
        	string = string.toLowerCase().substring("numberlong".length()).replaceAll("^\\((.*)\\)$", "$1");
        } else if (string.startsWith("NumberInt")) {
        	string = readNumberInt(string);
        }
        return JSONObject.stringToValue(string);
	}
	
	/**
	 * read "ISODATE(...)", "NumberLong(...)" or "ObjectId(...)", just return inner value
	 */
	private String readBsonDocument() {
		char c = nextClean();
		StringBuilder sb = new StringBuilder();
		// The closing ')' is consumed, not pushed back, so the caller continues after it.
		while(c >= ' ' && ")".indexOf(c) < 0) {
			sb.append(c);
			c = next();
        }
		// A quoted argument gives only the text between its quotes.
		String string = sb.toString().trim().replaceAll("^([\"'])(.*)\\1$", "$2");
		
		return string;
	}
	
	/**
	 * NumberInt(XXX) simplify to XXX
	 */
	private String readNumberInt(String string) {
		Matcher m = NUMBER_INT_PATTERN.matcher(string);
		if(m.find()) {
			// The pattern accepts digits only, so NumberInt(42) becomes "42" while a signed
			// argument is returned unchanged.
			return m.group(1);
    	}
    	return string;
	}
	
	@Override
	public Object nextValue() throws JSONException {
        char c = nextClean();
        switch (c) {
            case '{':
                // Pushed back so the object or array builder reads the opening bracket itself.
                back();
                return buildJsonObject();
            case '[':
                back();
                return buildJsonArray();
            default:
            	back();
                return buildJsonValue();
        }
    }

}
