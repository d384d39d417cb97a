package ru.pelraro.mrgservice;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import ru.pelraro.mrgservice.internal.MRGSTransferManager;

/**
 * Класс для работы с отправкой кастомных Crash Reports
 *
 */
public class MRGSCrashReports {

    /**
     * Формирует сообщение {@link MRGSMap} с данными о Handle exception и отправляет их
     * на сервер MRGServiceAnalytics
     *
     * @param description Описание Handle exception
     */
    public static void sendHandleException(String description) {
        sendHandleException(description, "UserException");
    }

    /**
     * Формирует сообщение {@link MRGSMap} с данными о Handle exception и отправляет их
     * на сервер MRGServiceAnalytics
     *
     * @param description Описание Handle exception
     * @param reason Причина Handle exception
     */
    public static void sendHandleException(String description, String reason) {
        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "HandleException"));

        final MRGSMap content = new MRGSMap();
        content.put("Description", description);
        content.put("Reason", reason);
        request.put("POST", content);

        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * <p>
     *     Подписывает указанный thread на перехват необработанных исключений.
     * </p>
     *
     * <p>
     *     При возникновении необработанного исключения в потоке, данные о
     * исключении будут отправлены на сервер MRGServiceAnalytics. Обратите внимание,
     * чтобы uncaught exceptions отправились на сервер, в настройках {@link MRGServiceParams}
     * должно быть установлено значение {@link MRGServiceParams#setCrashReportEnabled(boolean)} = true.
     * </p>
     *
     * <p>
     *     После отрабатывания, данный обработчик передаст обработку ошибки
     * обработчику по умолчанию {@link Thread#getDefaultUncaughtExceptionHandler()},
     * установленному на момент вызова данного метода.
     * </p>
     *
     * @param thread Поток, в котором необходимо перехватывать ошибки.
     * @see Thread.UncaughtExceptionHandler
     */
    public static void subscribe(Thread thread) {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                logAndSendException(thread, throwable);

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static void logAndSendException(Thread thread, Throwable throwable) {
        MRGSLog.error("[UncaughtException] " + throwable.getLocalizedMessage(), throwable);

        final MRGSMap otherThreads = new MRGSMap();
        final Iterator<Thread> iterator = Thread.getAllStackTraces().keySet().iterator();
        while (iterator.hasNext()) {
            Thread otherThread = iterator.next();

            String stackTrace = "";
            for (StackTraceElement element : otherThread.getStackTrace()) {
                stackTrace += element + "\n";
            }

            final MRGSMap otherThreadData = new MRGSMap();
            otherThreadData.addObject("name", otherThread.getName());
            otherThreadData.addObject("priority", otherThread.getPriority());
            otherThreadData.addObject("state", otherThread.getState().toString());
            otherThreadData.addObject("stackTrace", stackTrace);

            otherThreads.addObject(otherThread.getName(), otherThreadData);
        }

        MRGSLog.v(otherThreads.toString());

        if (MRGService.getInstance().isCrashReportEnabled()) {
            final StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));

            final MRGSMap data = new MRGSMap();
            data.addObject("ExceptionReason", throwable.getMessage());
            data.addObject("ExceptionBacktrace", stringWriter.toString());
            data.addObject("threadName", thread.getName());
            data.addObject("threadPriority", thread.getPriority());
            data.addObject("threadState", thread.getState().toString());
            data.addObject("otherThreads", otherThreads);
            data.addObject("Reason", "UncaughtException");

            final MRGSMap params = new MRGSMap();
            final MRGSMap sendingParams = new MRGSMap();
            sendingParams.put("SEND_NOW", false);

            params.put("GET", new MRGSMap("action", "HandleException"));
            params.put("POST", data);
            params.put("SENDING_PARAMS", sendingParams);

            MRGSTransferManager.addToSendingBuffer(params);
        }
    }
}
