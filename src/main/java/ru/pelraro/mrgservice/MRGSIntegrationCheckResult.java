package ru.pelraro.mrgservice;

/**
 * Result of {@link MRGService#checkIntegration()}.
 */
public interface MRGSIntegrationCheckResult {
    Status getStatus();

    String getCheckResult();

    enum Status {
        PASSED, FAILED, DISABLED
    }
}
