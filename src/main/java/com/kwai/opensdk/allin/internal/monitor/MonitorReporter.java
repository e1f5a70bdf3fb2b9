/*
 * Persists cost-monitoring records and uploads them in JSON batches from a dedicated handler
 * thread. enqueue posts each record to UploadThread, which stamps version and network data on it
 * and stores it through MonitorStorage. MonitorStorage is backed by a content provider or, if the
 * provider fails a probe, by MonitorDbHelper. In the main process a flush begins five minutes
 * after the looper is ready, and each accepted batch deletes rows up to its last call_id and sends
 * the next. An empty batch or a failed upload posts a quit check a minute later; once the thread
 * quits, the next enqueue starts a new one.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MonitorReporter {

    /**
     * Assigned in init; the helpers below use it without a null check.
     */
    private static MonitorStorage storage;
    /**
     * Built on the first upload and reused; each upload overwrites its monitorInfos, and gid when
     * present, before serializing it.
     */
    private static JSONObject deviceInfo;
    /**
     * Created at class load and started by init. It is set to null when the thread quits on idle
     * and is replaced by enqueue, always under lock.
     */
    private static UploadThread uploadThread = new UploadThread();
    private static final Object lock = new Object();

    public static void init(Context context) {
        storage = new MonitorStorage();
        uploadThread.start();
    }


    public static void enqueue(final ContentValues values) {
        synchronized (lock) {
            // A null field means the previous thread quit on idle. The replacement cannot post
            // until its looper exists, so it hands over the record in onLooperPrepared. By then
            // the base method has made the handler and, in the main process, scheduled a flush.
            // The inner reference already points to this new thread, because the field is assigned
            // before start.
            if (uploadThread == null) {
                uploadThread = new UploadThread() {
                    @Override
                    protected void onLooperPrepared() {
                        super.onLooperPrepared();
                        uploadThread.enqueue(values);
                    }
                };
                uploadThread.start();
            } else {
                uploadThread.enqueue(values);
            }
        }
    }


    /**
     * Delete records whose call_id is not greater than the monitor_id
     */
    private static void deleteRecords(long monitor_id) {
        storage.deleteRecord(monitor_id);
    }


    private static List<ContentValues> queryRecords(int limit, long start_id) {
        return storage.queryRecords(limit, start_id);
    }


    /**
     * Used when a record could not be stored: it goes out alone as a one-element batch, without
     * call_id, and is not kept anywhere if this upload fails.
     */
    private static void uploadRecord(ContentValues record) {
        List<JSONObject> values = new ArrayList<>();
        JSONObject costMonitor = new JSONObject();
        for (String key : record.keySet()) {
            try {
                if (!"call_id".equals(key)) {
                    costMonitor.put(key, record.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        values.add(costMonitor);
        uploadBatch(values);
    }


    private static void uploadBatch(List<JSONObject> monitorJsonArray) {
        if (monitorJsonArray.size() <= 0) {
            return;
        }

        if (deviceInfo == null) {
            initDeviceInfo();
        }


        JSONArray monitorInfoObjectArray = new JSONArray();
        for (JSONObject costJSon : monitorJsonArray) {
            try {
                // Every entry gets the same app, user, OS and channel fields; the uid read from
                // storage is replaced by AllInSDKClient.getGameId().
                costJSon.put("gameAppId", GlobalData.getConfigValue("kwai_app_id", ""));
                costJSon.put("uid", AllInSDKClient.getGameId());
                costJSon.put("systemVersion", DataUtil.getOsVersion());
                costJSon.put("packageChannel", AllInSDKClient.getChannel());
                monitorInfoObjectArray.put(costJSon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if (!TextUtils.isEmpty(DataUtil.getCustomInfo())) {
                deviceInfo.put("gid", DataUtil.getCustomInfo());
            }
            // put replaces the earlier array, so the shared deviceInfo carries only this batch
            // when it is serialized below.
            deviceInfo.put("monitorInfos", monitorInfoObjectArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        RequestBody body = RequestBody.create(MediaType.parse("application/json"), deviceInfo.toString());


        Request.Builder requestBuilder = OkHttpManager.newRequestBuilder().post(body).url(Constant.getMonitorUrl());
        Request request = requestBuilder.build();

        OkHttpManager.buildClient(null).newCall(request).enqueue(new OkHttpManager.OkHttpCallBack("monitor", new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                uploadThread.scheduleRetry();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (null != response && response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject object = new JSONObject(body);

                            // status 0 accepts the batch: requestFlush posts the
                            // delete-and-continue step, and the return skips scheduleRetry.
                            if (object.optInt("status", -1) == 0) {
                                uploadThread.requestFlush();
                                return;
                            }
                            // result 99999 also requests delete-and-continue but then falls
                            // through. scheduleRetry therefore runs too, clearing flushing and
                            // posting a quit check alongside it.
                            if (object.optInt("result", -1) == 99999) {
                                uploadThread.requestFlush();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                uploadThread.scheduleRetry();
            }
        }));
    }

    private static void initDeviceInfo() {
        deviceInfo = new JSONObject();
        try {

            Flog.debug("monitor", "deivceId:" + DataUtil.getDeviceId());

            deviceInfo.put("model", DataUtil.getDeviceModel());
            deviceInfo.put("deviceId", DataUtil.getDeviceId());
            deviceInfo.put("clientType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Store, flush and delete work all run on this looper. flushing and lastCallId are volatile
     * because requestFlush and scheduleRetry may be called from outside it, such as from the HTTP
     * callback.
     */
    public static class UploadThread extends HandlerThread implements Handler.Callback {

        /**
         * Made by whichever of enqueue and onLooperPrepared runs first, both under this object's
         * monitor.
         */
        private Handler handler;
        private volatile boolean flushing = false;
        /**
         * call_id of the last row in the batch in flight; every row with a call_id up to it is
         * deleted once the batch is accepted.
         */
        private volatile long lastCallId;

        UploadThread() {
            super("monitor_upload");
        }


        /**
         * lastCallId is captured when the message is posted, not when it is handled.
         */
        void requestFlush() {
            Message message = handler.obtainMessage(2);
            message.obj = lastCallId;
            handler.sendMessage(message);
        }

        /**
         * No request is resent here. flushing is cleared and any pending quit check is replaced by
         * one 60 s out; the unsent rows stay stored for a later flush.
         */
        void scheduleRetry() {
            flushing = false;
            handler.removeMessages(-1);
            handler.sendEmptyMessageDelayed(-1, 60 * 1000);
        }


        void enqueue(ContentValues values) {
            // A started thread may not have run onLooperPrepared yet: getLooper waits for its
            // looper, and the handler is made here. Before init the thread has not started and
            // the record is dropped.
            synchronized (this) {
                if (handler == null && getLooper() != null) {
                    handler = new Handler(getLooper(), this);
                }
            }
            if (handler == null) {
                return;
            }
            // Cancelling the pending quit check keeps this thread alive for the record. Only
            // scheduleRetry or an empty deleteAndContinue posts the check again.
            handler.removeMessages(-1);
            Message message = handler.obtainMessage(3);
            message.obj = values;
            handler.sendMessage(message);
        }

        void scheduleFlush(int delayMillis) {
            Message message = handler.obtainMessage(1);
            handler.sendMessageDelayed(message, delayMillis);
        }


        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            synchronized (this) {
                if (handler == null) {
                    handler = new Handler(getLooper(), this);
                }
            }

            // A flush is scheduled only in the main process and only once per thread start; other
            // processes only store records.
            if (AllInSdkUtil.isMainProcess(GlobalData.getApplication())) {
                scheduleFlush(5 * 60 * 1000);
            }
        }


        @Override
        public boolean handleMessage(Message msg) {
            // 3: store record, 1: start flush, 2: delete uploaded and continue, -1: quit when idle
            switch (msg.what) {
                case 3:
                    storeRecord((ContentValues) msg.obj);
                    break;

                case 1:
                    startFlush();
                    break;

                case 2:
                    deleteAndContinue((long) msg.obj);
                    break;


                case -1:
                    // Under the lock enqueue uses, so a record is never handed to a quitting thread.
                    synchronized (lock) {
                        if (uploadThread != null) {
                            // Pending store, flush or delete work postpones the quit by another
                            // minute, so the thread exits only with an idle queue.
                            if (handler != null && (handler.hasMessages(1) || handler.hasMessages(3) || handler.hasMessages(2))) {
                                handler.removeMessages(-1);
                                handler.sendEmptyMessageDelayed(-1, 60 * 1000);
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    uploadThread.quitSafely();
                                } else {
                                    uploadThread.quit();
                                }
                                // Clearing the field makes the next MonitorReporter.enqueue build
                                // and start a replacement thread.
                                uploadThread = null;
                            }
                        }
                    }
                    break;
            }


            return true;
        }

        /**
         * Example: if the last row in a batch had call_id 42, every stored row with call_id at
         * most 42 is deleted and the next batch is queried. When none is left, flushing ends and a
         * quit check follows a minute later.
         */
        private void deleteAndContinue(long monitor_id) {
            deleteRecords(monitor_id);
            int flushCount = flushBatch();
            if (flushCount <= 0) {
                flushing = false;
                handler.removeMessages(-1);
                handler.sendEmptyMessageDelayed(-1, 60 * 1000);
            }
        }

        private void startFlush() {
            // The flag keeps a second start-flush from overlapping a chain that is still waiting
            // on an upload reply.
            if (flushing) {
                return;
            }
            flushing = true;
            flushBatch();
        }

        private static void storeRecord(ContentValues values) {
            // These fields are written onto the caller's ContentValues, so both the stored copy
            // and any directly uploaded copy carry them.
            values.put("appVersion", DataUtil.getAppVersionName());
            values.put("kwaiGameSDKVersion", DataUtil.getSdkVersion());
            values.put("apnType", NetworkUtil.getNetworkType(GlobalData.getApplication()));
            long id = storage.insertRecord(values);
            long input = values.getAsLong("call_id");
            // MonitorStorage returns 0 when no backend takes the write and -1 when the insert
            // fails; if a second try stores nothing either, the record is sent directly.
            if (id <= 0) {
                long id2 = storage.insertRecord(values);
                if (id2 <= 0) {
                    uploadRecord(values);
                }
            }
        }

        /**
         * Sends up to 50 stored rows, oldest first, as one batch and returns how many.
         */
        private int flushBatch() {

            // start_id 0 leaves out rows with a call_id of 0 or below; they are never sent, but
            // any delete with a positive lastCallId removes them.
            List<ContentValues> data = queryRecords(50, 0);
            int flushCount = data.size();

            // Clears flushing here; only deleteAndContinue also posts a quit check after an empty
            // result.
            if (flushCount <= 0) {
                flushing = false;
                return 0;
            }

            List<JSONObject> jsonObjectList = new ArrayList<>();

            for (ContentValues values : data) {
                JSONObject costMonitor = new JSONObject();
                for (String key : values.keySet()) {
                    try {
                        if (!"call_id".equals(key)) {
                            costMonitor.put(key, values.get(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                jsonObjectList.add(costMonitor);
            }

            lastCallId = data.get(flushCount - 1).getAsLong("call_id");
            uploadBatch(jsonObjectList);
            return flushCount;
        }
    }


    public static class MonitorStorage {

        private MonitorDbHelper dbHelper;
        /**
         * Starts as the application's resolver and is set to null only when the constructor's
         * probe throws.
         */
        private ContentResolver resolver = GlobalData.getApplication().getContentResolver();


        MonitorStorage() {
            try {
                // Probe: a delete of call_id at or below -1 exercises the provider. If it throws,
                // this object uses MonitorDbHelper from then on, and only in the main process;
                // elsewhere, writes return 0.
                deleteRecord(-1);
            } catch (Exception ex) {
                ex.printStackTrace();
                resolver = null;
                dbHelper = new MonitorDbHelper(GlobalData.getApplication());
            }
        }


        long insertRecord(ContentValues values) {
            if (resolver != null) {
                return ContentUris.parseId(resolver.insert(MonitorProvider.getContentUri(), values));
            } else if (dbHelper != null && AllInSdkUtil.isMainProcess(GlobalData.getApplication())) {
                return dbHelper.insertRecord(values);
            }
            return 0;
        }

        int deleteRecord(long min_id) {
            if (resolver != null) {
                return resolver.delete(MonitorProvider.getContentUri(),
                        "call_id<? or call_id =?", new String[]{"" + min_id, "" + min_id});
            } else if (dbHelper != null && AllInSdkUtil.isMainProcess(GlobalData.getApplication())) {
                return dbHelper.deleteRecord(min_id);
            }
            return 0;
        }

        List<ContentValues> queryRecords(int limit, long start_id) {


            // Outside the main process this branch is taken even without a resolver; the query
            // then throws, the catch logs it, and an empty list is returned.
            if (resolver != null || !AllInSdkUtil.isMainProcess(GlobalData.getApplication())) {
                List<ContentValues> values = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // No limit is passed to the provider; the loop caps the list instead.
                    cursor = resolver.query(MonitorProvider.getContentUri(),
                            new String[]{"call_id", "clientTimestamp", "uid", "cmd", "errorCode", "cost",
                                    "appVersion", "kwaiGameSDKVersion", "apnType"},
                            "call_id>?", new String[]{"" + start_id}, "clientTimestamp asc");
                    if (cursor != null && cursor.getCount() > 0) {
                        int colCallId = cursor.getColumnIndex("call_id");
                        int colClientTimestamp = cursor.getColumnIndex("clientTimestamp");
                        int colUid = cursor.getColumnIndex("uid");
                        int colCmd = cursor.getColumnIndex("cmd");
                        int colErrorCode = cursor.getColumnIndex("errorCode");
                        int colCost = cursor.getColumnIndex("cost");
                        int colAppVersion = cursor.getColumnIndex("appVersion");
                        int colkwaiGameSDKVersion = cursor.getColumnIndex("kwaiGameSDKVersion");
                        int colApnType = cursor.getColumnIndex("apnType");

                        while (cursor.moveToNext()) {
                            // Example: a limit of 50 stops after 50 rows. A limit of 0 or less
                            // returns nothing, unlike the dbHelper path, where it means no limit.
                            if (values.size() >= limit) {
                                break;
                            }
                            ContentValues record = new ContentValues();
                            record.put("call_id", cursor.getLong(colCallId));
                            record.put("clientTimestamp", cursor.getLong(colClientTimestamp));
                            record.put("uid", cursor.getString(colUid));
                            record.put("cmd", cursor.getString(colCmd));
                            record.put("errorCode", cursor.getString(colErrorCode));
                            record.put("cost", cursor.getInt(colCost));
                            record.put("appVersion", cursor.getString(colAppVersion));
                            record.put("kwaiGameSDKVersion", cursor.getString(colkwaiGameSDKVersion));
                            record.put("apnType", cursor.getInt(colApnType));
                            values.add(record);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return values;
            } else {
                return dbHelper.queryRecords(limit, start_id);
            }

        }
    }
}
