/*
 * Maps the three environment stages, 1 to 3, to the short codes and display names used elsewhere.
 * stageForCode and codeForStage convert between stages and codes, while stageForName and
 * environmentNameForStage convert between stages and names, the pair the SharedPreferences store
 * uses. Null or unrecognized input falls back to development values.
 */
package io.telematics.lib.configuration;

public final class TelematicsEnvironmentType {

    static final int DEVELOPMENT = 1;
    static final int EVALUATION = 2;
    static final int PRODUCTION = 3;

    private static final String DEVELOPMENT_CODE = "dev";
    private static final String EVALUATION_CODE = "uat";
    private static final String PRODUCTION_CODE = "prod";

    private static final String DEVELOPMENT_NAME = "Development";
    private static final String EVALUATION_NAME = "Evaluation";
    private static final String PRODUCTION_NAME = "Production";


    /**
     * Compares against the same literals as PRODUCTION_CODE and EVALUATION_CODE, so output from
     * codeForStage maps back to its stage; matching is case-sensitive, so "PROD" gives
     * DEVELOPMENT.
     */
    static int stageForCode(String code) {
        if(code == null) {
            return DEVELOPMENT;
        } else if(code.equals("prod")) {
            return PRODUCTION;
        } else if(code.equals("uat")) {
            return EVALUATION;
        } else {
            return DEVELOPMENT;
        }
    }

    static int stageForName(String name) {
        if(name == null) {
            return DEVELOPMENT;
        } else if(name.equals(PRODUCTION_NAME)) {
            return PRODUCTION;
        } else if(name.equals(EVALUATION_NAME)) {
            return EVALUATION;
        } else {
            return DEVELOPMENT;
        }
    }

    /**
     * DEVELOPMENT shares the default branch, so any stage outside 1 to 3, for example 0, yields
     * the development code.
     */
    public static String codeForStage(int stage) {
        switch(stage) {
            case PRODUCTION:
                return PRODUCTION_CODE;
            case EVALUATION:
                return EVALUATION_CODE;
            case DEVELOPMENT:
            default:
                return DEVELOPMENT_CODE;
        }
    }

    static String environmentNameForStage(int stage) {
        switch (stage) {
            case PRODUCTION:
                return PRODUCTION_NAME;
            case EVALUATION:
                return EVALUATION_NAME;
            case DEVELOPMENT:
                return DEVELOPMENT_NAME;
            default:
                // Unknown stages fall back to the development code
                return DEVELOPMENT_CODE;
        }
    }
}
