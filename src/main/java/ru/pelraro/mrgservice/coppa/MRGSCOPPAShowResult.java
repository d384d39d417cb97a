package ru.pelraro.mrgservice.coppa;

/**
 * Why the COPPA flow ended.
 */
public interface MRGSCOPPAShowResult {
    int getCode();

    String getDescription();

    Reason getResultReason();

    // Sent by ordinal: keep the order.
    enum Reason {
        UNKNOWN(0, "Unknown"),
        USER_OVERAGED(1, "The user is overaged"),
        NO_AGREEMENT_UPDATES(2, "A parent accepted the agreement and it has no updates"),
        AGREEMENT_ACCEPTED(3, "The agreement is accepted"),
        OUTSIDE_SCOPE_COPPA(4, "The user is outside the scope of COPPA");

        public final int code;
        public final String description;

        Reason(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }
}
