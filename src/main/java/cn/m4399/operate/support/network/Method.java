/*
 * Maps each HTTP method to its Volley constant, and can open a plain HttpURLConnection for a
 * Request outside Volley. openConnection applies the fixed 15-second timeouts and the request's
 * headers. For POST it also form-encodes and sends the body, which connects the connection.
 */
package cn.m4399.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public enum Method {
    GET(com.android.volley.Request.Method.GET),
    POST(com.android.volley.Request.Method.POST),
    HEAD(com.android.volley.Request.Method.HEAD);

    /**
     * 15 seconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15 * 1000;
    private final int value;

    Method(int value) {
        this.value = value;
    }

    /**
     * The Volley method constant.
     */
    public int value() {
        return value;
    }

    /**
     * Opens a connection to the request's url with its headers; a POST writes its parameters,
     * other methods leave the connection unconnected.
     */
    public HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        // name() gives the enum constant's name, which matches the HTTP verb string that
        // setRequestMethod expects.
        connection.setRequestMethod(name());
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            byte[] body = Request.encode(request.body()).getBytes("UTF-8");
            connection.setDoOutput(true);
            // Content-Type is set before getOutputStream, because request headers can't be changed
            // once the stream has been opened.
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream output = connection.getOutputStream();
            try {
                output.write(body);
            } finally {
                output.close();
            }
        }
        return connection;
    }
}
