/*
 * Callback that receives either an error or a result when an operation completes.
 */
package io.telematics.lib;

public interface TelematicsCompletionHandler<T> {
    void onComplete(java.lang.Exception error, T result);
}
