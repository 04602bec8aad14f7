package io.telematics.lib.configuration;

/**
 * Holds a setting value together with whether it is applicable.
 */
class SettingValueBoundary<T> {

    /**
     * Set only in the constructor. getValue returns the value, even null, whatever isApplicable
     * says.
     */
    private boolean isApplicable;
    private T value;

    SettingValueBoundary(boolean isApplicable, T value) {
        this.isApplicable = isApplicable;
        this.value = value;
    }

    public boolean isApplicable() {
        return isApplicable;
    }

    public T getValue() {
        return value;
    }
}
