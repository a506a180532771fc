/*
 * Callbacks through which a download reports progress, success with its file path, or an end
 * without a file.
 */
package cn.jpush.android.service;

/** What a DownloadTask tells of its download. */
public interface DownloadListener {
    /** The download ended without a file: 1 stopped, 2 failed, 3 not found. */
    void onDownloadFinished(int status);

    void onDownloadProgress(long downloaded, long total);

    void onDownloadSuccess(String filePath, boolean alreadyDownloaded);
}
