/*
 * A list of JourneyMetadataItem with no added members, giving that list type its own class name.
 */
package io.telematics.telematicsClient.model;

import java.util.ArrayList;

public class JourneyMetadata extends ArrayList<JourneyMetadataItem> {
	
}
