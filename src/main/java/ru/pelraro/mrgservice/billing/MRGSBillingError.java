/*
 * Builds billing errors tagged with a domain string and an integer code. The private constructor
 * leaves the static factories as the only way to create one. Each factory fixes the domain and
 * passes code and message through, and unknownUser is a preset for a purchase attempted with no
 * known user.
 */
package ru.pelraro.mrgservice.billing;

import ru.pelraro.mrgservice.MRGSError;

public final class MRGSBillingError extends MRGSError {

    public static final String GOOGLE_DOMAIN          = "com.google";
    public static final String HUAWEI_DOMAIN          = "com.huawei";
    public static final String SAMSUNG_DOMAIN         = "com.samsung";
    public static final String MY_GAMES_DOMAIN        = "my.games";
    public static final String FACEBOOK_CLOUD_DOMAIN  = "com.facebook.cloud";
    public static final String AMAZON_DOMAIN          = "com.amazon";

    /**
     * Codes for errors in the MRGS domain. MRGSBillingModule reports a server rejection with 5 and
     * an unreachable validation server with 6.
     */
    public static final int UnknownError                        = 0;
    public static final int InnerError                          = 1;
    public static final int PurchasesAreUnavailableForUser      = 2;
    public static final int InvalidProductIdentifier            = 3;
    public static final int DiscountSignatureRequestFailed      = 4;
    public static final int ValidationFailed_PurchaseIsInvalid  = 5;
    public static final int ValidationIsPending_ServerUnreachable = 6;

    private MRGSBillingError(final String domain, final int code, final String message) {
        super(domain, code, message);
    }

    public static MRGSError GoogleBillingError(final int code, final String message) {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, message);
    }

    /**
     * Uses MRGS_DOMAIN, which comes from the MRGSError superclass rather than from the constants
     * above.
     */
    public static MRGSError MRGSBillingError(final int code, final String message) {
        return new MRGSBillingError(MRGS_DOMAIN, code, message);
    }

    public static MRGSError SamsungError(final int code, final String message) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, message);
    }

    public static MRGSError HuaweiError(final int code, final String message) {
        return new MRGSBillingError(HUAWEI_DOMAIN, code, message);
    }

    public static MRGSError facebookError(final int code, final String message) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, message);
    }

    public static MRGSError MyGamesBillingError(final int code, final String message) {
        return new MRGSBillingError(MY_GAMES_DOMAIN, code, message);
    }

    /**
     * Produces an error in the MRGS domain with code PurchasesAreUnavailableForUser (2) and a
     * fixed message pointing to the integration docs.
     */
    public static MRGSError unknownUser() {
        return MRGSBillingError(PurchasesAreUnavailableForUser,
                "[MRGS] BuyItem: current user is unknown! Payment is not available! See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user");
    }
}
