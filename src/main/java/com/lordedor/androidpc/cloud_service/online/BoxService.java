package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Box; its operations are those of OnlineService until they are written. */
public class BoxService extends OnlineService {
    /**
     * Signs in the Box user of the tokens, in the background: a user not yet stored is added. The
     * callback then hears whether the user was already stored (a failed sign-in adds nothing).
     */
    public void loginWithTokens(final String accessToken, final String refreshToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean conflict = false;
                try {
                    com.box.boxjavalibv2.dao.BoxUser user = new com.box.boxjavalibv2.BoxClient(accessToken, refreshToken).getCurrentUser();
                    conflict = hasAccountId(user.getId());
                    if (!conflict) {
                        addAccount(user.getId(), user.getLogin(), accessToken, refreshToken, null, null, null);
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                CloudCallback target = callback;
                if (target != null) {
                    target.onAccountConflict(conflict);
                }
            }
        }).start();
    }

    public BoxService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Box";
    }
}
