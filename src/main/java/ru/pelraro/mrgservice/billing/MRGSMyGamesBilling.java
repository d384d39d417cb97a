/*
 * Holds the single lazily created MyGamesBilling instance. getInstance uses double-checked locking
 * on a volatile field. Because of the local copy, the volatile field is read only once on the
 * common path.
 */
package ru.pelraro.mrgservice.billing;

public abstract class MRGSMyGamesBilling extends MRGSBilling {

    static final String TAG = MRGSMyGamesBilling.class.getSimpleName();
    private volatile static MRGSMyGamesBilling instance;

    public static MRGSMyGamesBilling getInstance() {
        MRGSMyGamesBilling localInstance = instance;

        if (localInstance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localInstance = instance;

                if (localInstance == null) {
                    instance = localInstance = new MyGamesBilling();
                }
            }
        }

        return localInstance;
    }
}
