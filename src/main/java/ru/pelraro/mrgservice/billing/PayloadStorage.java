/*
 * Keeps, per product id, a JSON string holding the current user id and the developer payload, with
 * all entries saved together in one encrypted file on device storage. The in-memory map is loaded
 * from that file on the first read or write and reused afterwards. Each put rewrites the whole
 * file. Readers parse the stored entry to pull out either the user id or the original payload.
 */
package ru.pelraro.mrgservice.billing;

import java.nio.charset.Charset;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.MRGSDefine;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Work with device storage to save/load developer payloads
 */
final class PayloadStorage {

    /**
     * Empty until first access. Once set it is never reset, so the file is read at most once per
     * instance.
     */
    private Optional<MRGSMap> payloads = Optional.empty();

    private String getPayloadPath() {
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }

    public Optional<String> retrieveUserFromPayload(String productId) {
        Optional<String> payload = getDeveloperPayload(productId);
        if (payload.isPresent()) {
            MRGSMap map = MRGSJson.mapWithString(payload.get());
            // If the stored entry is not parseable JSON, the raw stored string is returned instead
            // of a user id.
            if (map != null) payload = Optional.ofNullable((String) map.get("userId"));
        }
        return payload;
    }

    public Optional<String> getPayload(String productId) {
        MRGSLog.function();
        Optional<String> payload = getDeveloperPayload(productId);
        if (payload.isPresent()) {
            MRGSMap map = MRGSJson.mapWithString(payload.get());
            if (map != null) {
                MRGSLog.d("MRGSBilling getOriginalDeveloperPayload: " + map.get("developerPayload"));
                return Optional.ofNullable((String)map.get("developerPayload"));
            }
        }else MRGSLog.d("MRGSBilling getOriginalDeveloperPayload no payload found for sku: " + productId);
        // Reached when nothing is stored (empty result) or when the stored entry fails to parse
        // (raw string returned as is).
        return payload;
    }

    private Optional<String> getDeveloperPayload(String productId) {
        // A missing or undecodable file becomes an empty map, so lookups simply return empty.
        if(!payloads.isPresent())payloads = Optional.of((MRGSMap)loadSkuDeveloperPayload().orElse(new MRGSMap()));
        MRGSLog.d("MRGSBilling getDeveloperPayload " + payloads.get());
        // A null product id returns empty without touching the map.
        if(productId != null){
            return Optional.ofNullable((String)payloads.get().get(productId));
        }
        return Optional.empty();
    }

    public void putPayload(String productId, String developerPayload) {
        Optional<String> currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if(productId == null){
            MRGSLog.d("MRGSBilling putDeveloperPayload sku is null");
            return;
        }
        MRGSMap map = new MRGSMap();
        // A missing user and a null payload are both stored as empty strings, so every entry has
        // both keys.
        map.setObject("userId", currentUser.orElse(""));
        map.setObject("developerPayload", developerPayload != null ? developerPayload : "");
        String payload = map.asJsonString();
        if(!payloads.isPresent())payloads = Optional.of((MRGSMap)loadSkuDeveloperPayload().orElse(new MRGSMap()));
        payloads.get().put(productId, payload);
        MRGSLog.d("MRGSBilling putDeveloperPayload: " + developerPayload + " for sku: " + productId);
        // Every put rewrites the full map, not just the changed entry.
        saveSkuDeveloperPayloads();
    }

    private void saveSkuDeveloperPayloads() {
        if(payloads != null && payloads.isPresent())
            // all sku payloads are stored together in one encrypted file
            MRGSFileManager.writeFile(MRGS.encode(payloads.get().asJsonString().getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()), getPayloadPath());
    }

    private Optional<MRGSMap> loadSkuDeveloperPayload() {

        MRGSLog.function();
        final byte[] data = MRGSFileManager.readFile(getPayloadPath());
        if (data == null) {
            return Optional.empty();
        }
        // Must use the same key bytes as the encode call in the save method, or saved data can no
        // longer be read back.
        byte[] decryptData = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());


        if (decryptData == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }
        String str = new String(decryptData, Charset.forName("utf-8"));
        // Text that is not valid JSON yields empty, which the caller treats like a missing file.
        return Optional.ofNullable(MRGSJson.mapWithString(str));
    }

}
