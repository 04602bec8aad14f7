/*
 * Turns settings received as JSON, or as an already parsed Gson map, into typed values and writes
 * them onto a TelematicsConfiguration by reflection. getFromJSON parses the text and unwraps an
 * optional top-level "settings" object. getFromObject then walks every entry of
 * TelematicsSettings.AVAILABLE_USER_SETTINGS, converting a present key with getSettingValue and
 * using the default for an absent one. updateConfigurationWithSettings copies each setting that
 * names a configuration property into that field. Parsed values are stored into the shared setting
 * instances, so one read changes the current values every other holder sees.
 */
package io.telematics.lib.configuration;

import com.amazonaws.services.cognitosync.model.InvalidConfigurationException;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import io.telematics.lib.diagnostics.TelematicsLogger;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

final class TelematicsSettingReader {
    /**
     * The settings object must be a Gson LinkedTreeMap or null, because getFromObject casts it;
     * null leaves every mapped field at its default.
     */
    static void updateConfigurationWithSettingsFromObject(TelematicsConfiguration configuration, Object settings) throws Exception {
        Map<String, TelematicsSetting> settingsMap = getFromObject(settings);
        updateConfigurationWithSettings(configuration, settingsMap);
    }

    static void updateConfigurationWithSettingsFromJSON(TelematicsConfiguration configuration, String json, TelematicsLogger logger) throws Exception {
        try {
            logger.logDebug("TelematicsSettingsSynchronisationJob", "Updating given configuration with settings. ");
            Map<String, TelematicsSetting> settingsMap = getFromJSON(json);
            updateConfigurationWithSettings(configuration, settingsMap);
        } catch (Exception exception) {
            logger.logError("TelematicsSettingsSynchronisationJob", "Got exception: " + exception.getMessage());
            throw exception;
        }
    }

    private static void updateConfigurationWithSettings(TelematicsConfiguration configuration, Map<String, TelematicsSetting> settingsMap) throws Exception {
        for (String settingName : TelematicsSettings.AVAILABLE_USER_SETTINGS.keySet()) {
            TelematicsSetting telematicsSetting;
            boolean useDefaultValue = false;
            // An empty map, as produced from null input, sends every setting down the default
            // branch. Otherwise getFromObject has filled every key, so the current value is used.
            if (settingsMap.keySet().contains(settingName)) {
                telematicsSetting = settingsMap.get(settingName);
            } else {
                telematicsSetting = TelematicsSettings.AVAILABLE_USER_SETTINGS.get(settingName);
                useDefaultValue = true;
            }
            String configurationPropertyName = telematicsSetting.getConfigurationPropertyName();
            // Settings registered with an empty property name are parsed but never written to the
            // configuration.
            if (configurationPropertyName != null && !configurationPropertyName.isEmpty()) {
                // getDeclaredField looks only at fields declared by the configuration's own class
                // and throws NoSuchFieldException otherwise. Field.set throws
                // IllegalArgumentException when the value's type does not fit the field.
                Field configurationPropertyField = configuration.getClass().getDeclaredField(configurationPropertyName);
                configurationPropertyField.setAccessible(true);
                if (useDefaultValue) {
                    configurationPropertyField.set(configuration, telematicsSetting.getDefaultValue());
                } else {
                    configurationPropertyField.set(configuration, telematicsSetting.getCurrentValue());
                }
            }
        }
    }

    static Map<String, TelematicsSetting> getFromJSON(String json) throws Exception {
        Gson gson = new Gson();
        // With Object as the target, Gson returns a LinkedTreeMap for a JSON object and null for
        // null input, while a JSON array fails the cast in getFromObject. For example,
        // {"settings":{"max_recording_time":3600}} unwraps to the inner map holding 3600.0, which
        // becomes the integer 3600.
        Object settings = gson.fromJson(json, Object.class);
        if (settings instanceof LinkedTreeMap
                && ((LinkedTreeMap) settings).get("settings") != null) {
            settings =
                    ((LinkedTreeMap) settings).get("settings");
        }
        return getFromObject(settings);
    }

    private static Map<String, TelematicsSetting> getFromObject(Object object) throws Exception {
        if (object == null) {
            return new HashMap<>();
        }
        Map<String, TelematicsSetting> settingValueMap = new HashMap<>();
        LinkedTreeMap objectValueMap = (LinkedTreeMap) object;
        for (String settingName : TelematicsSettings.AVAILABLE_USER_SETTINGS.keySet()) {
            TelematicsSetting telematicsSetting = TelematicsSettings.AVAILABLE_USER_SETTINGS.get(settingName);
            if (objectValueMap.containsKey(settingName)) {
                try {
                    Class settingClass = telematicsSetting.getType();
                    telematicsSetting.setCurrentValue(
                            getSettingValue(settingName, objectValueMap, settingClass));
                    settingValueMap.put(settingName, telematicsSetting);
                } catch (Exception ex) {
                    throw new InvalidConfigurationException(String.format("Could not read setting %s due to error %s",
                            settingName, ex.getMessage()));
                }
            } else {
                // An absent key resets the shared setting to its default, so a value from an
                // earlier read does not linger.
                telematicsSetting.setCurrentValue(telematicsSetting.getDefaultValue());
                settingValueMap.put(settingName, telematicsSetting);
            }
        }
        return settingValueMap;
    }


    private static <T> Object getSettingValue(String settingName, LinkedTreeMap objectValueMap,
                                              Class<T> settingClass) throws Exception {
        // A JSON null returns null whatever the type, leaving the setting's current value null.
        Object value = objectValueMap.get(settingName);
        if (value == null) {
            return null;
        }
        // isAssignableFrom is true when settingClass is the boxed type or one of its supertypes,
        // so branch order matters: a setting typed Object would take this Boolean branch.
        // parseBoolean yields true only for "true" in any letter case, so 1.0 or "yes" gives
        // false.
        if (settingClass.isAssignableFrom(Boolean.class)) {
            return Boolean.parseBoolean("" + value);
        } else if (settingClass.isAssignableFrom(Byte.class)) {
            // Gson reads every JSON number as Double when the target is Object, so 3600 arrives as
            // 3600.0 and 10000000 as 1.0E7. BigDecimal reads either form, and the exact conversion
            // throws ArithmeticException for a fraction such as 1.5 or a value out of range.
            return new BigDecimal("" + value).byteValueExact();
        } else if (settingClass.isAssignableFrom(Short.class)) {
            return new BigDecimal("" + value).shortValueExact();
        } else if (settingClass.isAssignableFrom(Integer.class)) {
            return new BigDecimal("" + value).intValueExact();
        } else if (settingClass.isAssignableFrom(Long.class)) {
            return new BigDecimal("" + value).longValueExact();
        } else if (settingClass.isAssignableFrom(Float.class)) {
            // Gson's Double 0.25 prints as "0.25", which parses to 0.25f.
            return Float.parseFloat(value.toString());
        } else if (settingClass.isAssignableFrom(Double.class)) {
            return Double.parseDouble(value.toString());
        } else {
            // Any other type, String included, gets the value's text, so a number sent for a
            // String setting arrives as text such as "3600.0".
            return value.toString();
        }
    }
}
