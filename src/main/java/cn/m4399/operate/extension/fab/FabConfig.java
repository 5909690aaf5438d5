package cn.m4399.operate.extension.fab;

/**
 * What the ball starts with and what its message bubble shows.
 */
class FabConfig {
    /**
     * Shared by the process; FabController rewrites the position each time it attaches a ball.
     */
    static final Defaults defaults = new Defaults();

    static class Defaults {
        /**
         * Where the ball first shows: 0 left, 1 bottom, 2 right, 3 top, any other value the default
         * spot.
         */
        int position = -1;
    }

    /**
     * One bubble message; important ones stay while others wait.
     */
    static class Bubble {
        boolean important;
        String title;
        String name;
        int type;
    }

    /**
     * How a bubble is painted.
     */
    static class BubbleColors {
        /**
         * Opaque ARGB colours; applyItem falls back to these for every new item.
         */
        int color = 0xff333333;
        int textColor = 0xffffffff;
    }
}
