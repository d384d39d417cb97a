// Stand-in for Huawei IAP: whether IAP can be used here.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class IsEnvReadyResult extends Result {
    private final Status status;
    private final String carrierId;

    public IsEnvReadyResult(Status status, String carrierId) {
        this.status = status;
        this.carrierId = carrierId;
    }

    public int getReturnCode() {
        return status.getStatusCode();
    }

    public Status getStatus() {
        return status;
    }

    public String getCarrierId() {
        return carrierId;
    }
}
