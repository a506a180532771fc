// Plain stand-in for the UC channel SDK (sign-in, payment and float button), which is not rebuilt here.
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
    void callback(int code, T data);
}
