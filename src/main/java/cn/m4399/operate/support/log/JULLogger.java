/*
 * Writes one module's messages to logcat under the tag prefix plus the module name. It also
 * appends them to a daily file when a log directory is set and the module is debuggable. v is
 * filtered by the module switch, while w and e always print; e also takes a trailing Throwable
 * argument and adds its stack trace.
 */
package cn.m4399.operate.support.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger of one module. Messages take {0}-style arguments (printf %s works too); verbose
 * messages are dropped unless the module is debuggable, and debuggable output is also appended
 * to the log directory.
 */
public class JULLogger {
    private final String module;

    JULLogger(String module) {
        this.module = module;
    }

    public boolean debuggable() {
        return JUL.allEnabled || JUL.enabled.contains(module);
    }

    public void v(Object msg, Object... args) {
        if (debuggable()) print(Log.VERBOSE, format(String.valueOf(msg), args), null);
    }

    public void w(String msg, Object... args) {
        print(Log.WARN, format(msg, args), null);
    }

    public void e(String msg, Object... args) {
        // The Throwable also stays in args, so a {1} placeholder still formats it, as in "create
        // fragment {0} failed: {1}" with (clazz, e).
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        print(Log.ERROR, format(msg, args), t);
    }

    static String format(String msg, Object... args) {
        if (args == null || args.length == 0) return msg;
        try {
            // A message containing "{0" uses MessageFormat and any other uses printf-style
            // formatting; a format error returns the raw message instead of throwing.
            return msg.contains("{0") ? MessageFormat.format(msg, args) : String.format(msg, args);
        } catch (Exception e) {
            return msg;
        }
    }

    private void print(int level, String text, Throwable t) {
        String tag = JUL.tag + "." + module;
        Log.println(level, tag, t == null ? text : text + '\n' + Log.getStackTraceString(t));
        if (JUL.logDir != null && debuggable()) {
            try {
                new File(JUL.logDir).mkdirs();
                // One file per calendar day, named from the yyyyMMdd date in the default time
                // zone; each line starts with epoch milliseconds.
                String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                FileWriter writer = new FileWriter(new File(JUL.logDir, day + ".log"), true);
                writer.write(System.currentTimeMillis() + " " + tag + ": " + text + "\n");
                writer.close();
            } catch (Exception ignored) {
                // Logging must not fail the caller
            }
        }
    }
}
