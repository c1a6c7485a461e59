package org.talend.transform.io;

import org.apache.avro.Schema;

/**
 * What a writer is told of the parent of each element it writes.
 */
public class SaxWriterEventInfo {

    /**
     * The parent of an element: the schema declared for it there (a field's schema, an array, a
     * map's value type) and, for a union's alternative, the alternative.
     */
    public static class ParentInfo implements Cloneable {
        private final Schema _schema;
        private boolean _alternative;
        /**
         * Set only on the copies that toAlternative makes.
         */
        private Schema _altSchema;

        public ParentInfo(Schema schema) {
            _schema = schema;
        }

        public Schema getSchema() {
            return _schema;
        }

        /**
         * Null unless the parent is a record field.
         */
        public Schema.Field getField() {
            return null;
        }

        /**
         * Null unless the parent is a map entry whose key has been read.
         */
        public String getKey() {
            return null;
        }

        public boolean isAlternative() {
            return _alternative;
        }

        public Schema getAltSchema() {
            return _altSchema;
        }

        /**
         * An alternative is always named by its own element.
         */
        public boolean isExplicitUnion() {
            return _alternative;
        }

        /**
         * A copy of this parent, as the parent of the given alternative.
         */
        public ParentInfo toAlternative(Schema altSchema) {
            try {
                // The shallow copy takes the schema, field and key as they are now. A key set
                // later on the original is not seen by the copy.
                ParentInfo info = (ParentInfo) clone();
                info._alternative = true;
                info._altSchema = altSchema;
                return info;
            } catch (CloneNotSupportedException e) {
                // ParentInfo implements Cloneable, so this is not reached.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The element is a field of a record.
     */
    public static class ParentRecordInfo extends ParentInfo {
        private final Schema.Field _field;

        public ParentRecordInfo(Schema.Field field) {
            super(field.schema());
            _field = field;
        }

        @Override
        public Schema.Field getField() {
            return _field;
        }
    }

    /**
     * The element is the value of a map entry; the key is null until the entry's key is read, and
     * stays null for a keyless entry.
     */
    public static class ParentMapInfo extends ParentInfo {
        private String _key;

        public ParentMapInfo(Schema valueSchema) {
            super(valueSchema);
        }

        @Override
        public String getKey() {
            return _key;
        }

        public void setKey(String key) {
            _key = key;
        }
    }

    /**
     * The element is an item of an array that is itself an item of an array.
     */
    public static class ParentDimensionInfo extends ParentInfo {
        public ParentDimensionInfo(Schema arraySchema) {
            super(arraySchema);
        }
    }
}
