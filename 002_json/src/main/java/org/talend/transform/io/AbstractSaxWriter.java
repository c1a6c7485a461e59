package org.talend.transform.io;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriterEventInfo.ParentDimensionInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentMapInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRecordInfo;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Walks the Avro schema beside the SAX elements it is fed (by local name; namespaces are ignored)
 * and turns them into schema events for the subclass. The first element is the root, and each
 * root element is one row. A child of a record element is the field of that original name; an
 * array's item is one occurrence of its element, and an array of arrays nests dimensions; a map
 * holds entry elements of a key and value elements; a union holds the element of one alternative,
 * named after it. Elements the schema does not know are skipped with their content.
 */
public abstract class AbstractSaxWriter implements SaxWriter {

    private static final String ENTRY = "entry";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    private enum Kind {
        RECORD, MAP, DIMENSION, UNION, PRIMITIVE, ENTRY, KEY, SKIP
    }

    /**
     * An open element.
     */
    private static final class Element {
        /**
         * An element the schema does not know stays SKIP, so its children open as SKIP too and its
         * text is dropped.
         */
        private Kind _kind = Kind.SKIP;
        private Schema _schema;
        private ParentInfo _parentInfo;
        private String _location;
        private boolean _nil;
        private boolean _arrayItem;
        /**
         * The shared empty map is replaced only at the first plain attribute.
         */
        private Map<String, String> _attributes = Collections.emptyMap();
        private StringBuilder _text;
        /** For an entry: the parent of its value, which gets the key once it is read. */
        private ParentMapInfo _entryInfo;
    }

    private final Schema _rootSchema;

    /**
     * The top of the stack is the parent of the next element.
     */
    private final Deque<Element> _open = new ArrayDeque<>();

    /**
     * The element of the latest start or end event, so inside an end event the getters refer to
     * the element just ended.
     */
    private Element _current;

    /**
     * The config holds the subclass's own settings.
     */
    protected AbstractSaxWriter(Schema schema, RepConfiguration config) {
        _rootSchema = schema;
    }

    public abstract void startWriter();

    public abstract void endWriter();

    public abstract void startRecord(Schema sc, ParentInfo pi);

    public abstract void endRecord(Schema sc, ParentInfo pi);

    public abstract void startMap(Schema sc, ParentInfo pi);

    public abstract void endMap(Schema sc, ParentInfo pi);

    public abstract void startDimension(Schema sc, ParentInfo pi);

    public abstract void endDimension(Schema sc, ParentInfo pi);

    public abstract void startMapEntry(Schema sc, ParentInfo pi);

    public abstract void endMapEntry(Schema sc, ParentInfo pi);

    public abstract void startUnion(Schema sc, ParentInfo pi);

    public abstract void endUnion(Schema sc, ParentInfo pi);

    public abstract void startPrimitive(Schema sc, ParentInfo pi);

    public abstract void endPrimitive(Schema sc, ParentInfo pi);

    /**
     * The whole text of a primitive element, given once before its end.
     */
    public abstract void writePrimitive(Schema sc, char[] chars, int start, int len, ParentInfo pi);

    public Schema getRootSchema() {
        return _rootSchema;
    }

    /**
     * The path of element names from the root to the element of the current event; a map value's
     * path ends in its key, or in "value" for a keyless entry.
     */
    public String getCurrentLocation() {
        return _current == null ? "" : _current._location;
    }

    /**
     * Whether the current element has xsi:nil="true".
     */
    public boolean isNilElement() {
        return _current != null && _current._nil;
    }

    /**
     * Whether the current element is nil and marked by the reader as an array item.
     */
    public boolean isNullFirstArrayItem() {
        return isNilElement() && _current._arrayItem;
    }

