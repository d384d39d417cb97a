/*
 * Immutable result that exposes a Reason's code and description directly. A null reason makes
 * getCode and getDescription throw NullPointerException, while getResultReason returns null.
 */
package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;

public class COPPAShowResult implements MRGSCOPPAShowResult {

    private final MRGSCOPPAShowResult.Reason reason;

    public COPPAShowResult(Reason reason) {
        this.reason = reason;
    }

    @Override
    public int getCode() {
        return reason.code;
    }

    @Override
    public String getDescription() {
        return reason.description;
    }

    @Override
    public Reason getResultReason() {
        return reason;
    }
}
