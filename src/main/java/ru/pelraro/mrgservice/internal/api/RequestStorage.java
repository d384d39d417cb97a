package ru.pelraro.mrgservice.internal.api;

import org.json.JSONArray;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSFileManager;

/**
 * Keeps the requests not yet sent in a file between starts.
 */
public final class RequestStorage {
    private static final String FILE_NAME = "mrgs.requests.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public synchronized List<HttpRequest> read() {
        List<HttpRequest> result = new ArrayList<>();
        byte[] data = MRGSFileManager.readFile(path());
        if (data == null) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(new String(data, UTF8));
            for (int i = 0; i < array.length(); i++) {
                result.add(ApiUtils.fromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            MRGSLog.error("RequestStorage couldn't read requests: " + e);
        }
        return result;
    }

    public synchronized void write(List<HttpRequest> requests) {
        JSONArray array = new JSONArray();
        try {
            for (HttpRequest request : requests) {
                if (request.persistent()) {
                    array.put(ApiUtils.toJson(request));
                }
            }
        } catch (Exception e) {
            MRGSLog.error("RequestStorage couldn't write requests: " + e);
            return;
        }
        MRGSFileManager.writeFile(array.toString().getBytes(UTF8), path());
    }

    private static String path() {
        return MRGSFileManager.getWritableAppPath() + FILE_NAME;
    }
}
