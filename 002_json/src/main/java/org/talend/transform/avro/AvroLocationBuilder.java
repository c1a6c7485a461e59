package org.talend.transform.avro;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the avroloc of the schema node being visited: "/Root" for the root, "/name" for each
 * field and "[i]" for each union alternative index, e.g. /Order/shape[1]/radius.
 */
public class AvroLocationBuilder {

    /**
     * One step per start call; each end call removes the last step, so starts and ends must nest.
     */
    private final Deque<String> _steps = new ArrayDeque<>();

    public void startRoot(String name) {
        _steps.addLast("/" + name);
    }

    public void endRoot() {
        // An end without a matching start throws NoSuchElementException.
        _steps.removeLast();
    }

    public void startField(String name) {
        _steps.addLast("/" + name);
    }

    public void endField() {
        _steps.removeLast();
    }

    public void startAlternative(int index) {
        _steps.addLast("[" + index + "]");
    }

    public void endAlternative() {
        _steps.removeLast();
    }

    @Override
    public String toString() {
        // Empty before startRoot.
        return String.join("", _steps);
    }
}
