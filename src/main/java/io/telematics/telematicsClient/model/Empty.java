/*
 * Declares a class with no fields or methods, so its instances carry no data.
 */
package io.telematics.telematicsClient.model;

public class Empty {

}
