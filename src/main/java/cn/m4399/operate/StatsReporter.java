package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Request;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;

/**
 * Sends usage events to the statistics server; nothing waits for or reads the answer.
 */
public class StatsReporter {
    private static final String STATS_URL = "https://sdk-tj.img-cdn.example/sdk/stats.html";

    /**
     * @param eventId the event's number
     * @param data    its payload, usually JSON text; several values go as a JSON array
     */
    public static void report(int eventId, String... data) {
        Map<String, String> body = SdkProvider.getInstance().commonParams();
        body.put("uid", SdkProvider.getInstance().getUser().uid);
        body.put("event", String.valueOf(eventId));
        // No data, or a null first value, sends an empty string. One value goes as is, and several
        // go as a JSON array, e.g. ["a","b"].
        body.put("data", data.length == 0 || data[0] == null ? ""
                : data.length == 1 ? data[0] : new JSONArray(Arrays.asList(data)).toString());
        // Sent with no listener; the answer is never read.
        Request.post().api(STATS_URL).body(body).commit();
    }
}
