package org.talend.transform.runtime.common;

import java.util.List;

/**
 * Codes of the original data formats that a schema can name (its original data format property).
 */
public final class CommonDataFormats {

    /** The known formats; a format's code is its position here. */
    private static final List<String> FORMATS = List.of("DISPLAY", "BINARY", "COMP", "COMP-1", "COMP-2", "COMP-3",
            "COMP-5", "PACKED-DECIMAL");

    private CommonDataFormats() {
    }

    /**
     * The code of the named format, or null for no name or an unknown one.
     */
    public static Integer toOriginalDataFormat(String name) {
        // Matching ignores case: "comp-3" gives 5, and "DISPLAY" gives 0.
        int code = name == null ? -1 : FORMATS.indexOf(name.toUpperCase());
        return code < 0 ? null : code;
    }
}
