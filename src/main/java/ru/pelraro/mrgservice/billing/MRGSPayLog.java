package ru.pelraro.mrgservice.billing;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;

/**
 * Лог текущей покупки: записи копятся до успеха (clear) или уходят на сервер при ошибке (sendToServer).
 */
final class MRGSPayLog {

    private static final MRGSPayLog instance = new MRGSPayLog();

    private final MRGSList lines = new MRGSList();

    private MRGSPayLog() {
    }

    static MRGSPayLog instance() {
        return instance;
    }

    static void log(String tag, String msg) {
        log(tag, msg, null);
    }

    static void log(String tag, String msg, MRGSBillingProduct product) {
        final String line = MRGS.timeUnix() + " " + tag + ": " + msg + (product != null ? " sku: " + product.getSku() : "");
        MRGSLog.d("MRGSPayLog " + line);
        synchronized (instance.lines) {
            instance.lines.add(line);
        }
    }

    void sendToServer(String errorText) {
        final MRGSList logs = new MRGSList();
        synchronized (lines) {
            logs.addAll(lines);
            lines.clear();
        }
        logs.add(MRGS.timeUnix() + " error: " + errorText);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "LogToServer"))
                .addObject("POST", new MRGSMap("logs", logs)));
    }

    void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
