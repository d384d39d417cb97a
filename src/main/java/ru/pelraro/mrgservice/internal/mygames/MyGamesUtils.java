/*
 * Reads the saved user file from the auth directory, decodes it with a key string, unmarshals the
 * bytes into a MyGamesUser and hands back its user id.
 */
package ru.pelraro.mrgservice.internal.mygames;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.internal.MRGSDefine;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;

public class MyGamesUtils {

    private static final String MYGAMES = "mygames.user.dat";
    private static final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    /**
     * Returns null rather than throwing: a missing file, a failed decode, bad parcel data or any
     * Throwable from these steps all end in null.
     */
    public static String retrieveUserId() {
        try {
            MyGamesUser user = load();
            return user != null ? user.userId : null;
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static MyGamesUser load() {
        File dir = new File(MRGSFileManager.getAuthPath());
        File fileData = new File(dir, MYGAMES);
        byte[] v = MRGSFileManager.readFile(fileData);
        if (null == v) {
            return null;
        }
        v = MRGS.decode(v, encryptString.getBytes(), false);
        if (null == v) {
            return null;
        }

        try {
            return MRGSParcelableUtil.unmarshall(v, MyGamesUser.CREATOR);
        } catch (Exception ignore) {
            return null;
        }
    }
}
