package io.telematics.lib.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.TelematicsPostHeading;

/**
 * Describes the host app and the device. None of the methods throw: a value that can not be read
 * becomes "UNKNOWN".
 */
public final class AppUtil {

    private static final String TAG = "AppUtil";
    private static final String TELEMATICS_VERSION = "5.5.0";
    private static final String UNKNOWN = "UNKNOWN";

    private AppUtil() { /* only static members */ }

    /**
     * Built afresh on every call, so a device id set after registration is picked up by the next
     * post. The phone id is the device id of the stored telematics configuration.
     */
    public static TelematicsPostHeading getCurrentPostHeading(Context context) {
        return new TelematicsPostHeading.Builder()
                .setAppId(getAppId(context))
                .setAppBuild(getAppBuild(context))
                .setPhoneId(getPhoneId(context))
                .setPhoneModel(Build.MANUFACTURER + " " + Build.MODEL)
                .setPhoneOS("Android " + Build.VERSION.RELEASE)
                .setTelematicsVersion(TELEMATICS_VERSION)
                .build();
    }

    /**
     * The package name of the host app.
     */
    public static String getAppId(Context context) {
        try {
            String packageName = context.getPackageName();
            return packageName == null || packageName.isEmpty() ? UNKNOWN : packageName;
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * The version code of the host app, as text.
     */
    public static String getAppBuild(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(PackageInfoCompat.getLongVersionCode(packageInfo));
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private static String getPhoneId(Context context) {
        try {
            TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
            TelematicsConfiguration configuration = TelematicsConfigurationManagerFactory.getInstance()
                    .createConfigurationManager(logger, context)
                    .getConfiguration();
            // Without a configuration (not yet registered) the builder turns null into "UNKNOWN".
            return configuration == null ? null : configuration.getDeviceId();
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
}
