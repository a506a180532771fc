// Plain stand-in for the UC channel SDK (sign-in, payment and float button), which is not rebuilt here.
package cn.uc.gamesdk.info;

public class OrderInfo {
    private final String orderId;
    private final float orderAmount;

    public OrderInfo(String orderId, float orderAmount) {
        this.orderId = orderId;
        this.orderAmount = orderAmount;
    }

    @Override
    public String toString() {
        return "OrderInfo(" + orderId + ", " + orderAmount + ")";
    }
}
