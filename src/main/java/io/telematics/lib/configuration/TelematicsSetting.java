/*
 * Holds one named, typed configuration value with its default, optional upper and lower
 * boundaries, and the name of the configuration field it maps onto. Instances come only from the
 * nested builder. The builder starts the current value at the default and both boundaries as
 * unset, then copies its state into a new setting on build. After construction only the current
 * value can change, through a package-private setter, so code in this package can overwrite it in
 * place when settings are read.
 */
package io.telematics.lib.configuration;

public final class TelematicsSetting<T> {
    private Class<T> type;
    private String name;
    private boolean isRequired;
    private T currentValue;
    private T defaultValue;
    private SettingValueBoundary<T> upperBoundValue;
    private SettingValueBoundary<T> lowerBoundValue;
    private String configurationPropertyName;
    /**
     * Private, so the builder's build method is the only way to create a setting.
     */
    private TelematicsSetting(String name, boolean isRequired, T currentValue, SettingValueBoundary<T> upperBoundValue,
                              SettingValueBoundary<T> lowerBoundValue, Class<T> type, T defaultValue, String configurationPropertyName) {
        this.type = type;
        this.name = name;
        this.isRequired = isRequired;
        this.currentValue = currentValue;
        this.defaultValue = defaultValue;
        this.upperBoundValue = upperBoundValue;
        this.lowerBoundValue = lowerBoundValue;
        this.configurationPropertyName = configurationPropertyName;
    }

    public Class<T> getType() {
        return type;
    }

    public SettingValueBoundary<T> getLowerBoundValue() {
        return lowerBoundValue;
    }

    public SettingValueBoundary<T> getUpperBoundValue() {
        return upperBoundValue;
    }


    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Package-private so only this package can replace the value; every holder of the same
     * instance sees the change.
     */
    void setCurrentValue(T currentValue) {
        this.currentValue = currentValue;
    }

    public T getCurrentValue() {
        return currentValue;
    }

    public String getConfigurationPropertyName() {
        return configurationPropertyName;
    }

    /**
     * The constructor takes the fixed fields. Boundaries and the current value are optional and
     * set through chained calls that return this builder.
     */
    final static class TelematicsSettingBuilder<T> {

        private String name;
        private Class<T> type;
        private boolean isRequired;
        private T defaultValue;
        private T currentValue;
        private String configurationPropertyName;
        private SettingValueBoundary<T> upperBoundValue;
        private SettingValueBoundary<T> lowerBoundValue;
        TelematicsSettingBuilder(String name, boolean isRequired, Class<T> type, T defaultValue,
                                 String configurationPropertyName) {
            this.name = name;
            this.type = type;
            this.isRequired = isRequired;
            this.defaultValue = defaultValue;
            // The current value starts equal to the default, so a setting built without
            // setCurrentValue reports its default as its current value.
            this.currentValue = defaultValue;
            this.configurationPropertyName = configurationPropertyName;
            // Both boundaries start as a boundary with a false flag and a null value, the
            // unbounded form. The getters therefore return null only if a caller later passes null
            // to a setter.
            upperBoundValue = new SettingValueBoundary<T>(false, null);
           lowerBoundValue = new SettingValueBoundary<T>(false, null);
        }

        TelematicsSettingBuilder<T> setLowerBoundValue(SettingValueBoundary<T> lowerBoundValue) {
            this.lowerBoundValue = lowerBoundValue;
            return this;
        }

        public SettingValueBoundary<T> getLowerBoundValue() {
            return lowerBoundValue;
        }

        TelematicsSettingBuilder<T> setUpperBoundValue(SettingValueBoundary<T> upperBoundValue) {
            this.upperBoundValue = upperBoundValue;
            return this;
        }

        public SettingValueBoundary<T> getUpperBoundValue() {
            return upperBoundValue;
        }

        public T getDefaultValue() {
            return defaultValue;
        }

        TelematicsSettingBuilder<T> setCurrentValue(T currentValue) {
            this.currentValue = currentValue;
            return this;
        }

        public T getCurrentValue() {
            return currentValue;
        }

        public String getConfigurationPropertyName() {
            return configurationPropertyName;
        }

        /**
         * Each call makes a new setting from the builder's present state; the boundary objects are
         * passed by reference into it.
         */
        public TelematicsSetting<T> build() {
            return new TelematicsSetting<T>(name, isRequired, currentValue, upperBoundValue, lowerBoundValue,
                    type, defaultValue, configurationPropertyName);
        }
    }
}
