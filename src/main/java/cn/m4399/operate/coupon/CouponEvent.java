package cn.m4399.operate.coupon;

/**
 * What happened to a window a coupon popup shares the screen with: 1 user center closed, 2 user
 * center created, 3 dialog closed, 4 download dialog shown.
 */
public class CouponEvent {
    public final int type;

    private CouponEvent(int type) {
        this.type = type;
    }

    /**
     * Each call returns a new event. type is not checked against 1 to 4.
     */
    public static CouponEvent obtain(int type) {
        return new CouponEvent(type);
    }

    @Override
    public String toString() {
        return "CouponEvent{type=" + type + '}';
    }
}
