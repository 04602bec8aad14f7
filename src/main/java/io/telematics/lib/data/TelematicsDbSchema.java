/*
 * Defines, as string constants, the table and column names of the telematics database. Each nested
 * class stands for one table: NAME gives the table name, and a nested Columns class gives its
 * column names. The location, heading, motion, battery level, battery state and orientation sample
 * tables each have a pointInTime column and a journeyId column, which has the same name as the
 * Journey table's journeyId column. Only the TelematicsPost table has public column constants.
 * Every other table class is package-private, so it can only be reached from
 * io.telematics.lib.data.
 */
package io.telematics.lib.data;

/**
 * Declares no fields or methods of its own and serves only as a namespace; the whole schema lives
 * in the nested static classes.
 */
public class TelematicsDbSchema {

    static final class JourneyTable {
        static final String NAME = "Journey";

        static final class Columns {
            static final String JOURNEY_ID = "journeyId";
            static final String USER_ID = "userId";
            static final String START_DATE = "startDate";
            static final String END_DATE = "endDate";
            static final String TRIGGER_TYPE_ID = "triggerTypeId";
            static final String START_SUBURB = "startSuburb";
            static final String END_SUBURB = "endSuburb";
            /**
             * Only Journey, LocationSample and Event carry an isSynchronised column, so the other
             * sample tables here have no per-row synchronised flag.
             */
            static final String IS_SYNCHRONISED = "isSynchronised";
            static final String PHONE_MODEL= "phoneModel";
            static final String PHONE_OS= "phoneOS";
            static final String IS_GPS_ENABLED = "isGPSEnabled";
            static final String PHONE_ID= "phoneId";
            static final String TELEMATICS_VERSION= "telematicsVersion";
            static final String MONITORING_START_REASON = "monitoringStartReason";
        }
    }


    static final class LocationSampleTable {
        static final String NAME = "LocationSample";

        static final class Columns {
            static final String LOCATION_SAMPLE_ID = "locationSampleId";
            /**
             * Every sample table below repeats this column name, matching
             * JourneyTable.Columns.JOURNEY_ID, so a row in any of them can name the journey it
             * belongs to by the same column name.
             */
            static final String JOURNEY_ID = "journeyId";
            static final String POINT_IN_TIME = "pointInTime";
            static final String LATITUDE = "latitude";
            static final String LONGITUDE = "longitude";
            static final String COURSE = "course";
            static final String SPEED = "speed";
            static final String SAMPLE_TIME = "sampleTime";
            static final String HORIZONTAL_ACCURACY = "horizontalAccuracy";
            static final String ALTITUDE = "altitude";
            static final String IS_SYNCHRONISED = "isSynchronised";

        }
    }

    static final class HeadingSampleTable {
        static final String NAME = "HeadingSample";

        static final class Columns {
            static final String HEADING_SAMPLE_ID = "headingSampleId";
            static final String JOURNEY_ID = "journeyId";
            static final String POINT_IN_TIME = "pointInTime";
            static final String TRUE_HEADING = "batteryState";

        }
    }

    static final class MotionSampleTable {
        static final String NAME = "MotionSample";

        /**
         * Motion values are kept as separate scalar columns in groups: attitude as roll, pitch and
         * yaw, then x, y and z triples for gravity, rotation rate, user acceleration and magnetic
         * field, then a rotation matrix and a quaternion.
         */
        static final class Columns {
            static final String MOTION_SAMPLE_ID = "motionSampleId";
            static final String JOURNEY_ID = "journeyId";
            static final String POINT_IN_TIME = "pointInTime";

            static final String ATTITUDE_ROLL = "attitudeRoll";
            static final String ATTITUDE_PITCH = "attitudePitch";
            static final String ATTITUDE_YAW = "attitudeYaw";

            static final String GRAVITY_X = "gravityX";
            static final String GRAVITY_Y = "gravityY";
            static final String GRAVITY_Z = "gravityZ";

            static final String ROTATION_RATE_X = "rotationRateX";
            static final String ROTATION_RATE_Y = "rotationRateY";
            static final String ROTATION_RATE_Z = "rotationRateZ";

