package org.egret.launcher.king4399;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start on this machine: MainActivity in Robolectric, with the engine stand-in playing the
 * script calls in the JSON file named by -Degret.calls and printing what the app sends back. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppRun run = AppRun.start();
        long seconds = Long.getLong("run.seconds", 15);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; )
            run.idle(20);
        run.controller.pause().stop().destroy();
    }
}