    /**
     * The current element's attributes other than xsi:nil and the array item marker, in order.
     */
    public Map<String, String> getXmlAttributes() {
        return _current == null ? Collections.emptyMap() : _current._attributes;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() {
        startWriter();
    }

    @Override
    public void endDocument() {
        endWriter();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Without namespace processing the local name may be empty. The qName after any prefix is
        // used instead, e.g. "p:row" gives "row".
        String name = localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
        Element parent = _open.peek();
        Element e = newElement(atts);
        // A parentless element is a root, and each root is a new row read against the root schema.
        if (parent == null) {
            e._location = "/" + name;
            startValue(e, _rootSchema, null);
            return;
        }
        e._location = parent._location + "/" + name;
        switch (parent._kind) {
        case RECORD:
            // Fields are matched by original name. An unknown name falls through and the element
            // is skipped.
            Schema.Field field = findField(parent._schema, name);
            if (field != null) {
                startValue(e, field.schema(), new ParentRecordInfo(field));
                return;
            }
            break;
        case MAP:
            if (ENTRY.equals(name)) {
                e._kind = Kind.ENTRY;
                e._schema = parent._schema;
                // The entry's path ends in "value" until its key is read, and then that last step
                // becomes the key.
                e._location = parent._location + "/" + VALUE;
                e._entryInfo = new ParentMapInfo(parent._schema.getValueType());
                open(e);
                startMapEntry(e._schema, e._entryInfo);
                return;
            }
            break;
        case ENTRY:
            if (KEY.equals(name)) {
                e._kind = Kind.KEY;
                // A key gets no schema event; only its text is kept.
                e._text = new StringBuilder();
            } else if (VALUE.equals(name)) {
                // The value copies the entry's location as it stands, so its path ends in the key
                // only if the key element came first.
                e._location = parent._location;
                startValue(e, parent._schema.getValueType(), parent._entryInfo);
                return;
            }
            break;
        case DIMENSION:
            // Every child of a dimension is an item of it, whatever the child's name.
            startValue(e, parent._schema, new ParentDimensionInfo(parent._schema));
            return;
        case UNION:
            Schema alternative = findAlternative(parent._schema, name);
            if (alternative != null) {
                // The alternative's info is a copy of the union's own, so the field or the key
                // stays visible. A root union has none, so a plain info is used.
                ParentInfo unionInfo = parent._parentInfo == null ? new ParentInfo(parent._schema) : parent._parentInfo;
                startValue(e, alternative, unionInfo.toAlternative(alternative));
                return;
            }
            break;
        default:
            break;
        }
        // Unmatched elements are still pushed, so their end event pops the right element.
        open(e);
    }

    /**
     * Starts the value that a schema declares: an array's element is one of its items.
     */
    private void startValue(Element e, Schema declared, ParentInfo pi) {
        // An array is written as repeated elements, each holding one item. The element type is
        // what the element holds, and an array of arrays becomes DIMENSION.
        Schema schema = AvroSchemaUtils.getEffectiveSchema(declared);
        if (AvroSchemaUtils.isArray(schema)) {
            schema = AvroSchemaUtils.getEffectiveSchema(schema.getElementType());
        }
        e._schema = schema;
        e._parentInfo = pi;
        // Pushed before the start event, so the subclass sees this element's location and
        // attributes.
        open(e);
        switch (schema.getType()) {
        case RECORD:
            e._kind = Kind.RECORD;
            startRecord(schema, pi);
            break;
        case MAP:
            e._kind = Kind.MAP;
            startMap(schema, pi);
            break;
        case ARRAY:
            e._kind = Kind.DIMENSION;
            startDimension(schema, pi);
            break;
        case UNION:
            e._kind = Kind.UNION;
            startUnion(schema, pi);
            break;
        default:
            e._kind = Kind.PRIMITIVE;
            startPrimitive(schema, pi);
            break;
        }
    }

    private void open(Element e) {
        _open.push(e);
        _current = e;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // The ending element becomes current before its end event, so its location and nil state
        // are what the getters report.
        Element e = _open.pop();
        _current = e;
        switch (e._kind) {
        case RECORD:
            endRecord(e._schema, e._parentInfo);
            break;
        case MAP:
            endMap(e._schema, e._parentInfo);
            break;
        case DIMENSION:
            endDimension(e._schema, e._parentInfo);
            break;
        case UNION:
            endUnion(e._schema, e._parentInfo);
            break;
        case PRIMITIVE:
            // No writePrimitive is sent when no characters arrived, e.g. for an empty or nil
            // element.
            if (e._text != null) {
                char[] chars = e._text.toString().toCharArray();
                writePrimitive(e._schema, chars, 0, chars.length, e._parentInfo);
            }
            endPrimitive(e._schema, e._parentInfo);
            break;
        case KEY:
            // The entry is the key's parent, and it is on top once the key is popped.
            Element entry = _open.peek();
            String key = e._text.toString();
            entry._entryInfo.setKey(key);
            // Replaces the last path step: "/r/m/value" with key "k" becomes "/r/m/k".
            entry._location = entry._location.substring(0, entry._location.lastIndexOf('/') + 1) + key;
            break;
        case ENTRY:
            endMapEntry(e._schema, e._entryInfo);
            break;
        default:
            break;
        }
    }

    /**
     * Text is kept for primitives and keys, and given whole at the element's end.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        Element e = _open.peek();
        // Text outside any element is ignored.
        if (e == null) {
            return;
        }
        // Text inside records, maps, dimensions, unions, entries and skipped elements is dropped,
        // including whitespace between children.
        if (e._kind == Kind.KEY) {
            e._text.append(ch, start, length);
        } else if (e._kind == Kind.PRIMITIVE) {
            if (e._text == null) {
                e._text = new StringBuilder();
            }
            e._text.append(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void skippedEntity(String name) {
    }

    private static Element newElement(Attributes atts) {
        Element e = new Element();
        for (int i = 0; i < atts.getLength(); i++) {
            String qName = atts.getQName(i);
            String name = atts.getLocalName(i);
            // The local name falls back to the part after the prefix, as for elements.
            if (name == null || name.isEmpty()) {
                name = qName.substring(qName.indexOf(':') + 1);
            }
            // Namespace declarations reported as attributes are never kept.
            if (qName.equals("xmlns") || qName.startsWith("xmlns:")) {
                continue;
            }
            // xsi:nil is matched by namespace or, without namespace processing, by its qName. Any
            // value but "true" counts as not nil.
            if (AbstractSaxReader.NIL.equals(name) && (AbstractSaxReader.XSI_NAMESPACE.equals(atts.getURI(i))
                    || qName.equals(AbstractSaxReader.XSI_PREFIX + ":" + AbstractSaxReader.NIL))) {
                e._nil = "true".equals(atts.getValue(i));
            } else if (AbstractSaxReader.ARRAY_ITEM.equals(name)) {
                e._arrayItem = "true".equals(atts.getValue(i));
            } else {
                if (e._attributes.isEmpty()) {
                    e._attributes = new LinkedHashMap<>();
                }
                // Keyed by local name, so two attributes of one local name in different namespaces
                // keep the later value.
                e._attributes.put(name, atts.getValue(i));
            }
        }
        return e;
    }

    private static Schema.Field findField(Schema record, String name) {
        for (Schema.Field field : record.getFields()) {
            if (AvroSchemaUtils.getOriginalName(field).equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static Schema findAlternative(Schema union, String name) {
        for (Schema alternative : union.getTypes()) {
            // The null alternative has no element of its own and is never matched by name.
            if (alternative.getType() != Schema.Type.NULL && AvroSchemaUtils.getOriginalName(alternative).equals(name)) {
                return alternative;
            }
        }
        return null;
    }
}