            static final String USER_ACCELERATION_X = "userAccelerationX";
            static final String USER_ACCELERATION_Y = "userAccelerationY";
            static final String USER_ACCELERATION_Z = "userAccelerationZ";

            /**
             * These string values are spelled magentic, unlike the constant names, and any SQL
             * built from these constants contains the value rather than the constant name; the
             * quaternion columns below and the battery state id column are alike in this.
             */
            static final String MAGNETIC_FIELD_X = "magenticFieldX";
            static final String MAGNETIC_FIELD_Y = "magenticFieldY";
            static final String MAGNETIC_FIELD_Z = "magenticFieldZ";
            /**
             * One accuracy column covers all three magnetic field axes, not one per axis.
             */
            static final String MAGNETIC_FIELD_ACCURACY = "magenticFieldAccuracy";

            /**
             * Nine columns hold a 3x3 rotation matrix named by row then column, so M23 is row 2,
             * column 3, and M31 is row 3, column 1.
             */
            static final String ROTATION_MATRIX_M11 = "rotationMatrixM11";
            static final String ROTATION_MATRIX_M12 = "rotationMatrixM12";
            static final String ROTATION_MATRIX_M13 = "rotationMatrixM13";
            static final String ROTATION_MATRIX_M21 = "rotationMatrixM21";
            static final String ROTATION_MATRIX_M22 = "rotationMatrixM22";
            static final String ROTATION_MATRIX_M23 = "rotationMatrixM23";
            static final String ROTATION_MATRIX_M31 = "rotationMatrixM31";
            static final String ROTATION_MATRIX_M32 = "rotationMatrixM32";
            static final String ROTATION_MATRIX_M33 = "rotationMatrixM33";

            /**
             * The quaternion takes four columns, x, y and z plus the scalar w.
             */
            static final String QUATERNION_X = "qauternionX";
            static final String QUATERNION_Y = "qauternionY";
            static final String QUATERNION_Z = "qauternionZ";
            static final String QUATERNION_W = "qauternionW";
        }

    }

    static final class BatteryLevelSampleTable {
        static final String NAME = "BatteryLevelSample";

        static final class Columns {
            static final String BATTERY_LEVEL_SAMPLE_ID = "batteryLevelSampleId";
            static final String JOURNEY_ID = "journeyId";
            static final String POINT_IN_TIME = "pointInTime";
            static final String BATTERY_LEVEL = "batteryLevel";
        }
    }

    static final class BatteryStateSampleTable {
        static final String NAME = "BatteryStateSample";

        static final class Columns {
            static final String BATTERY_STATE_SAMPLE_ID = "batterySateSampleId";
            static final String JOURNEY_ID = "journeyId";
            static final String POINT_IN_TIME = "pointInTime";
            static final String BATTERY_STATE = "batteryState";
        }
    }

    static final class OrientationSampleTable {
        static final String NAME = "OrientationSample";

        /**
         * Columns is declared public, but its constants and the enclosing table class are
         * package-private, so they still can't be used outside io.telematics.lib.data.
         */
        public static final class Columns {
            static final String ORIENTATION_SAMPLE_ID = "orientationSampleId";
            static final String JOURNEY_ID = "journeyId";
            static final String POINT_IN_TIME = "pointInTime";
            static final String ORIENTATION = "orientation";
        }
    }


    static final class EventTable {
        static final String NAME = "Event";

        public static final class Columns {
            /**
             * Unlike the sample tables, Event has no journeyId column, so no column in this schema
             * ties an event to a journey.
             */
            static final String IS_SYNCHRONISED = "isSynchronised";
            static final String EVENT_ID = "eventId";
            static final String POINT_IN_TIME = "pointInTime";
            static final String EVENT_CODE = "eventCode";
            static final String EVENT_NOTES = "notes";
        }
    }


    /*
    /// Table to store a Web Service post which is to be synchronised to the Web Service via a monitored backlog
     */
    public static final class TelematicsPostTable {
        /**
         * NAME is package-private while the column constants below are public, so code outside
         * this package can name the columns but can't read the table name from here.
         */
        static final String NAME = "TelematicsPost";

        public static final class Columns {
            public static final String ID = "id";
            public static final String CREATION_DATE = "creationDate";
            public static final String POST = "post";

        }

    }

}
