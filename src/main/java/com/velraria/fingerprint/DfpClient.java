/*
 * Obtains a DFP value for the caller without blocking it. init hands the work to TaskExecutor, and
 * the worker runs under a lock. It continues only when the current process name equals the package
 * name. Except on the first run, it returns the cached DFP whenever a freshly collected
 * device-info string equals the stored one. Otherwise it asks NetworkRequester for a new value.
 * DfpCallbackImpl checks the format of the reply, forwards it to the caller, saves it with the
 * current device info, and falls back to the cached value when the request fails.
 */
package com.velraria.fingerprint;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.velraria.fingerprint.common.Logger;
import com.velraria.fingerprint.common.data.config.AppKeyHolder;
import com.velraria.fingerprint.common.service.LocalCache;
import com.velraria.fingerprint.common.service.NetworkRequester;
import com.velraria.fingerprint.common.service.ProcessUtils;
import com.velraria.fingerprint.common.service.TaskExecutor;
import com.velraria.fingerprint.common.service.cache.CacheStore;
import com.velraria.fingerprint.common.service.network.RequestCallback;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * DFP Client
 * Provides init for obtaining the DFP value
 */

public class DfpClient {
    /**
     * Set by each init task and read later by DfpCallbackImpl when the network reply arrives, so
     * the most recent init decides which context the cache calls use.
     */
    private Context appContext;
    /**
     * Serializes init tasks so that the writes to appContext and processType and the cache check
     * are not interleaved.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Static process check, worked out once per process: -1 not yet known, 1 when the process name
     * equals the package name, 0 otherwise.
     */
    private static int processType = -1;

    private DfpClient() {
    }

    /**
     * Get Singleton Instance
     *
     * @return the single instance of DfpClient
     */
    public static DfpClient getInstance() {
        // The holder class is initialized on the first call, and class initialization makes that
        // creation happen once even across threads.
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final DfpClient INSTANCE = new DfpClient();
    }

    /**
     * Returns at once; every result reaches the callback on the executor's thread. The failure
     * codes set here are -6 for the process check, -5 for no network and -2 for an exception;
     * other codes come from the network layer.
     */
    public void init(final Context context, final String appKey, final DfpCallback callback) {

        try {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Held for the whole task, including the requestDfp call; the finally
                        // block releases it on every return path.
                        lock.lock();

                        appContext = context.getApplicationContext();

                        // A null callback ends the task after appContext is set, so no cache or
                        // network work runs.
                        if (callback == null) {
                            return;
                        }

                        // For example, with package "a.b" and process name "a.b:remote" the names
                        // differ, processType becomes 0, and every later init in that process
                        // fails with -6.
                        if (processType == -1) {
                            String processName = appContext.getPackageName();
                            String myProcessName = ProcessUtils
                                    .getProcessName(Process.myPid());
                            if (processName.equals(myProcessName)) {
                                processType = 1;
                            } else {
                                processType = 0;
                            }
                        }

                        if (processType == 0) {
                            callback.onFailure(-6, "Limited in main process!");
                            return;
                        }

                        //  Set up AppKey
                        AppKeyHolder.getInstance().setAppKey(appKey);

                        LocalCache localCache = new LocalCache(appContext);
                        // On the very first run the flag is cleared and the cache is skipped, so
                        // the network is always asked once.
                        boolean isFirstRequest = localCache.isFirstRequest();
                        if (isFirstRequest) {
                            localCache.setFirstRequest(false);
                        } else {
                            //  get current device info dfp secret
                            String devInfo = DfpUtils.collectDeviceInfo();
                            //  check if dfp secret matched
                            Map<String, String> cacheInfo = CacheStore.getInstance(appContext).getCacheMap();
                            String cachedSecret = cacheInfo.get("cache_m");
                            // A hit returns "cache_e" without any network call; any change in the
                            // collected features gives a different string, and control falls
                            // through to a fresh request.
                            if (devInfo.equals(cachedSecret)) {
                                String dfpValue = cacheInfo.get("cache_e");
                                callback.onSuccess(dfpValue);
                                return;
                            }
                        }

                        //  Check network availability
                        if (ProcessUtils.isNetworkAvailable(appContext)) {
                            // Called before requestDfp so the requester has a context; it is
                            // repeated on every init that reaches the network.
                            NetworkRequester.getInstance().init(appContext);
                            //  Request For DFP Value
                            DfpCallbackImpl requestCallback = new DfpCallbackImpl(
                                    callback);

                            // Passes 15 * 1000 = 15000 and the first-request flag.
                            NetworkRequester.getInstance().requestDfp(15 * 1000, requestCallback,
                                    isFirstRequest);
                        } else {
                            callback.onFailure(-5, "No Network");
                        }
                    } catch (Throwable t) {
                        Logger.logError(t);
                        // Any throwable inside the task is reported as -2 with the stack trace as
                        // the message.
                        callback.onFailure(-2,
                                ProcessUtils.getStackTraceString(t));
                    } finally {
                        lock.unlock();
                    }


                }
            });
        } catch (Throwable tt) {
            Logger.logError(tt);
            // Reached only when handing the task to the executor throws; the failure is then
            // reported on the caller's own thread.
            callback.onFailure(-2, "Access Exception");
        }

    }


    /**
     * RequestCallback Implementation
     */
    public class DfpCallbackImpl implements RequestCallback {
        private final DfpCallback callback;
        /**
         * When true, the caller hears nothing, but a valid DFP is still saved.
         */
        private boolean silent = false;

        public DfpCallbackImpl(DfpCallback callback) {
            this.callback = callback;
        }


        @Override
        public void setSilent(boolean silent) {
            this.silent = silent;
        }


        @Override
        public synchronized void onSuccess(String dfp) {
            boolean notified = false;
            try {
                Logger.log("DFPCallBackImpl onSuccess ");

                // A valid value starts with "DFP" and is exactly 64 characters long; a null dfp
                // throws, and the catch turns that into -2.
                if (dfp.startsWith("DFP") && dfp.length() == 64) {
                    if (!silent) {
                        // Set before the caller is told, so that an exception thrown later, by the
                        // caller's own onSuccess or by the caching, does not also send an
                        // onFailure.
                        notified = true;
                        callback.onSuccess(dfp);
                    }
                    Logger.log("success");

                    CacheStore cacheStore = CacheStore.getInstance(appContext);

                    String devInfo = DfpUtils.collectDeviceInfo();

                    cacheStore.saveDfp(dfp, devInfo);

                } else {
                    Logger.log("Error Format");
                    if (!silent) {
                        callback.onFailure(-1, "Error Format");
                    }
                }
            } catch (Throwable tt) {
                Logger.log("Access Exception");
                if (!silent && !notified) {
                    callback.onFailure(-2,
                            "Access Exception");
                }
            }
        }

        /**
         * @see RequestCallback#onFailure(int, String).
         * falls back to the cached DFP value when one exists
         */
        @Override
        public synchronized void onFailure(int responseCode, String result) {
            try {
                Logger.log("DFPCallBackImpl Request Failed " + result);

                // Fallback: any non-empty cached DFP is reported as success. Only with no cached
                // value is the original code and message passed on. An exception here is only
                // logged, and the caller gets no callback.
                String cachedDfp = CacheStore.getInstance(appContext).getCachedDfp();

                if (!TextUtils.isEmpty(cachedDfp)) {
                    if (!silent) {
                        callback.onSuccess(cachedDfp);
                    }
                } else {
                    if (!silent) {
                        callback.onFailure(responseCode, result);
                    }
                }
            } catch (Throwable tr) {
                Logger.logError(tr);
            }

        }
    }
}
