package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

/**
 * Sends the kept log lines to the MRGS server (action LogToServer).
 */
final class MRGSLogSender {
    private static final int LINES_TO_SEND = 50;

    void sendIfReady(boolean ignoreConditions) {
        MRGSLogImpl log = MRGSLogImpl.getInstance();
        int size = log.size();
        if (size == 0 || (!ignoreConditions && size < LINES_TO_SEND)) {
            return;
        }
        MRGSList lines = new MRGSList();
        lines.addAll(log.takeLines());
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "LogToServer"))
                .addObject("POST", new MRGSMap("logs", lines)));
    }
}
