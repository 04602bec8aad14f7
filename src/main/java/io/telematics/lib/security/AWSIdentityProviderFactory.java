/*
 * Lazily created shared factory that turns cloud service credentials and an Android context into a
 * Cognito developer identity provider backed by the telematics token service.
 */
package io.telematics.lib.security;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;

public final class AWSIdentityProviderFactory {

    private static AWSIdentityProviderFactory instance = null;

    public AWSIdentityProviderFactory() {
    }

    public static AWSIdentityProviderFactory getInstance() {
        if (instance == null) {
            instance = new AWSIdentityProviderFactory();
        }
        return instance;
    }

    /**
     * Each call builds a new provider, and nothing is cached between calls.
     */
    public AWSAbstractCognitoDeveloperIdentityProvider getAWSDeveloperIdentityProvider(CloudServiceCredentials credentials, Context context) {
        return new TelematicsAWSDeveloperAuthenticationProvider(credentials, context);
    }


}
