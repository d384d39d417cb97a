package ru.pelraro.mrgservice.internal;

/**
 * Keys of the files and data that MRGService encodes.
 */
public final class MRGSDefine {
    public static final String ENCRIPT_BUFFER = "MRGSSendingBuffer";
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "MRGSApplications";
    public static final String PASTEBOARD_ENCRYPT_USERS = "MRGSUsers";
    public static final String SERVER_ENCRYPT = "MRGSServer";

    private MRGSDefine() {
    }

    public static String show_encript_string(String key) {
        return key;
    }
}
