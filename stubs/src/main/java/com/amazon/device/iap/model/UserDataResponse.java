// Stand-in for Amazon IAP 2.0: the answer to a user data request (never requested by the SDK).
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
