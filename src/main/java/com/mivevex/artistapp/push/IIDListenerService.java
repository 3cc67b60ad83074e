/*
 * Reacts to Firebase instance ID token refreshes by asking the app singleton to update its push
 * token.
 */
package com.mivevex.artistapp.push;

import com.mivevex.artistapp.ArtistApp;
import com.mivevex.shared.platform.TaskRunner;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class IIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        // The update is submitted to TaskRunner instead of running inline in this callback.
        TaskRunner.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ArtistApp.getInstance().updatePushToken();
            }
        });

    }
}
