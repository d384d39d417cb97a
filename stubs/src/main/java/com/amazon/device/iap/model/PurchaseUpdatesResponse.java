// Stand-in for Amazon IAP 2.0: the receipts the user holds.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, UserData userData) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public UserData getUserData() {
        return userData;
    }
}
