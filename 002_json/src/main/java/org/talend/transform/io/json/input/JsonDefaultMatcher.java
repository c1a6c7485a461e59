/*
 * Scores how well a parsed JSON value fits a JSON model, acting as a visitor that each model node
 * dispatches to through accept. One matcher instance walks the whole tree and folds every node's
 * verdict into a single shared result, which can only get worse, from EXACT_MATCH through
 * WEAK_MATCH to NO_MATCH. Container visits recurse into their children with this same matcher,
 * while a choice tries each alternative with a fresh one. Call reset before reusing an instance
 * for another value; otherwise the earlier result carries over.
 */
package org.talend.transform.io.json.input;

import static org.talend.transform.runtime.common.CommonTypes.DECIMAL;
import static org.talend.transform.runtime.common.CommonTypes.DOUBLE;
import static org.talend.transform.runtime.common.CommonTypes.FLOAT;
import static org.talend.transform.runtime.common.CommonTypes.INT;
import static org.talend.transform.runtime.common.CommonTypes.LONG;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.talend.transform.io.json.model.JsonAnyModel;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonBooleanModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonNumberModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonStringModel;
import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;

public class JsonDefaultMatcher implements JsonMatcher {

    private final JsonReaderConfig _config;

    /**
     * Null until the first verdict; after that it holds the worst verdict seen so far in the
     * current walk.
     */
    private Result _result;

    public JsonDefaultMatcher(JsonReaderConfig config) {
        _config = config;
    }

    @Override
    public void visit(JsonObjectModel model, Object jsValue) {
        match(model, jsValue, v -> {
            if (v instanceof JSONObject) {
                JSONObject jsObject = (JSONObject) v;
                // An empty object matches exactly even when the model has mandatory keys, because
                // the mandatory check below is skipped.
                if (jsObject.keySet().size() == 0) {
                    setResult(Result.EXACT_MATCH);
                } else {
                    for (String key : jsObject.keySet()) { // TODO could be part of a map ?
                        if (model.has(key)) {
                            model.get(key).accept(this, jsObject.get(key));
                        } else {
                            // A key the model does not know lowers the score to weak but does not
                            // stop the walk.
                            setResult(Result.WEAK_MATCH);
                        }
                    }
                    for (String key : model.keySet()) {
                        // Any mandatory model key missing from the value makes the whole match
                        // fail.
                        if (!jsObject.has(key) && model.get(key).isMandatory()) {
                            setResult(Result.NO_MATCH);
                            break;
                        }
                    }
                }
            } else {
                setResult(Result.NO_MATCH);
            }
        });
    }

    @Override
    public void visit(JsonArrayModel model, Object jsValue) {
        match(model, jsValue, v -> {
            if (v instanceof JSONArray) {
                JSONArray jsArray = (JSONArray) v;
                // A limit of -1 means all items. With a limit of 3, only items 0 to 2 of a
                // ten-item array are checked, and an empty array checks none.
                int max = _config.getMaxValidateArrayItems() == -1 ? jsArray.length() : _config.getMaxValidateArrayItems();
                for (int i = 0; i < max && i < jsArray.length(); i++) {
                    model.getItem().accept(this, jsArray.get(i));
                }
                // This only takes effect when nothing in the walk has set a verdict yet; otherwise
                // the existing verdict is already at least as bad.
                if (_result == null) {
                    setResult(Result.EXACT_MATCH);
                }
            } else {
                // a non-array value is matched against the item model
                model.getItem().accept(this, v);
            }
        });
    }

    @Override
    public void visit(JsonMapModel model, Object jsValue) {
        match(model, jsValue, v -> {
            if (v instanceof JSONObject) {
                JSONObject jsObject = (JSONObject) v;
                for (String key : jsObject.keySet()) { // TODO could be part of a map ?
                    model.getValue().accept(this, jsObject.get(key));
                    // NO_MATCH cannot be undone, so the remaining entries would not change the
                    // result. The check reads the shared result, so a NO_MATCH set earlier in the
                    // walk also ends the loop.
                    if (Result.NO_MATCH.equals(_result)) {
                        break;
                    }
                }
                if (_result == null) {
                    setResult(Result.EXACT_MATCH);
                }
            } else {
                setResult(Result.NO_MATCH);
            }
        });
    }

    @Override
    public void visit(JsonChoiceModel model, Object jsValue) {
        match(model, jsValue, v -> {
            JsonModel<?> bestAlternative = null;
            for (JsonModel<?> alternative : model.getAlternatives()) {
                // A fresh matcher keeps one alternative's failures from lowering the score of the
                // next alternative or of this walk.
                JsonDefaultMatcher m = new JsonDefaultMatcher(_config);
                alternative.accept(m, v);

                // The first exact alternative decides the result; otherwise one weak alternative
                // is enough for WEAK_MATCH, and none gives NO_MATCH.
                if (m.getResult().equals(Result.EXACT_MATCH)) {
                    setResult(Result.EXACT_MATCH);
                    return;
                } else if (m.getResult().equals(Result.WEAK_MATCH)) {
                    bestAlternative = bestAlternative == null ? alternative : bestAlternative;
                }
            }
            if (bestAlternative == null) {
                setResult(Result.NO_MATCH);
            } else {
                setResult(Result.WEAK_MATCH);
            }

        });
    }

