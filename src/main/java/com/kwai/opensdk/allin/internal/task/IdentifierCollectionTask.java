/*
 * Attempts the upload from onRestore, onDestroy and phone-state permission results, while onPause
 * only refreshes the stored IMEI through DataUtil.updateImei. Lifecycle attempts read
 * NetworkUtil.getImei and permission attempts read NetworkUtil.getImeiFromGlobalContext.
 * uploadIdentifier is synchronized, so concurrent attempts run one after another, and each
 * rechecks shouldUploadIdentifier before any network work.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.MD5Utils;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Uploads an MD5 of the device IMEI until an upload succeeds, gated by
 * ConfigManager.isIdentifierCollectionEnabled.
 */
public class IdentifierCollectionTask extends TaskDispatchManager.DispatchTask {

    @Override
    public void onRestore() {
        uploadIdentifier(true);
    }

    @Override
    public void onDestroy() {
        uploadIdentifier(true);
    }

    @Override
    public void onPause() {
        DataUtil.updateImei();
    }

    @Override
    public void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionResult(activity, requestCode, permissions, grantResults);
        Flog.debug("IdentifierCollectionTas","onRequestPermissionsResult:"+requestCode);
        // A grant under the READ_PHONE_STATE request code uploads; otherwise any result whose
        // permissions list contains READ_PHONE_STATE also uploads, whatever its grant or request
        // code, and uploadIdentifier then stops by itself if no IMEI can be read.
        if (requestCode == PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode()
                && grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            uploadIdentifier(false);
        }else {
            if (permissions == null || permissions.length <= 0) {
                return;
            }
            for (String permission : permissions) {
                if ("android.permission.READ_PHONE_STATE".equals(permission)) {
                    uploadIdentifier(false);
                    break;
                }
            }
        }
    }

    /**
     * 是否 需要上传
     */
    private static boolean shouldUploadIdentifier(){
        return ConfigManager.isIdentifierCollectionEnabled() && !DataUtil.hasUploadedImei();
    }

    /**
     * 将 imei 上传到 应用后台
     */
    synchronized private void uploadIdentifier(boolean useDefaultImei) {
        Flog.verbose("IdentifierCollectionTas","call upload");
        if (!shouldUploadIdentifier()){
            Flog.verbose("IdentifierCollectionTas","call no need:isUpload"+DataUtil.hasUploadedImei()+" config:"+!ConfigManager.isIdentifierCollectionEnabled());
            return;
        }
        // This URL adds its own '?', so getAdActiveUrl is used without a query; a missing
        // kwai_app_id yields an empty app_id.
        String url = Constant.getAdActiveUrl() + "?app_id=" + GlobalData.getConfigValue("kwai_app_id","");
        String imei ;
        if (useDefaultImei){
            imei = NetworkUtil.getImei();
        }else{
            imei = NetworkUtil.getImeiFromGlobalContext();
        }
        // Returning without marking leaves the upload pending, so a later callback can try again.
        if (TextUtils.isEmpty(imei)){
            Flog.verbose("IdentifierCollectionTas","upload fail without imei");
            return;
        }
        Request request;
        MediaType mediaType = MediaType.parse("application/json");
        JSONObject json = new JSONObject();
        try {
            // Only the value from MD5Utils.md5OfString is sent; if hashing throws, the body is
            // posted as an empty object.
            json.put("imei", MD5Utils.md5OfString(imei));
        }catch (Exception e){
            Flog.error("IdentifierCollectionTas","" + e.getMessage());
        }
        RequestBody body = RequestBody.create(mediaType, json.toString());
        Request.Builder requestBuilder = OkHttpManager.newRequestBuilder();
        requestBuilder.post(body).url(url);
        Response response;
        try {
            request = requestBuilder.build();
            response = OkHttpManager.buildClient(null).newCall(request).execute();
            // Only a successful status marks the upload; any other status just closes the
            // response, so the next trigger retries.
            if (response != null && response.isSuccessful()) {
                Flog.verbose("IdentifierCollectionTas","upload success");
                DataUtil.markImeiUploaded();
            }
            if (response != null) {
                response.close();
            }
        }catch (IOException e){
            // Network errors are logged without marking, leaving the upload pending.
            Flog.verbose("IdentifierCollectionTas","upload fail with net error");
            Flog.error("IdentifierCollectionTas",e.getMessage());
            Flog.logException(e);
        }
    }
}
