package io.telematics.lib.configuration;

/**
 * Gson model of the verified configuration string a user receives at login. Gson fills the fields
 * by name; any key missing from the JSON leaves its field null.
 */
public class TelematicsLoginResponse {

    private String token;

    private String userId;

    private String identityPoolId;

    /**
     * Cognito identity id in the form "&lt;region&gt;:&lt;guid&gt;"; the region is read from the
     * text before the first colon.
     */
    private String identityId;

    /**
     * Stage code, "dev", "uat" or "prod".
     */
    private String stage;

    private String endpoint;

    private String accountId;

    /**
     * Declared as Object so Gson keeps the JSON object as a LinkedTreeMap, which is the form
     * TelematicsSettingReader reads.
     */
    private Object settings;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getStage() {
        return stage;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccountId() {
        return accountId;
    }

    public Object getSettings() {
        return settings;
    }
}
