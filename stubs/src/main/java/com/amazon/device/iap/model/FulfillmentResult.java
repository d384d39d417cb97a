// Stand-in for Amazon IAP 2.0: whether the app handed the purchase to the user.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
