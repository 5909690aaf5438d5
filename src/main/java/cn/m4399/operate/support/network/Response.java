package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A raw HTTP reply: result code, HTTP status, headers and body.
 */
public class Response {
    private int code;
    private int statusCode;
    private boolean succeeded;
    private Map<String, String> headers = new HashMap<>();
    /**
     * Empty until body() is called; json() then returns null, since "" is not a JSON object.
     */
    private byte[] data = new byte[0];
    /**
     * Only printed, as actual/declared next to data.length, e.g. "512/1024".
     */
    private int declaredLength;

    public Response code(int code) {
        this.code = code;
        return this;
    }

    public Response statusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public Response headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public Response body(byte[] data, int declaredLength) {
        this.data = data;
        this.declaredLength = declaredLength;
        return this;
    }

    public Response succeeded(boolean succeeded) {
        this.succeeded = succeeded;
        return this;
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return succeeded;
    }

    /**
     * The body as JSON, or null when it is not a JSON object.
     */
    public JSONObject json() {
        try {
            return new JSONObject(text());
        } catch (Exception e) {
            return null;
        }
    }

    private String text() {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when none is given. A
            // charset that cannot be used falls back to the platform default.
            return new String(data, HttpHeaderParser.parseCharset(headers, "UTF-8"));
        } catch (Exception e) {
            return new String(data);
        }
    }

    public void print(boolean verbose) {
        if (verbose) NetworkContext.networkLog.v("Response: {0}, status: {1}, length: {2}/{3},"
                + " \n\tHeaders: {4} \n\tBody: {5}", code, statusCode, data.length, declaredLength, headers, text());
    }

    /**
     * The model decides success on the whole body; on success it parses the "result" object (or
     * the body when there is none). The result carries the body's code (the HTTP status when the
     * body has none) and message.
     */
    public static <T extends ResponseModel> AlResult<T> toResult(int httpStatus, JSONObject body, Class<T> cls) {
        // body must not be null, since the opt calls below dereference it.
        T model = Reflect.newInstance(cls);
        if (model == null) {
            // A model class that cannot be instantiated gives a failed result with code 185.
            return new AlResult<>(185, false, Res.string("m4399_network_error_parse"));
        }
        boolean success = model.isSuccess(httpStatus, body);
        if (success) {
            JSONObject result = body.optJSONObject("result");
            model.parse(result != null ? result : body);
        }
        // Code and message are read even on failure; "message" wins over "msg". For example,
        // {"code":1,"msg":"x"} with HTTP 200 gives code 1 and message "x". On failure the model is
        // returned unparsed.
        return new AlResult<>(body.optInt("code", httpStatus), success,
                body.optString("message", body.optString("msg", "")), model);
    }
}
