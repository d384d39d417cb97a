/*
 * Keeps Google transactions in an in-memory list backed by an encoded JSON file, so the code can
 * tell whether a transaction was already seen for a user. write appends to the list and rewrites
 * the whole file. isExist loads the file the first time the list is empty, then matches on both
 * transaction id and user id. It counts a match only while it is younger than the cache limit.
 */
package ru.pelraro.mrgservice.billing.internal.google;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Storage;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class TransactionStorage implements Storage<List<GoogleTransaction>> {

    private static final String TAG = TransactionStorage.class.getSimpleName();
    // Максимальное время кеширования покупок
    private static final long CACHE_TIME_MAX = TimeUnit.DAYS.toSeconds(10);

    private static final int[] ENCRYPT_KEY = {
            0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Replaced wholesale by loadData. Otherwise it only grows through write.
     */
    private List<GoogleTransaction> transactions = new ArrayList<>();

    private String getStorageFile() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }
    
    public void loadData() {
        transactions = read();
    }

    /**
     * Returns a fresh empty list when the file is missing, cannot be decoded, or is not a JSON
     * array. A single malformed element also drops the whole result.
     */
    @Override
    public List<GoogleTransaction> read() {
        MRGSLog.function();
        byte[] fileData = MRGSFileManager.readFile(getStorageFile());
        if (fileData == null) {
            return new ArrayList<>();
        }
        byte[] decodeData = MRGS.decode(fileData, buildKey().getBytes());
        if (decodeData == null) {
            MRGSLog.error(TAG + " cannot decode transactions");
            return new ArrayList<>();
        }

        List<GoogleTransaction> result = new ArrayList<>();
        String data = new String(decodeData, Charset.forName("utf-8"));
        try {
            JSONArray jsonArray = new JSONArray(data);
            for(int i = 0; i < jsonArray.length(); i++) {
                result.add(GoogleTransaction.fromJson(jsonArray.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            MRGSLog.error(TAG + " cannot create JSONArray, cause: " + e);
            return new ArrayList<>();
        }
    }

    /**
     * Transactions with an empty id are ignored. Each accepted one causes the full list to be
     * re-encoded and written.
     */
    public synchronized void write(GoogleTransaction transaction) {
        MRGSLog.function();
        if(!MRGSStringUtils.isNotEmpty(transaction.getTransactionId())) {
            return;
        }
        transactions.add(transaction);
        save(transactions);
    }

    @Override
    public void save(List<GoogleTransaction> transactions) {
        MRGSLog.function();
        // An empty list writes nothing, so the file keeps whatever it held before.
        if(transactions.isEmpty()) {
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for(GoogleTransaction t : transactions) {
            jsonArray.put(t.toJson());
        }
        String data = jsonArray.toString();
        MRGSFileManager.writeFile(
                MRGS.encode(data.getBytes(Charset.forName("utf-8")), buildKey().getBytes()), getStorageFile());
    }

    public synchronized boolean isExist(String transactionId, String userId) {
        if (MRGSStringUtils.isEmpty(transactionId) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }
        // The file is read lazily, only while the in-memory list is empty.
        if(transactions.isEmpty()) {
            loadData();
        }

        GoogleTransaction result = null;
        for(GoogleTransaction t : transactions) {
            if(t.getTransactionId().equals(transactionId) && t.getUserId().equals(userId)) {
                result = t;
                break;
            }
        }

        // Example: a transaction stamped 1000 checked at 864999 gives 863999 < 864000, so it
        // counts. At 865000 the difference equals the limit and it is treated as absent.
        return (result != null) && isNotExpired(result);
    }

    private boolean isNotExpired(GoogleTransaction transaction) {
        long currTime = MRGS.timeUnix();
        return (currTime - transaction.getTransactionTime()) < CACHE_TIME_MAX;
    }

    /**
     * Each key character is the array element XORed with its index plus 39. For example, element 2
     * is XORed with 41.
     */
    private String buildKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ENCRYPT_KEY.length; i++) {
            sb.append((char) (ENCRYPT_KEY[i] ^ (i + 39)));
        }
        return sb.toString();
    }
}
