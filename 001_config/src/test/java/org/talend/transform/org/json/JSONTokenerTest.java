/*
 * Tests JSONTokener through the JSON classes: key order, the Java types chosen for numbers,
 * lenient literals, several values read from one stream, and line and column tracking in positions
 * and syntax errors.
 */
package org.talend.transform.org.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JSONTokenerTest {

    private static JSONTokener tokener(String text) {
        return new JSONTokener(new StringReader(text));
    }

    @Test
    public void readsObjectsWithKeysInInputOrder() {
        // Keys must come back in input order, and printing must drop the spaces of the input.
        JSONObject o = (JSONObject) tokener("{\"z\":1, \"a\":{\"y\":[]}, \"m\":null}").nextValue();
        assertEquals(Arrays.asList("z", "a", "m"), List.copyOf(o.keySet()));
        assertTrue(JSONObject.NULL.equals(o.get("m")));
        assertTrue(((JSONObject) o.get("a")).getJSONArray("y").isEmpty());
        assertEquals("{\"z\":1,\"a\":{\"y\":[]},\"m\":null}", o.toString());
    }

    @Test
    public void readsArraysStringsNumbersAndLiterals() {
        // Integers that fit an int come back as Integer and wider ones as Long, e.g. 3000000000.
        // 1.5 and 2e3 come back as Double. A decimal with more digits than a double holds, or an
        // integer beyond the long range, comes back as BigDecimal. A single-quoted string and an
        // unquoted ISODate(...) call are both read as plain strings.
        JSONArray a = (JSONArray) tokener("[\"a\\\"b\\\\c\\n\\u00e9\\/\", 'q', 42, -7, 3000000000, 1.5, 2e3,"
                + " 0.1000000000000000055511151231257827, 123456789012345678901, true, false, null, ISODate(\"2020-01-02T03:04:05Z\")]")
                .nextValue();
        assertEquals("a\"b\\c\n\u00e9/", a.get(0));
        assertEquals("q", a.get(1));
        assertEquals(42, a.get(2));
        assertEquals(-7, a.get(3));
        assertEquals(3000000000L, a.get(4));
        assertEquals(1.5, a.get(5));
        assertEquals(2000.0, a.get(6));
        assertEquals(new BigDecimal("0.1000000000000000055511151231257827"), a.get(7));
        assertEquals(new BigDecimal("123456789012345678901"), a.get(8));
        assertEquals(Boolean.TRUE, a.get(9));
        assertEquals(Boolean.FALSE, a.get(10));
        assertTrue(JSONObject.NULL.equals(a.get(11)));
        assertEquals("ISODate(\"2020-01-02T03:04:05Z\")", a.get(12));
        assertEquals(13, a.length());
    }

    @Test
    public void readsSeveralValuesInARow() {
        JSONTokener x = tokener("{\"a\":1}\n{\"a\":2} 3 ");
        assertEquals(1, ((JSONObject) x.nextValue()).get("a"));
        assertEquals(2, ((JSONObject) x.nextValue()).get("a"));
        assertEquals(3, x.nextValue());
        // After the last value, nextClean returns 0 and end() reports that the input is used up.
        assertEquals(0, x.nextClean());
        assertTrue(x.end());
    }

    @Test
    public void syntaxErrorsGiveLineAndColumn() {
        assertSyntaxError("{\"a\":1,\n  \"b\" 2}", "at line 2, column 7");
        assertSyntaxError("[1, 2", "at line 1, column 5");
        // A newline inside a string leaves that string unterminated.
        assertSyntaxError("{\"a\":\"open\n\"}", "Unterminated string");
        // A comma just before ']' is reported as a missing value.
        assertSyntaxError("[1,]", "Missing value");
    }

    private static void assertSyntaxError(String text, String expected) {
        try {
            tokener(text).nextValue();
            fail("no error for " + text);
        } catch (JSONTokenerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    @Test
    public void positionFollowsLinesAndBack() {
        JSONTokener x = tokener("ab\ncd");
        x.next();
        x.next();
        assertEquals(1, x.getLine());
        assertEquals(2, x.getColumn());
        assertEquals('\n', x.next());
        assertEquals(3, x.getColumn());
        assertEquals('c', x.next());
        assertEquals(2, x.getLine());
        assertEquals(1, x.getColumn());
        x.back();
        assertEquals(1, x.getLine());
        assertEquals(3, x.getCharacter());
        assertEquals('c', x.next());
        assertEquals(2, x.getLine());
        assertEquals(1, x.getColumn());
        // more() is true while a character remains and false once the last one has been read.
        assertTrue(x.more());
        assertEquals('d', x.nextClean());
        assertFalse(x.more());
    }
}
