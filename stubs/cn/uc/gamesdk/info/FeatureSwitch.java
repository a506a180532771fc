// Plain stand-in for the UC channel SDK (sign-in, payment and float button), which is not rebuilt here.
package cn.uc.gamesdk.info;

public class FeatureSwitch {
    private final boolean payHistoryEnabled;
    private final boolean logoutEnabled;

    public FeatureSwitch(boolean payHistoryEnabled, boolean logoutEnabled) {
        this.payHistoryEnabled = payHistoryEnabled;
        this.logoutEnabled = logoutEnabled;
    }
}
