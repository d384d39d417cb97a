package ru.pelraro.mrgservice.internal.integration;

import ru.pelraro.mrgservice.MRGSIntegrationCheckResult;

public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {
    private final Status status;
    private final String checkResult;

    private IntegrationCheckResult(Status status, String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    public static IntegrationCheckResult newInstance(Status status, String checkResult) {
        return new IntegrationCheckResult(status, checkResult);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getCheckResult() {
        return checkResult;
    }

    @Override
    public String toString() {
        return "IntegrationCheckResult{status=" + status + "}";
    }
}
