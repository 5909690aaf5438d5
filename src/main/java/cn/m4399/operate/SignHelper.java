package cn.m4399.operate;

import cn.m4399.operate.support.security.Sign;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signs a request: md5 over the api path, the params sorted by key as k=v joined by '&', the
 * secret and the time.
 */
public class SignHelper {

    public static String sign(String path, Map<String, String> params, String secret, String time) {
        StringBuilder text = new StringBuilder(path);
        // Pairs are sorted by the keys' natural String order.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            // Only the first pair gets no '&'. E.g. path "/p" with {b=2, a=1} gives "/pa=1&b=2",
            // then the secret and the time.
            text.append(text.length() == path.length() ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return Sign.md5(text.append(secret).append(time).toString());
    }
}
