/*
 * Holds one message between the game script and native code; every field starts null and is read
 * and written only through its getter and setter, with data typed as Object so any value fits.
 */
package org.egret.launcher.king4399;

/** One call between the game script and native code: {type, data, err, callbackId}. */
public class JsCallParams {
    private String type;
    private Object data;
    private String err;
    private String callbackId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
