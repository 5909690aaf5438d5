/*
 * Builds a dash-separated report string that starts with "sdk" plus the game key and game name
 * formatted into a string resource. Each append adds "-" and one part, then returns the builder
 * for chaining. A part is a bare segment, a single "field[key=value]", or a whole map as
 * "field[k1=v1&k2=v2]" in the map's iteration order. Keys and values are appended as they are,
 * without escaping.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import java.util.Map;

public class ReportBuilder {
    StringBuilder builder;

    public ReportBuilder() {

        builder = new StringBuilder("sdk").append(Res.getString(Res.string("m4399_ope_action_game_key_name"),
                new Object[]{OperateCenter.getInstance().getConfig().getGameKey(),
                SdkProvider.getInstance().getConfig().gameInfo.name}));
    }

    public ReportBuilder appendMap(String field, Map<String, String> map) {
        builder.append("-").append(field).append("[");

        // Example: a map where a=1 is iterated before b=2, under field "p", appends "-p[a=1&b=2]";
        // an empty map appends "-p[]".
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append("&");
            }

            builder.append(entry.getKey()).append("=")
                    .append(entry.getValue());
        }

        builder.append("]");
        return this;
    }

    public ReportBuilder appendSegment(String segment) {
        builder.append("-").append(segment);
        return this;
    }

    public ReportBuilder appendPair(String field, String key, String value) {
        builder.append("-").append(field).append("[")
                .append(key).append("=").append(value).append("]");
        return this;
    }

    public String build() {
        return builder.toString();
    }
}
