package ru.pelraro.mrgservice.gdpr.internal.statistics;

/**
 * Sends the agreement's statistics events.
 */
public interface EventManager {
    void sendOpenAgreementEvent(String appId);

    void sendAcceptAgreementEvent(String appId, boolean accepted, String country, boolean advertising);

    void resendUnsentEvents();
}
