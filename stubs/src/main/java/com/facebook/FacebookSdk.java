// Stand-in for the Facebook SDK (com.facebook): keeps the data processing options it is given.
package com.facebook;

public final class FacebookSdk {
    private static volatile String[] dataProcessingOptions;

    private FacebookSdk() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }
}
