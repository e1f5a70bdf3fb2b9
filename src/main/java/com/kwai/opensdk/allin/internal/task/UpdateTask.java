/*
 * Delegates to the UpdateManager singleton: onStartup starts an update check, and onRestore calls
 * runAfterUpdateCheck with a null argument.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;

public class UpdateTask extends TaskDispatchManager.DispatchTask {

    @Override
    public void onStartup() {
        Flog.verbose("UpdateTask", " onAppStartMainProcess ,so load update info");
        UpdateManager.getInstance().checkUpdate();
    }

    @Override
    public void onRestore() {
        UpdateManager.getInstance().runAfterUpdateCheck(null);
    }
}
