// Stand-in for Google Play Games' players client of a signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public final class PlayersClient {
    private final String accountId;

    PlayersClient(String accountId) {
        this.accountId = accountId;
    }

    public Task<Player> getCurrentPlayer() {
        synchronized (Games.class) {
            Player player = Games.players.get(accountId);
            return player != null ? Task.forResult(player)
                    : Task.<Player>forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "No Games player for the account"));
        }
    }
}
