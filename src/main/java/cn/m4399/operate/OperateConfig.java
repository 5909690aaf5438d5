/*
 * Settings a game hands to the SDK. Instances come only from the nested Builder, which sets fields
 * on one private instance and returns that same instance from build. Defaults are an empty game
 * key, debug off, landscape orientation, no excess payment, no notch compatibility, the first pop
 * logo style and the left pop window position.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

public class OperateConfig {
    public enum PopLogoStyle {POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE}

    public enum PopWinPosition {POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM}

    private String gameKey = "";
    private boolean debugEnabled;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private boolean supportExcess;
    private boolean compatNotch;
    private PopLogoStyle popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;

    private OperateConfig() {
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * True only for the three portrait constants, so sensor, user or unspecified orientations
     * count as not portrait.
     */
    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    /**
     * Fixed at false, and no builder method changes it.
     */
    public boolean isForCloud() {
        return false;
    }

    /**
     * Returns debugEnabled, so this and isDebugEnabled always agree.
     */
    public boolean isCheckEnable() {
        return debugEnabled;
    }

    public PopLogoStyle getPopLogoStyle() {
        return popLogoStyle;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    @Override
    public String toString() {
        return "OperateConfig{gameKey='" + gameKey + "', debugEnabled=" + debugEnabled + ", orientation="
                + orientation + ", supportExcess=" + supportExcess + ", compatNotch=" + compatNotch
                + ", popLogoStyle=" + popLogoStyle + ", popWinPosition=" + popWinPosition + '}';
    }

    public static class Builder {
        private final OperateConfig config = new OperateConfig();

        public Builder(Context context) {
        }

        public Builder setGameKey(String gameKey) {
            // Null becomes an empty key, so getGameKey never returns null.
            config.gameKey = gameKey == null ? "" : gameKey;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            config.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            config.supportExcess = supportExcess;
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle style) {
            // Null keeps the current style instead of clearing it, and setPopWinPosition follows
            // the same rule.
            if (style != null) config.popLogoStyle = style;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition position) {
            if (position != null) config.popWinPosition = position;
            return this;
        }

        public Builder compatNotch(boolean compatNotch) {
            config.compatNotch = compatNotch;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so later setter calls on the same
         * builder change a config that has already been returned.
         */
        public OperateConfig build() {
            return config;
        }
    }
}
