package cn.m4399.operate;

/**
 * Where the user chose to upgrade the game from: 0 in the game, 1 through the game box.
 */
public class UpgradeSource {
    /**
     * Stored as given; nothing checks that it is 0 or 1.
     */
    private static int source;

    public static void set(int source) {
        UpgradeSource.source = source;
    }
}
