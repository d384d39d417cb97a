/*
 * Persists a config's serialized JSON to a file in the app's writable directory. write transforms
 * the text with MRGS.encode and a key from MRGSDefine, then Base64, and read reverses those steps
 * to rebuild an MRGSConfig. Both methods lock on the instance, so reads and writes through one
 * storage object do not overlap.
 */
package ru.pelraro.mrgservice.internal.config;

import android.util.Base64;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.MRGSDefine;
import ru.pelraro.mrgservice.utils.MRGSFileManager;

final class RemoteConfigStorage {
    private static final String FILE_NAME = "mrgs.remote_config.ini";

    public void write(@NonNull MRGSConfig config) {
        synchronized(this) {
            String data = config.getOriginalJson();
            // getBytes here and new String in read both use the platform default charset, so the
            // two sides must stay matched.
            byte[] dataBytes = data.getBytes();
            String key = MRGSDefine.show_encript_string(
                    MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            byte[] keyBytes = key.getBytes();
            byte[] encoded = MRGS.encode(dataBytes, keyBytes);
            String encodedString = Base64.encodeToString(encoded, Base64.DEFAULT);
            MRGSFileManager.writeFile(encodedString.getBytes(), MRGSFileManager.getWritableAppPath(
                    ) + FILE_NAME);
        }
    }

    public MRGSConfig read() {
        synchronized(this) {
            String filePath = MRGSFileManager.getWritableAppPath() + FILE_NAME;
            byte[] bytes = MRGSFileManager.readFile(filePath);
            // No file yet gives null, which getLatestConfig treats as no stored config.
            if (bytes == null) {
                return null;
            }
            try {
                byte[] decoded = Base64.decode(bytes, Base64.DEFAULT);
                String key = MRGSDefine.show_encript_string(
                        MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                byte[] keyBytes = key.getBytes();
                decoded = MRGS.decode(decoded, keyBytes);
                JSONObject json = new JSONObject(new String(decoded));
                return MRGSConfig.from(json);
            } catch (Exception exception) {
                MRGSLog.error("MRGSRemoveConfigStorage failed: " + exception);
                return null;
            }
        }
    }
}
