package cn.m4399.operate.dll;

/**
 * One call into an implementation apk: its name and start time.
 */
public class DLLTrack {
    final String name;
    /**
     * Taken when the track is constructed, which is when the call starts.
     */
    final long start = System.currentTimeMillis();

    DLLTrack(String name) {
        this.name = name;
    }
}
