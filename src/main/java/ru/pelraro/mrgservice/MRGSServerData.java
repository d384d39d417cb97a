package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.MRGSServerDataImpl;

/**
 * Data that the MRGS server holds for the game.
 */
public abstract class MRGSServerData {
    private static volatile MRGSServerData instance;

    protected MRGSServerData() {
    }

    public static MRGSServerData getInstance() {
        MRGSServerData result = instance;
        if (result == null) {
            synchronized (MRGSServerData.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSServerDataImpl();
                }
            }
        }
        return result;
    }

    public abstract void enable();

    public abstract void loadData();

    public abstract void bonusInformer(String bonusId);

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }
}
