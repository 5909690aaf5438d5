package org.egret.launcher.king4399;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start on this machine: MainActivity in Robolectric, with the engine stand-in playing the
 * script calls in the JSON file named by -Degret.calls and printing what the app sends back. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // A device always holds the sticky battery state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        AppRun run = AppRun.start();
        // Wall-clock length of the run; -Drun.seconds=60 runs one minute.
        long seconds = Long.getLong("run.seconds", 15);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; )
            run.idle(20);
        // Lifecycle order pause, stop, destroy, as on a device.
        run.controller.pause().stop().destroy();
    }
}
