package ru.pelraro.mrgservice.internal;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;

/**
 * Keeps the log lines to send to the MRGS server while the server asks for them.
 */
public final class MRGSLogImpl {
    private static final int MAX_LINES = 500;
    private static final MRGSLogImpl INSTANCE = new MRGSLogImpl();

    private final List<String> lines = new ArrayList<>();
    private volatile boolean sendToServerEnabled = false;

    public static MRGSLogImpl getInstance() {
        return INSTANCE;
    }

    public void setSendToServerEnabled(boolean enabled) {
        sendToServerEnabled = enabled;
    }

    public void add(String level, String message) {
        if (!sendToServerEnabled) {
            return;
        }
        synchronized (lines) {
            lines.add(MRGS.timeUnix() + " " + level + " " + message);
            if (lines.size() > MAX_LINES) {
                lines.remove(0);
            }
        }
    }

    int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    List<String> takeLines() {
        synchronized (lines) {
            List<String> result = new ArrayList<>(lines);
            lines.clear();
            return result;
        }
    }
}
