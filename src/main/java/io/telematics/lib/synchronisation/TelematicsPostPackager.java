/*
 * Accumulates samples into one post at a time under a fixed heading. On each add, it hands the
 * post to the handler once the post is at least one minute old. flush returns whatever is pending,
 * and clears it, without calling the handler.
 */
package io.telematics.lib.synchronisation;

import io.telematics.lib.entity.Sample;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.entity.TelematicsPostHeading;

public class TelematicsPostPackager {
    private TelematicsPostHeading postHeading;
    private TelematicsPostHandler postHandler;
    private TelematicsPost currentPost;

    public TelematicsPostPackager(
            TelematicsPostHandler postHandler,
            String appId,
            String appBuild,
            String phoneId,
            String phoneModel,
            String phoneOS,
            String telematicsVersion
    ) {
        // Builds the heading from the individual fields and then delegates to the heading
        // constructor.
        this(
                postHandler,
                new TelematicsPostHeading.Builder()
                        .setAppBuild(appBuild)
                        .setAppId(appId)
                        .setPhoneId(phoneId)
                        .setPhoneModel(phoneModel)
                        .setPhoneOS(phoneOS)
                        .setTelematicsVersion(telematicsVersion)
                        .build());
    }

    public TelematicsPostPackager(TelematicsPostHandler postHandler, TelematicsPostHeading postHeading) {
        this.postHandler = postHandler;
        this.postHeading = postHeading;
    }

    public void add(Sample sample) {
        if (this.currentPost == null) {
            createPost();
        }
        currentPost.addSample(sample);
        long ageInMinutes = this.currentPost.getAgeInMinutes();
        // With a null handler nothing is handed off, and the post keeps growing until flush is
        // called.
        if ((this.postHandler != null) && (ageInMinutes >= 1)) {
            // The field is cleared before the handler runs. If the handler re-enters add, it
            // starts a fresh post instead of appending to the one being handed off.
            TelematicsPost cachePost = this.currentPost;
            this.currentPost = null;
            this.postHandler.onTelematicsPost(cachePost);
        }
    }

    private void createPost() {
        this.currentPost = TelematicsPost.forAccumulationOfSamples(this.postHeading);
    }

    /**
     * Returns null when no samples have been added since the last hand-off or flush.
     */
    public TelematicsPost flush() {
        TelematicsPost post = this.currentPost;
        this.currentPost = null;
        return post;
    }
}
