// Stand-in for Huawei HMS: the base class of API results.
package com.huawei.hms.support.api.client;

public abstract class Result {
}
