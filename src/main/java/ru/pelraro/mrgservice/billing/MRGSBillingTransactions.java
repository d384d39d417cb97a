/*
 * Keeps a record of transaction ids already sent, each paired with a user id, both in memory and
 * in an encoded file under the pasteboard path. The constructor loads the file once.
 * saveTransaction appends a pair and rewrites the whole file, and isTransactionSent looks a pair
 * up, reloading from the file when the in-memory list is empty. Both take transactionsLock, so
 * appends and lookups do not interleave.
 */
package ru.pelraro.mrgservice.billing;

import java.nio.charset.Charset;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSDefine;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

class MRGSBillingTransactions {

    private final Object transactionsLock = new Object();
    private       MRGSList sentTransactions;

    public MRGSBillingTransactions() {
        // A missing, undecodable or unparsable file leads to an empty list.
        Optional<MRGSList> transactions = loadTransactionsList();
        this.sentTransactions = transactions.isPresent() ? transactions.get() : new MRGSList();
    }

    /**
     * Load sent transactions from file "transactions.dat"
     */
    public Optional<MRGSList> loadTransactionsList() {
        MRGSLog.function();

        // When no file exists yet, the method returns empty rather than an error.
        final byte[] rawData = MRGSFileManager.readFile(getTransactionsdPath());

        if (rawData == null) {
            return Optional.empty();
        }

        byte[] dtcd = MRGS.decode(rawData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

        if (dtcd == null) {
            MRGSLog.error("loadSkuDeveloperPayload" + " can not decode payload");
            return Optional.empty();
        }

        String jsn = new String(dtcd, Charset.forName("utf-8"));
        MRGSList sendTs = MRGSJson.listWithString(jsn);
        return Optional.ofNullable(sendTs);
    }

    /**
     * Save sent transactions to file "transactions.dat"
     */
    public void saveTransactionsList(final MRGSList transactions) {
        MRGSLog.function();

        // Null or empty lists are not written, so an existing file is never overwritten with an
        // empty one.
        if (transactions == null || transactions.size() == 0) {
            return;
        }

        byte[] rawData = MRGSJson.stringWithList(transactions).getBytes(Charset.forName("utf-8"));
        byte[] cryptData = MRGS.encode(rawData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

        MRGSFileManager.writeFile(cryptData, getTransactionsdPath());
    }

    public void saveTransaction(final String transaction, final String userID) {
        MRGSLog.function();

        // Empty transaction ids are not recorded. The user id is stored as given, even when empty,
        // though isTransactionSent never matches an empty user id.
        if (MRGSStringUtils.isEmpty(transaction)) {
            return;
        }

        synchronized (transactionsLock) {
            final MRGSMap dict = new MRGSMap();
            dict.addObject("transaction", transaction);
            dict.addObject("userId", userID);

            sentTransactions.add(dict);
            // The full list is re-encoded and written on every append.
            saveTransactionsList(sentTransactions);
        }
    }

    public boolean isTransactionSent(final String transaction, final String userID) {
        if (MRGSStringUtils.isEmpty(transaction)) {
            return false;
        }

        if (MRGSStringUtils.isEmpty(userID)) {
            return false;
        }

        synchronized (transactionsLock) {
            // The list is reloaded only when nothing is held in memory, so later changes to the
            // file are not read once the list has entries.
            if (sentTransactions == null || sentTransactions.size() == 0) {
                Optional<MRGSList> transactions = loadTransactionsList();
                this.sentTransactions = transactions.isPresent() ? transactions.get() : new MRGSList();
            }

            final MRGSMap dict = new MRGSMap();
            dict.addObject("transaction", transaction);
            dict.addObject("userId", userID);

            // The match is made against a fresh map with the same two keys, so it depends on how
            // MRGSList.contains compares maps.
            return sentTransactions.contains(dict);
        }
    }

    public String getTransactionsdPath() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }
}
