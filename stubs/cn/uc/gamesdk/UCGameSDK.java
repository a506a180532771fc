// Plain stand-in for the UC channel SDK (sign-in, payment and float button), which is not rebuilt here.
// It keeps what it is handed and answers on the main thread. Payment answers unpaid (-500) and exit
// answers "exit confirmed" (-702) unless a test's own call sets another answer.
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class UCGameSDK {
    private static final String TAG = "UCGameSDK";
    private static final UCGameSDK instance = new UCGameSDK();

    public enum FloatButtonState { NONE, SHOWN, HIDDEN, DESTROYED }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, JSONObject> extendData = new HashMap<>();
    private UCCallbackListener<String> logoutListener;
    private UCOrientation orientation;
    private UCLoginFaceType loginFaceType;
    private String accountId = "uc-player";
    private String sid;
    private boolean paysForTest = false;
    private boolean loginClosedForTest = false;
    private int exitCode = -702;
    private FloatButtonState floatButtonState = FloatButtonState.NONE;
    private double floatButtonX;
    private double floatButtonY;

    public static UCGameSDK defaultSDK() {
        return instance;
    }

    private static void checkListener(Object listener) throws UCCallbackListenerNullException {
        if (listener == null) {
            throw new UCCallbackListenerNullException("listener is null");
        }
    }

    private <T> void answer(final UCCallbackListener<T> listener, final int code, final T data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.callback(code, data);
            }
        });
    }

    public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        checkListener(listener);
        logoutListener = listener;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }

    public void setLoginUISwitch(UCLoginFaceType loginFaceType) {
        this.loginFaceType = loginFaceType;
    }

    public void initSDK(Context context, UCLogLevel logLevel, boolean debugMode, GameParamInfo gameParamInfo,
            UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        checkListener(listener);
        Log.d(TAG, "initSDK gameId=" + gameParamInfo.getGameId() + ", logLevel=" + logLevel + ", debug=" + debugMode);
        answer(listener, 0, "init succeeded");
    }

    public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException, UCFloatButtonCreateException {
        checkListener(listener);
        floatButtonState = FloatButtonState.HIDDEN;
        answer(listener, 0, "float button created");
    }

    public void showFloatButton(Activity activity, double x, double y, boolean visible)
            throws UCCallbackListenerNullException {
        if (floatButtonState == FloatButtonState.NONE || floatButtonState == FloatButtonState.DESTROYED) {
            Log.d(TAG, "showFloatButton: no float button");
            return;
        }
        floatButtonState = visible ? FloatButtonState.SHOWN : FloatButtonState.HIDDEN;
        floatButtonX = x;
        floatButtonY = y;
    }

    public void destoryFloatButton(Activity activity) {
        floatButtonState = FloatButtonState.DESTROYED;
    }

    public FloatButtonState getFloatButtonState() {
        return floatButtonState;
    }

    public double getFloatButtonX() {
        return floatButtonX;
    }

    public double getFloatButtonY() {
        return floatButtonY;
    }

    /** Plays the player closing the login window: each login then answers -600. */
    public void setLoginClosedForTest(boolean closed) {
        loginClosedForTest = closed;
    }

    /** Each login is a new UC session of the stand-in's one player: "account.nonce". */
    public void login(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        checkListener(listener);
        if (loginClosedForTest) {
            answer(listener, -600, "login window closed");
            return;
        }
        sid = accountId + "." + UUID.randomUUID();
        answer(listener, 0, "login succeeded");
    }

    public String getSid() {
        return sid;
    }

    /** Plays the player logging out from the SDK's own menu: the only way logout fires. */
    public void logoutFromMenu() {
        sid = null;
        if (logoutListener != null) {
            answer(logoutListener, -10, "logout");
        }
    }

    public void submitExtendData(String type, JSONObject data) {
        extendData.put(type, data);
    }

    public JSONObject getExtendData(String type) {
        return extendData.get(type);
    }

    public void setPaysForTest(boolean pays) {
        paysForTest = pays;
    }

    public void pay(Context context, PaymentInfo paymentInfo, UCCallbackListener<OrderInfo> listener)
            throws UCCallbackListenerNullException {
        checkListener(listener);
        Log.d(TAG, "pay order=" + paymentInfo.getCustomInfo() + ", amount=" + paymentInfo.getAmount());
        if (paysForTest) {
            answer(listener, 0, new OrderInfo(paymentInfo.getCustomInfo(), paymentInfo.getAmount()));
        } else {
            answer(listener, -500, (OrderInfo) null);
        }
    }

    public void setExitCodeForTest(int code) {
        exitCode = code;
    }

    public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
        answer(listener, exitCode, "exit");
    }
}
