// Stand-in for AppsFlyer's invite helper (com.appsflyer.share.ShareInviteHelper): a link generator on the
// one-link id set on AppsFlyerLib.
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

public final class ShareInviteHelper {

    private ShareInviteHelper() {
    }

    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator(AppsFlyerLib.getInstance().getAppInviteOneLink());
    }
}
