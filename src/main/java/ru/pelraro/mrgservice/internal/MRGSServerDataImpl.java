/*
 * Queues server-data and bonus-informer requests into the transfer manager's sending buffer. Each
 * builds a map with an action in GET and any fields in POST; both return without queuing when no
 * current user id exists, and loadData also needs enable to have been called first.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGSUsers;

/**
 * Implementation for a get server-data feature
 */
public final class MRGSServerDataImpl extends MRGSServerData {

    /**
     * Starts false; loadData does nothing until enable sets it, and nothing here resets it.
     */
    private boolean enabled = false;

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void loadData() {
        if (enabled) {
            loadDataWithActionId("ServerData");
        }
    }

    private void loadDataWithActionId(String actionId) {

        // Without a current user id the request is dropped rather than buffered.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            return;
        }

        final MRGSMap get = new MRGSMap("action", actionId);
        final MRGSMap post = new MRGSMap();

        final MRGSMap data = new MRGSMap();
        data.addObject("GET", get);
        data.addObject("POST", post);

        MRGSTransferManager.addToSendingBuffer(data);
    }

    @Override
    public void bonusInformer(String bonusId) {
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            return;
        }

        final MRGSMap get = new MRGSMap();
        get.put("action", "BonusInformer");

        // The bonus id goes under BonusId in POST, and no sending-options part is added.
        final MRGSMap post = new MRGSMap();
        post.put("BonusId", bonusId);


        final MRGSMap data = new MRGSMap();
        data.put("GET", get);
        data.put("POST", post);

        MRGSTransferManager.addToSendingBuffer(data);
    }
}
