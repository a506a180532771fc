package cn.jpush.android.data;

import java.io.Serializable;

/** A pushed message. */
public class d implements Serializable {
    /** The message id. */
    public String c;
    /** How it is shown: 0 rich content, 1 the same for its other kind. */
    public int o;
    /** 2 asks for a status-bar notification too. */
    public int z;
    public int p_2;
    /** Shown full screen. */
    public boolean q;
}
