// Stand-in for Huawei IAP: which IAP screen to open (2 is subscription management).
package com.huawei.hms.iap.entity;

public final class StartIapActivityReq {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
