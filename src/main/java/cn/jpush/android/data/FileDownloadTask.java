/*
 * A DownloadInfo that answers true to isFileTask, so it is not a result task. It adds fields for
 * its source, target, check and report.
 */
package cn.jpush.android.data;

/** A download of a file that is then checked against its source. */
public class FileDownloadTask extends DownloadInfo {
    public String reportData = "";
    public String filePath;
    public boolean checked = false;
    public String sourceUrl;
    public String targetPath;

    public FileDownloadTask(String messageId, String url, String md5, String name, int dir) {
        super(messageId, url, md5, name, dir);
    }

    @Override
    public boolean isFileTask() {
        return true;
    }
}
