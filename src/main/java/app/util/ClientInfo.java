/*
 * Plain data holder for one app release record, filled through setters and read through getters,
 * with no checks in any setter. Both version getters replace a missing value with "999999", and
 * clone yields a second object holding the same field values.
 */
package app.util;

import android.text.TextUtils;

public class ClientInfo implements Cloneable {
    private String latestVersion;// 最新版本
    private String description;// 版本描述
    private String downloadUrl;// 下载地址
    private String fileHash;
    /**
     * Public, so callers can change it directly without going through setFileSize.
     */
    public int fileSize;
    private String releaseNotes;// 更新说明
    private String appName;// 应用名称
    private String packageName;// 应用包名
    private String channel;// 渠道号
    private String certificate;
    private String minVersion;

    /**
     * The class implements Cloneable, so Object.clone does not throw here despite the declared
     * exception; it copies each field value into the new object, and the String fields then point
     * at the same String objects.
     */
    @Override
    public ClientInfo clone() throws CloneNotSupportedException {
        return (ClientInfo) super.clone();
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getMinVersion() {
        // TextUtils.isEmpty treats null and "" alike, so both read as "999999"; any other value,
        // even one made only of spaces, is returned unchanged.
        if (TextUtils.isEmpty(minVersion)) {
            return "999999";
        }
        return minVersion;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    // As the user record (KMApplication.loadUserInfo) the download url holds the "userid".
    public String getUserId() {
        return downloadUrl;
    }

    /**
     * The user level ("9999" = administrator) is not kept in the stored user record, so it reads
     * as "".
     */
    public String getLevel() {
        return "";
    }

    public String getAppName() {
        return appName;
    }

    public String getChannel() {
        return channel;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public String getDescription() {
        return description;
    }

    public String getLatestVersion() {
        // Same fallback as getMinVersion: a null or "" latestVersion reads as "999999".
        if (TextUtils.isEmpty(latestVersion)) {
            return "999999";
        }
        return latestVersion;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }
}
