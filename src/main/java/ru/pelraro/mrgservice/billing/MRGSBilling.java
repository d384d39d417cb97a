package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public abstract class MRGSBilling {

    /**
     * Backend names; getBillingName of the stub returns the same text as BILLING_UNKNOWN.
     */
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_HUAWEI = "huawei";
    public static final String BILLING_SAMSUNG = "samsung";
    public static final String BILLING_MY_GAMES = "my-games";
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";

    public static final String BILLING_UNKNOWN = "unknown";

    /**
     * @hidden
     */
    public interface MRGSBillingAvailableCallback {
        /**
         * Вызывается по завершении проверки доступности биллинга
         * @param isAvailable <ul><li><b>true</b> - если биллинг доступен</li>
         *                        <li><b>false</b> - если биллинг недоступен</li></ul>
         */
        void onAvailable(boolean isAvailable);
    }

    /**
     * @hidden
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static boolean isInstantiated() {
        // The cast always holds, since getInstance only ever creates a BillingWrapper.
        return ((BillingWrapper) getInstance()).isInitialised();
    }

    /**
     * Volatile is needed for double-checked locking, so no thread sees a wrapper that is only
     * partly built.
     */
    private static volatile MRGSBilling instance;

    public static MRGSBilling getInstance() {
        // The field is read into a local once so the common path does one volatile read and no
        // locking.
        MRGSBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BillingWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Делегат
     * @param delegate Делегат
     */
    public abstract void setDelegate(MRGSBillingDelegate delegate);

    /**
     * Получить информацию о продукте
     *
     * @param productIdentifier Идентификатор продукта
     * @return Продукт
     *
     */
    public abstract MRGSBillingProduct getProductInfo(String productIdentifier);

    /**
     * Запросить информацию о продуктах
     *
     * @param request Данные для запроса информации
     */
    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    /**
     * Покупка продукта
     *
     * @param productIdentifier Идентификатор покупаемого продукта
     */
    public abstract void buyItem(String productIdentifier);

    /**
     * Покупка продукта с полезной нагрузкой
     *
     * @param productIdentifier Идентификатор покупаемого продукта
     * @param developerPayload  Строка, содержащая дополнительную информацию для заказа.
     */
    public abstract void buyItem(String productIdentifier, String developerPayload);

    /**
     * Покупка продукта
     *
     * @param request Данные для покупки предмета
     */
    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    /**
     * Активация промокода
     */
    public abstract void redeemPromoCode(String promoCode);

    /**
     * Восстановление непотребленных покупок
     */
    public abstract void restoreTransaction();

    /**
     * Включить/выключить автоматическое восстановление непотребленных покупок
     *
     * @param enabled true - включить автоматическое восстановление, false - выключить
     */
    public abstract void autoRestoreTransactions(boolean enabled);

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    /**
     * Открыть экран управления подписками на текущем устройстве.
     *
     * @param activity        Активность
     */
    public abstract void openSubscriptionManager(Activity activity);

    /**
     * Final, so every backend reports a consume the same way. Both ids must be non-empty;
     * otherwise the call logs an error and sends nothing.
     */
    public final void notifyMRGSAboutConsume(String transactionIdentifier, String purchaseTransactionIdentifier) {
        MRGSLog.function(true);
        if (MRGSStringUtils.isEmpty(transactionIdentifier)) {
            // The log text calls the first parameter sku, but it is the value sent as
            // transactionIdentifier.
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(purchaseTransactionIdentifier)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
            return;
        }
        MRGSMap sendingParameters = new MRGSMap();

        // The transfer manager reads the request from the GET, POST and SENDING_PARAMS keys of one
        // map.
        MRGSMap gets = new MRGSMap();
        gets.put("action", "BankFinishReceipt");
        sendingParameters.put("GET", gets);

        MRGSMap posts = new MRGSMap();
        posts.put("transactionIdentifier", transactionIdentifier);
        posts.put("transactionId", purchaseTransactionIdentifier);
        posts.put("platform", "Android");
        sendingParameters.put("POST", posts);

        MRGSMap params = new MRGSMap();
        // SEND_NOW and SECURE are handed to the transfer manager together with the request.
        params.put("SEND_NOW", true);
        params.put("SECURE", true);

        sendingParameters.put("SENDING_PARAMS", params);
        MRGSTransferManager.addToSendingBuffer(sendingParameters);
    }
}
