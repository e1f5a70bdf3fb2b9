/*
 * Hands every intent the activity receives, at creation and on each new intent, to a newly created
 * API object's handleIntent along with this activity.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HandlerRouteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            IKwaiAPI api = KwaiAPIFactory.createApi();
            api.handleIntent(intent, this);
        } catch (Throwable e) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

}
