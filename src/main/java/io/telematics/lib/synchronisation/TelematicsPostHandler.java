/*
 * Callback that receives each completed post from TelematicsPostPackager.
 */
package io.telematics.lib.synchronisation;

import io.telematics.lib.entity.TelematicsPost;

public interface TelematicsPostHandler {

    void onTelematicsPost(TelematicsPost telematicsPost);
}
