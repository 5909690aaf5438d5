package cn.m4399.operate.support;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap filled in one expression.
 */
public class ChainedMap<K, V> extends HashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * A key mapped to null also yields the fallback.
     */
    public V opt(K key, V fallback) {
        V value = get(key);
        return value != null ? value : fallback;
    }

    /**
     * Every entry formatted with pairFmt (key, value), joined by separator.
     */
    public String string(String pairFmt, String separator) {
        // Entries follow HashMap iteration, so the joined text has no fixed order. An empty map
        // gives "".
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(String.format(pairFmt, entry.getKey(), entry.getValue()));
        }
        return builder.toString();
    }
}
