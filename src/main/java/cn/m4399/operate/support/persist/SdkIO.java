/*
 * Closes a stream quietly: null is skipped, and an IOException is printed instead of thrown.
 */
package cn.m4399.operate.support.persist;

import java.io.Closeable;
import java.io.IOException;

public final class SdkIO {

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
