// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the class whose presence tells that AdMob is in the app.
package com.google.android.gms.ads;

public final class AdRequest {
}
