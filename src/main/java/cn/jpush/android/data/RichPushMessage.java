package cn.jpush.android.data;

/** A rich pushed message: a page or media at an address. */
public class RichPushMessage extends PushMessage {
    /** The address of its content. */
    public String url;
    /** 0 when the content is shown in the app. */
    public int openType;
    /** The path of a local copy of the content, if one was downloaded. */
    public String localPath;
    /** The title. */
    public String title = "";
}
