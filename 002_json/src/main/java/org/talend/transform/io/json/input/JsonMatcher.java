/*
 * Visitor over JSON models that records whether the last visited value matched; matches() holds
 * only for EXACT_MATCH, and matchesWeakly() only for WEAK_MATCH.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonModelVisitor;

public interface JsonMatcher extends JsonModelVisitor {

    enum Result {
        EXACT_MATCH, NO_MATCH, WEAK_MATCH;

        public boolean matches() {
            return equals(EXACT_MATCH);
        }

        public boolean matchesWeakly() {
            return equals(WEAK_MATCH);
        }
    }

    Result getResult();

    void reset();

}
