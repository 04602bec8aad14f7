/*
 * Holds the fixed type names that DrivingScorecard uses as map keys; look scores up with these
 * constants, since keys must match exactly, spaces included.
 */
package io.telematics.lib.entity;

/**
 * A collection of driving score type names
 */
public final class DrivingScoreType {
    public static final String Smoothness = "Smoothness";
    public static final String Speed = "Speed";
    public static final String Distraction = "Distraction";
    public static final String TimeOfDay = "Time of Day";
    public static final String Distance = "Distance";
    public static final String Progress = "Progress";
    public static final String PhoneUse = "PhoneUse";
}
