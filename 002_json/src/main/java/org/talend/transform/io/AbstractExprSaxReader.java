/*
 * STAND-IN. The product's expression language interpreter is not in this repository and no
 * package serves it. evaluate and evaluateAsBoolean below read only a small stand-in language:
 * true, false, an operand's avroloc (true when that operand has a non-null value), or
 * <avroloc> == '<text>' / <avroloc> != '<text>'. Anything else is an AvroExprException.
 */
package org.talend.transform.io;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.transform.expression.language.interpreter.AvroExprException;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;

/**
 * A reader whose schema carries expressions, evaluated over the operand values read so far.
 */
public abstract class AbstractExprSaxReader extends AbstractSaxReader {

    /**
     * Group 1 is the avroloc, from a leading slash up to the first space or operator. Groups 2 and
     * 3, the operator and the quoted text, are optional, and the quoted text cannot hold a quote.
     */
    private static final Pattern EXPRESSION = Pattern.compile("(/\\S+?)(?:\\s*(==|!=)\\s*'([^']*)')?");

    /**
     * A parsed expression: a constant when avroloc is null, else a test of the operand.
     */
    private static final class ParsedExpr {
        private final boolean _constant;
        private final String _avroloc;
        private final String _operator;
        private final String _text;

        private ParsedExpr(boolean constant, String avroloc, String operator, String text) {
            _constant = constant;
            _avroloc = avroloc;
            _operator = operator;
            _text = text;
        }

        /**
         * A bare avroloc is true only for a non-null operand. With == the result is true only on
         * equal text, and with != it is also true when the value is null.
         */
        private boolean eval(ExprReaderContext context) {
            if (_avroloc == null) {
                return _constant;
            }
            Object value = context.getOperandValues().get(_avroloc);
            if (_operator == null) {
                return value != null;
            }
            boolean equal = value != null && value.toString().equals(_text);
            return "==".equals(_operator) == equal;
        }
    }

    /**
     * Evaluates the expression found at avroloc under the given property.
     */
    protected Object evaluate(ExprReaderContext context, String avroloc, String exprText, ExpressionProperty property)
            throws AvroExprException {
        // Each text is parsed once per cache, and later calls only evaluate it.
        return parse(context, avroloc, exprText, property).eval(context);
    }

    protected boolean evaluateAsBoolean(ExprReaderContext context, String avroloc, String exprText,
            ExpressionProperty property) throws AvroExprException {
        // The parsed expression always yields a Boolean, so this cast cannot fail.
        return (Boolean) evaluate(context, avroloc, exprText, property);
    }

    private static ParsedExpr parse(ExprReaderContext context, String avroloc, String exprText,
            ExpressionProperty property) throws AvroExprException {
        // The cache is keyed by the untrimmed text, so texts that differ only in spaces are stored
        // apart.
        ParsedExpr parsed = (ParsedExpr) context.getParseTreeCache().get(exprText);
        if (parsed != null) {
            return parsed;
        }
        String text = exprText.trim();
        if ("true".equals(text) || "false".equals(text)) {
            parsed = new ParsedExpr(Boolean.parseBoolean(text), null, null, null);
        } else {
            Matcher m = EXPRESSION.matcher(text);
            // A text that fails to parse is never stored, so it is parsed again and fails on each
            // call.
            if (!m.matches()) {
                throw new AvroExprException(
                        "Cannot read the " + property + " expression '" + exprText + "' at " + avroloc);
            }
            parsed = new ParsedExpr(false, m.group(1), m.group(2), m.group(3));
        }
        context.getParseTreeCache().put(exprText, parsed);
        return parsed;
    }
}
