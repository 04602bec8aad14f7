package io.telematics.lib.data;

/**
 * Cleanup statements for sample tables linked to Journey by journeyId. The synchronised-sample
 * deletes find their rows through Journey.isSynchronised, so they must run before
 * DELETE_SYNCHRONISED_JOURNEY_SAMPLES; once those journeys are gone, their samples are reachable
 * only by the orphan deletes. For example, a MotionSample with journeyId 7 is removed by the
 * synchronised delete while Journey 7 has isSynchronised = 1, or by the orphan delete once no
 * Journey 7 exists. The orphan deletes skip rows whose journeyId is 0, so such rows survive even
 * though no Journey matches them. Each string holds a single statement ending in a semicolon.
 */
final class SQLStatement {

    /**
     * Deletes all Journey records marked as synchronised.
     */
    final static String DELETE_SYNCHRONISED_JOURNEY_SAMPLES = "delete from Journey where isSynchronised = 1;";

    /**
     * Deletes MotionSample records whose Journey no longer exists.
     */
    final static String DELETE_ORPHANED_MOTION_SAMPLES = "DELETE FROM MotionSample WHERE journeyId!=0 AND NOT EXISTS(SELECT journeyId FROM Journey WHERE Journey.journeyId = MotionSample.journeyId);";

    /**
     * Deletes MotionSample records belonging to a synchronised Journey.
     */
    final static String DELETE_SYNCHRONISED_MOTION_SAMPLES = "delete from MotionSample where EXISTS (" +
            "  select journeyId from Journey where Journey.journeyId=MotionSample.journeyId and isSynchronised = 1);";


    /**
     * Deletes LocationSample records whose Journey no longer exists.
     */
    final static String DELETE_ORPHANED_LOCATION_SAMPLES = "DELETE FROM LocationSample WHERE journeyId!=0 AND NOT EXISTS(SELECT journeyId FROM Journey WHERE Journey.journeyId = LocationSample.journeyId);";

    /**
     * Deletes LocationSample records belonging to a synchronised Journey.
     */
    final static String DELETE_SYNCHRONISED_LOCATION_SAMPLES = "delete from LocationSample where EXISTS (" +
            "  select journeyId from Journey where Journey.journeyId=LocationSample.journeyId and isSynchronised = 1);";


    /**
     * Deletes HeadingSample records whose Journey no longer exists.
     */
    final static String DELETE_ORPHANED_HEADING_SAMPLES = "DELETE FROM HeadingSample WHERE journeyId!=0 AND NOT EXISTS(SELECT journeyId FROM Journey WHERE Journey.journeyId = HeadingSample.journeyId);";

    /**
     * Deletes HeadingSample records belonging to a synchronised Journey.
     */
    final static String DELETE_SYNCHRONISED_HEADING_SAMPLES = "delete from HeadingSample where EXISTS (" +
            "  select journeyId from Journey where Journey.journeyId=HeadingSample.journeyId and isSynchronised = 1);";


    /**
     * Deletes OrientationSample records whose Journey no longer exists.
     */
    final static String DELETE_ORPHANED_ORIENTATION_SAMPLES = "DELETE FROM OrientationSample WHERE journeyId!=0 AND NOT EXISTS(SELECT journeyId FROM Journey WHERE Journey.journeyId = OrientationSample.journeyId);";

    /**
     * Deletes OrientationSample records belonging to a synchronised Journey.
     */
    final static String DELETE_SYNCHRONISED_ORIENTATION_SAMPLES = "delete from OrientationSample where EXISTS (" +
            "  select journeyId from Journey where Journey.journeyId=OrientationSample.journeyId and isSynchronised = 1);";


    /**
     * Deletes BatteryStateSample records whose Journey no longer exists.
     */
    final static String DELETE_ORPHANED_BATTERY_STATE_SAMPLES = "DELETE FROM BatteryStateSample WHERE journeyId!=0 AND NOT EXISTS(SELECT journeyId FROM Journey WHERE Journey.journeyId = BatteryStateSample.journeyId);";

    /**
     * Deletes BatteryStateSample records belonging to a synchronised Journey.
     */
    final static String DELETE_SYNCHRONISED_BATTERY_STATE_SAMPLES = "delete from BatteryStateSample where EXISTS (" +
            "  select journeyId from Journey where Journey.journeyId=BatteryStateSample.journeyId and isSynchronised = 1);";


    /**
     * Deletes BatteryLevelSample records whose Journey no longer exists.
     */
    final static String DELETE_ORPHANED_BATTERY_LEVEL_SAMPLES = "DELETE FROM BatteryLevelSample WHERE journeyId!=0 AND NOT EXISTS(SELECT journeyId FROM Journey WHERE Journey.journeyId = BatteryLevelSample.journeyId);";

    /**
     * Deletes BatteryLevelSample records belonging to a synchronised Journey.
     */
    final static String DELETE_SYNCHRONISED_BATTERY_LEVEL_SAMPLES = "delete from BatteryLevelSample where EXISTS (" +
            "  select journeyId from Journey where Journey.journeyId=BatteryLevelSample.journeyId and isSynchronised = 1);";
}
