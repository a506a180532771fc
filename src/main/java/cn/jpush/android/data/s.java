package cn.jpush.android.data;

/** A rich pushed message: a page or media at an address. */
public class s extends d {
    /** The address of its content. */
    public String a;
    /** 0 when the content is shown in the app. */
    public int X;
    /** The path of a local copy of the content, if one was downloaded. */
    public String ac;
    /** The title. */
    public String W = "";
}
