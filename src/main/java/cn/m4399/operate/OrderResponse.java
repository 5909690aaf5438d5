/*
 * Response model for an order request: it accepts codes 200 and 201 and reads the order number, a
 * success flag and a description.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class OrderResponse implements ResponseModel {

    public static final int SUCCESS = 1;
    public static final int NOT_SUCCESS = 0;

    String orderNo;
    int successFlag;
    String desc;

    public int getSuccessFlag() {
        return successFlag;
    }

    public String getDesc() {
        return desc;
    }

    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        int code = json.optInt("code");

        // Both 200 and 201 count as success; a missing code reads as 0 and fails.
        return code == 200 || code == 201;
    }

    @Override
    public void parse(JSONObject json) {
        this.orderNo = json.optString("orderNo");
        // A missing isSuccess key gives 0, which equals NOT_SUCCESS.
        this.successFlag = json.optInt("isSuccess");
        this.desc = json.optString("desc");
    }
}
