/*
 * Drops fields whose value is null, an empty string, an empty array or an empty object, each case
 * switched on in the config. Field names and nested container starts are not forwarded at once but
 * pushed onto a stack. The first kept value replays the whole stack in order before it is written.
 * An omitted value pops back to its field name, so nothing of that field reaches the next writer.
 * Values and containers sitting directly in an array are kept as elements, and a container opened
 * on an empty stack is written immediately.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class JsonWriterOmit extends JsonWriterFilter {

    enum EventType {
        FIELD_NAME,
        START_ARRAY,
        START_OBJECT,
    }


    /**
     * One pending event; fieldName is set only for FIELD_NAME.
     */
    class Event {
        EventType type;
        String fieldName;

        Event(EventType type) {
            this(type, null);
        }

        Event(EventType type, String fieldName) {
            this.type = type;
            this.fieldName = fieldName;
        }
    }

    private final JsonWriterConfig _config;

    /**
     * Pending events with the oldest at index 0; empty whenever everything so far has been
     * forwarded.
     */
    private Stack<Event> _delayedStack = new Stack<Event>();

    public JsonWriterOmit(JsonWriter nextWriter, JsonWriterConfig config) {
        super(nextWriter);
        _config = config;
    }

    @Override
    public void writeFieldName(String name) throws IOException {
        _delayedStack.push(new Event(EventType.FIELD_NAME, name));
    }

    @Override
    public void writeStartArray() throws IOException {
        // keep first array in any case: an empty array as root will be kept
        if (_delayedStack.isEmpty()) {
            super.writeStartArray();
        } else {
            _delayedStack.push(new Event(EventType.START_ARRAY));
        }
    }

    @Override
    public void writeStartObject() throws IOException {
        // keep the first object in any case: a root object with all empty values is not to be omitted!
        if (_delayedStack.isEmpty()) {
            super.writeStartObject();
        } else {
            _delayedStack.push(new Event(EventType.START_OBJECT));
        }
    }

    @Override
    public void writeEndArray() throws IOException {
        // The top of the stack is this array's own pending START_ARRAY. Example with empty arrays
        // omitted: {"a":[]} leaves [FIELD_NAME a, START_ARRAY], and the entry below the top is not
        // an array, so both are popped and "a" disappears. For {"a":[[]]} the inner end finds
        // START_ARRAY below the top, so the events are replayed and the inner array is kept as an
        // element.
        if (!_delayedStack.isEmpty() && !isArrayDimension() && _config.isOmitEmptyArrays()) {
            omitCurrentField();
        } else {
            produceAllDelayedEvents();
            super.writeEndArray();
        }
    }

    @Override
    public void writeEndObject() throws IOException {
        // As for arrays, the top of the stack is this object's own pending start; an empty object
        // sitting directly in a pending array is kept as an element.
        if (!_delayedStack.isEmpty() && !isArrayDimension() && _config.isOmitEmptyObjects()) {
            omitCurrentField();
        } else {
            produceAllDelayedEvents();
            super.writeEndObject();
        }
    }

    @Override
    public void writeNull() throws IOException {
        // When the null sits directly inside a pending array it is written as an element rather
        // than dropping the field.
        if (!_delayedStack.isEmpty() && !isArrayItem() && _config.isOmitNullValues()) {
            omitCurrentField();
        } else {
            produceAllDelayedEvents();
            super.writeNull();
        }
    }

    @Override
    public void writeString(String str) throws IOException {
        // Only the exact empty string counts; a null reference takes the else branch and is
        // forwarded.
        if (!_delayedStack.isEmpty() && !isArrayItem() && "".equals(str) && _config.isOmitEmptyValues()) {
            omitCurrentField();
        } else {
            produceAllDelayedEvents();
            super.writeString(str);
        }
    }

    @Override
    public void writeBoolean(boolean b) throws IOException {
        // Booleans and numbers are never omitted, so they always flush the pending field names and
        // container starts that lead to them.
        produceAllDelayedEvents();
        super.writeBoolean(b);
    }

    @Override
    public void writeNumber(int n) throws IOException {
        produceAllDelayedEvents();
        super.writeNumber(n);
    }

    @Override
    public void writeNumber(long n) throws IOException {
        produceAllDelayedEvents();
        super.writeNumber(n);
    }

    @Override
    public void writeNumber(float n) throws IOException {
        produceAllDelayedEvents();
        super.writeNumber(n);
    }

    @Override
    public void writeNumber(double n) throws IOException {
        produceAllDelayedEvents();
        super.writeNumber(n);
    }

    @Override
    public void writeNumber(BigDecimal n) throws IOException {
        produceAllDelayedEvents();
        super.writeNumber(n);
    }

    private void produceAllDelayedEvents() throws IOException {
        // Stack extends Vector, so index order is push order and events are replayed oldest first
        // before the stack is cleared.
        for (int i = 0; i < _delayedStack.size(); i++) {
            Event event = _delayedStack.get(i);
            switch (event.type) {
            case FIELD_NAME:
                super.writeFieldName(event.fieldName);
                break;
            case START_ARRAY:
                super.writeStartArray();
                break;
            case START_OBJECT:
                super.writeStartObject();
                break;
            }
        }

        _delayedStack.clear();
    }

    /**
     * Pops entries up to and including the nearest FIELD_NAME, discarding that name and any
     * pending starts opened after it. It expects a FIELD_NAME somewhere on the stack.
     */
    private void omitCurrentField() {
        List<Event> events = new ArrayList<Event>();

        Event event = null;
        do {
            event = _delayedStack.pop();
            events.add(0, event);
        } while (event.type != EventType.FIELD_NAME);
    }

    /**
     * True when the top pending event is an array start, meaning the value being written is an
     * element of that array.
     */
    private boolean isArrayItem() {
        if (_delayedStack.peek().type == EventType.START_ARRAY) {
            return true;
        }

        return false;
    }

    /**
     * True when the entry just below the top is an array start. It is used at a container's end,
     * where the top is that container's own start, to tell whether the container is an array
     * element.
     */
    private boolean isArrayDimension() {
        if (_delayedStack.size() > 1) {
            if (_delayedStack.get(_delayedStack.size() - 2).type == EventType.START_ARRAY) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

}
