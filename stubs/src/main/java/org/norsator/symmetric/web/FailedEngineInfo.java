// Stand-in for the host engine's record of an engine that failed to start.
package org.norsator.symmetric.web;

public class FailedEngineInfo {

    private final String engineName;

    private final String propertyFileName;

    private final String errorMessage;

    public FailedEngineInfo(String engineName, String propertyFileName, String errorMessage) {
        this.engineName = engineName;
        this.propertyFileName = propertyFileName;
        this.errorMessage = errorMessage;
    }

    public String getEngineName() {
        return engineName;
    }

    public String getPropertyFileName() {
        return propertyFileName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
