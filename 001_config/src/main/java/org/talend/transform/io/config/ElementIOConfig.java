package org.talend.transform.io.config;

/**
 * The reading or writing settings of one element: its representation's config.
 */
public class ElementIOConfig {

    private final CharRepConfigBase<?> _repConfig;

    public ElementIOConfig(CharRepConfigBase<?> repConfig) {
        // The config is not copied, so later setter calls on it are seen through this object.
        _repConfig = repConfig;
    }

    /**
     * The rep config, typed as the caller expects it; a wrong type fails where it is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends CharRepConfigBase<?>> T getRepConfig() {
        return (T) _repConfig;
    }
}
