// Stand-in for Huawei's open device id result.
package com.huawei.hms.support.api.opendevice;

public final class OdidResult {
    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
