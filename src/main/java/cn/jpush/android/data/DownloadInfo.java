/*
 * Describes a download a pushed message asks for, with flags for its progress and outcome. It is
 * Serializable so it can travel in the intent DownloadService reads. Subclasses choose the kind of
 * task by overriding isFileTask or isUrlTask.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/** A download that a pushed message asks for, and what became of it. */
public class DownloadInfo implements Serializable {
    /**
     * dir holds one of these three values, and isDataDir, isCacheDir and isSpecifiedDir compare
     * against them.
     */
    public static final int DIR_DATA = 0;
    public static final int DIR_CACHE = 1;
    public static final int DIR_SPECIFIED = 2;

    /** The id of the message that asked for the download. */
    public String messageId;
    public String url;
    public String md5;
    public String name;
    public int dir;
    public int retryCount = -1;
    public boolean stopped = false;
    public boolean finished = false;
    public boolean removed = false;
    public String result;

    public DownloadInfo(String messageId, String url, String md5, String name, int dir) {
        this.messageId = messageId;
        this.url = url;
        this.md5 = md5;
        this.name = name;
        this.dir = dir;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isDataDir() {
        return dir == DIR_DATA;
    }

    public boolean isCacheDir() {
        return dir == DIR_CACHE;
    }

    public boolean isSpecifiedDir() {
        return dir == DIR_SPECIFIED;
    }

    public boolean isFileTask() {
        return false;
    }

    public boolean isUrlTask() {
        return false;
    }

    /** A plain download hands its file path back as its result. */
    public boolean isResultTask() {
        // Both flags are false here, so a plain DownloadInfo is a result task. FileDownloadTask
        // and UrlDownloadTask each override one flag and so are not.
        return !isFileTask() && !isUrlTask();
    }
}
