package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A server reply: success is decided on the whole body, parse gets its "result" object (or the
 * body when there is none).
 */
public interface ResponseModel {
    /**
     * httpStatus lets a model accept bodies that carry no code.
     */
    boolean isSuccess(int httpStatus, JSONObject body);

    /**
     * Called only after isSuccess returned true, on the same instance.
     */
    void parse(JSONObject json);
}
