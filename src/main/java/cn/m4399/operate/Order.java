package cn.m4399.operate;

import android.text.TextUtils;

/**
 * What the game asks to be paid: amount in yuan, the game's mark and the product name.
 */
public class Order {
    private final int money;
    private final String mark;
    private final String commodity;
    private final boolean supportExcess;

    Order(int money, String mark, String commodity, boolean supportExcess) {
        this.money = money;
        // Kept as given and may be null.
        this.mark = mark;
        // Never null, so hasCommodity is false for both null and "".
        this.commodity = commodity == null ? "" : commodity;
        this.supportExcess = supportExcess;
    }

    public String mark() {
        return mark;
    }

    boolean hasCommodity() {
        return !TextUtils.isEmpty(commodity);
    }

    public String commodity() {
        return commodity;
    }

    int money() {
        return money;
    }

    boolean supportExcess() {
        return supportExcess;
    }
}
