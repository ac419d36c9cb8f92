/*
 * Plain data holder for one local file queued for upload, together with its project, version and
 * server-side names.
 */
package com.brabevia.kmeditor.pkgproject.model;

/**
 * 待上传的本地文件：说明文档(type 1)或标签模板(type 2)
 */
public class FileItem {
    public int type;
    public String userId;
    public String projectId;
    public String version;
    // 文件在手机上的本地路径
    public String localPath;
    public String fileName;
    // 上传后在服务器上保存的文件名
    public String saveName;
    public String modelId;
    public String itemId;
}
