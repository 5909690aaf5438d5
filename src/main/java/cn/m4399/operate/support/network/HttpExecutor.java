/*
 * Runs a Request synchronously over HttpURLConnection and turns the outcome into a Response whose
 * code is 0 on success or a numeric failure code. execute opens the connection through the
 * request's method, reads the status, reports it for the host, maps error statuses with
 * toErrorCode, then copies headers and reads the whole body into memory when hasBody allows.
 * Transfer exceptions become failure codes instead of propagating, and once the connection is open
 * the finally block closes streams and disconnects on every path.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpExecutor {

    private static final int BUFFER_SIZE = 4096 * 4;
    private static final int HTTP_CONTINUE = 100;

    public Response execute(Request request) {
        request.print();
        HttpURLConnection connection;
        try {
            connection = request.httpMethod.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
            connection = null;
        }

        // A failed open gets the same code as an unknown host, 184, and returns before the try, so
        // no cleanup runs.
        if (connection == null)
            return new Response().code(184);

        InputStream inputStream = null;
        ByteArrayOutputStream output = null;
        Response resp = new Response();
        try {

            int code = connection.getResponseCode();
            int errCode = toErrorCode(code);

            // Each status is reported before any branching, so 401 and 503 replies are counted
            // too.
            NetworkContext.recovery().reportHttp(request.host, code);

            if (errCode != 0) {
                // Error statuses skip headers and body; the finally block still disconnects, but
                // resp.print is not reached.
                return resp.code(errCode).statusCode(code);
            }

            Map<String, String> headers = new HashMap<String, String>();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                if (entry.getKey() == null) continue;
                // Only the first value of a repeated header is kept; the null key holds the status
                // line.
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
            resp.headers(headers).statusCode(code);

            if (!hasBody(request.httpMethod.value(), code)) {
                resp.code(0).succeeded(true);
                resp.print(request.verbose);
                return resp;
            }

            inputStream = openStream(connection);

            // Neither input nor error stream available
            if (inputStream == null)
                return resp.code(183);

            output = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while (-1 != (len = inputStream.read(buf))) {
                output.write(buf, 0, len);
            }

            // The length passed is the Content-Length header, which is -1 when the server sends
            // none, not the number of bytes read.
            resp.body(output.toByteArray(), connection.getContentLength()).succeeded(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            resp.code(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            resp.code(187);
        } catch (IOException e) {
            e.printStackTrace();
            resp.code(185);
        } finally {
            SdkIO.close(inputStream);
            connection.disconnect();
            SdkIO.close(output);
        }
        resp.print(request.verbose);
        return resp;
    }

    private InputStream openStream(HttpURLConnection connection) {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed input stream falls back to the error stream, which may be null; execute
            // turns null into 183.
            inputStream = connection.getErrorStream();
        }
        return inputStream;
    }

    /**
     * 401 or 403 gives 181, any other 400-499 gives 182, 500-599 gives 186, -1 gives 183, and
     * anything else, such as 200 or 302, gives 0.
     */
    private static int toErrorCode(int httpCode) {
        if (httpCode == -1) return 183; // Not a valid HTTP response
        if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED || httpCode == HttpURLConnection.HTTP_FORBIDDEN) { // "Auth Failed"
            return 181;
        }
        if (httpCode >= 400 && httpCode <= 499) {
            return 182;
        }
        if (httpCode >= 500 && httpCode <= 599) {
            return 186;
        }
        return 0;
    }

    /**
     * False for HEAD, for 100-199, for 204 and for 304; a GET with 200 gives true.
     */
    private static boolean hasBody(int method, int statusCode) {
        return method != Method.HEAD.value()
                && (HTTP_CONTINUE > statusCode || statusCode >= 200)
                && statusCode != HttpURLConnection.HTTP_NO_CONTENT
                && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }
}
