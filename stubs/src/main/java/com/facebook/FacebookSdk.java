// Stand-in for the Facebook SDK (com.facebook): keeps the data processing options it is given.
package com.facebook;

public final class FacebookSdk {
    private static volatile String[] dataProcessingOptions;
    private static volatile int dataProcessingCountry;
    private static volatile int dataProcessingState;

    private FacebookSdk() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }

    public static int getDataProcessingCountry() {
        return dataProcessingCountry;
    }

    public static int getDataProcessingState() {
        return dataProcessingState;
    }
}
