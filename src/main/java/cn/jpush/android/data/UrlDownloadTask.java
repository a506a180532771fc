/*
 * A DownloadInfo that answers true to isUrlTask and adds a filePath field.
 */
package cn.jpush.android.data;

/** A download of the page at a url. */
public class UrlDownloadTask extends DownloadInfo {
    public String filePath;

    public UrlDownloadTask(String messageId, String url, String md5, String name, int dir) {
        super(messageId, url, md5, name, dir);
    }

    @Override
    public boolean isUrlTask() {
        return true;
    }
}