    @Override
    public void visit(JsonAnyModel model, Object jsValue) {
        // Any value, null included, matches exactly, because the null handling in match is
        // bypassed.
        setResult(Result.EXACT_MATCH);
    }

    @Override
    public void visit(JsonStringModel model, Object jsValue) {
        match(model, jsValue, v -> {
            if (v instanceof String) {
                if (model.getEnumeration() == null) {
                    setResult(Result.EXACT_MATCH);
                } else {
                    // A string outside the enumeration is still a string, so it counts as weak
                    // rather than failing.
                    if (model.getEnumeration().contains(v)) {
                        setResult(Result.EXACT_MATCH);
                    } else {
                        setResult(Result.WEAK_MATCH);
                    }
                }
            } else {
                setResult(Result.NO_MATCH);
            }
        });
    }

    @Override
    public void visit(JsonNumberModel model, Object jsValue) {
        match(model, jsValue, v -> {
            switch (model.getDataType()) {
            // LONG accepts Long and Integer values and INT accepts only Integer, so an Integer
            // fits both but a Long never fits INT.
            case LONG:
                if (Long.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Integer.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else {
                    setResult(Result.NO_MATCH);
                }
                break;
            case INT:
                setResult(Integer.class.isInstance(v) ? Result.EXACT_MATCH : Result.NO_MATCH);
                break;
            case FLOAT:
                if (Float.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Double.class.isInstance(v)) {
                    double d = (Double) v;
                    // any double within the float range, negative or zero included
                    if (d <= Float.MAX_VALUE && d >= -Float.MAX_VALUE) {
                        setResult(Result.EXACT_MATCH);
                    } else {
                        setResult(Result.NO_MATCH);
                    }
                } else if (Long.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Integer.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (BigDecimal.class.isInstance(v)) {
                    BigDecimal bd = (BigDecimal) v;
                    // Precision counts significant digits: 12.5 has 3 and matches, while 1234567.8
                    // has 8 and fails.
                    if (bd.precision() <= 7) {
                        setResult(Result.EXACT_MATCH);
                    } else {
                        setResult(Result.NO_MATCH);
                    }
                } else {
                    setResult(Result.NO_MATCH);
                }
                break;
            // DOUBLE and DECIMAL accept the same five numeric types, with no range or precision
            // checks.
            case DOUBLE:
                if (Double.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Float.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Long.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Integer.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (BigDecimal.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else {
                    setResult(Result.NO_MATCH);
                }
                break;
            case DECIMAL:
                if (BigDecimal.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Float.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Double.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Long.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else if (Integer.class.isInstance(v)) {
                    setResult(Result.EXACT_MATCH);
                } else {
                    setResult(Result.NO_MATCH);
                }
                break;
            default:
                // For any other data type, every Number matches.
                setResult(v instanceof Number ? Result.EXACT_MATCH : Result.NO_MATCH);
                break;
            }
        });
    }

    @Override
    public void visit(JsonBooleanModel model, Object jsValue) {
        match(model, jsValue, v -> setResult(v instanceof Boolean ? Result.EXACT_MATCH : Result.NO_MATCH));
    }

    @Override
    public Result getResult() {
        // Null if no visit has run since construction or the last reset.
        return _result;
    }

    @Override
    public void reset() {
        _result = null;
    }

    private void match(JsonModel<?> model, Object jsValue, Consumer<Object> matcher) {
        // The wrapper is removed here so the per-type matchers see the bare value.
        if (jsValue instanceof JsonValueWrapper) {
            jsValue = ((JsonValueWrapper) jsValue).getValue();
        }
        if (JsonConverter.isNull(jsValue)) {
            // A null never fails on its own: it is exact for a nullable model and weak otherwise.
            setResult(isValidNull(model, jsValue));

        } else {
            matcher.accept(jsValue);
        }
    }

    private void setResult(Result last) {
        // NO_MATCH stays; EXACT_MATCH takes the new verdict; WEAK_MATCH only moves to NO_MATCH;
        // with no verdict yet, the new one is taken. For example, EXACT, then WEAK, then EXACT
        // ends as WEAK.
        if (Result.NO_MATCH.equals(_result)) {
            return;
        } else if (Result.EXACT_MATCH.equals(_result)) {
            _result = last;
        } else if (Result.WEAK_MATCH.equals(_result)) {
            _result = Result.NO_MATCH.equals(last) ? last : _result;
        } else {
            _result = last;
        }
    }

    private Result isValidNull(JsonModel<?> model, Object jsValue) {
        return JsonConverter.isNull(jsValue) && model.isNullable() ? Result.EXACT_MATCH : Result.WEAK_MATCH;
    }

}
