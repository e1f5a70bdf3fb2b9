/*
 * Holds the details of an available package: version, force flag, download address, description,
 * size, checksum, local path and package name. The JSON constructor and toJson use the same keys,
 * including "version" for versionCode and "package_name" for packageName, so the fields can be
 * written and read back. Getters and setters cover most fields.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import com.kwai.opensdk.allin.internal.log.Flog;

import org.json.JSONObject;

/**
 * Description：版本信息
 */
public final class VersionInfo {
    public int versionCode;
    public String versionName;
    /**
     * When true, the dialogs hide their close control and cannot be cancelled, and the low-space
     * dialog's button ends the process.
     */
    public boolean force;
    public String url;
    public String desc;
    /**
     * DefaultUpgradeListener compares this directly with AllInApkUpgradeClient.getFreeSpace(), so
     * both values must use the same unit.
     */
    public long size;
    public String md5;
    public String filePath;
    public String packageName;

    public VersionInfo() {
    }

    /**
     * A null object leaves every field at its default. Missing keys give 0, false or an empty
     * string through the opt methods, so a missing "size" reads as 0 and a missing "url" reads as
     * an empty string rather than null.
     */
    public VersionInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            versionCode = jsonObject.optInt("version");
            versionName = jsonObject.optString("versionName");
            force = jsonObject.optBoolean("force");
            url = jsonObject.optString("url");
            desc = jsonObject.optString("desc");
            size = jsonObject.optLong("size");
            md5 = jsonObject.optString("md5");
            filePath = jsonObject.optString("filePath");
            packageName = jsonObject.optString("package_name");
        }
    }

    /**
     * In org.json, putting a null value removes the key, so a null String field is left out here
     * and reads back as an empty string through the JSON constructor. Any exception is logged and
     * the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", versionCode);
            jsonObject.put("versionName", versionName);
            jsonObject.put("force", force);
            jsonObject.put("url", url);
            jsonObject.put("desc", desc);
            jsonObject.put("size", size);
            jsonObject.put("md5", md5);
            jsonObject.put("filePath", filePath);
            jsonObject.put("package_name", packageName);
        } catch (Exception e) {
            Flog.error("versionInfo", e.getMessage());
        }
        return jsonObject;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
