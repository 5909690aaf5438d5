/*
 * Stand-in for the China Mobile one-key login SDK (not available from any registry): the look of
 * its auth page. The page of the stand-in shows the app's layout, the number, the login button
 * and the privacy line with its box; the other settings are taken and not drawn.
 */
package com.cmic.gen.sdk.view;

public class GenAuthThemeConfig {
    public int themeId;
    public int authLayoutResID;
    public int numberSize = 18;
    public int numberColor = 0xff333333;
    public String logBtnText = "";
    public int logBtnTextColor = 0xffffffff;
    public boolean privacyState;
    public String privacyText = "";
    public String checkTipText = "";
    public GenLoginClickListener logBtnClickListener;

    public static class Builder {
        private final GenAuthThemeConfig config = new GenAuthThemeConfig();

        public Builder setWebDomStorage(boolean enabled) { return this; }

        public Builder setFitsSystemWindows(boolean fits) { return this; }

        public Builder setThemeId(int themeId) { config.themeId = themeId; return this; }

        public Builder setAuthLayoutResID(int layout) { config.authLayoutResID = layout; return this; }

        public Builder setStatusBar(int color, boolean lightColor) { return this; }

        public Builder setLogBtnClickListener(GenLoginClickListener listener) { config.logBtnClickListener = listener; return this; }

        public Builder setNumberSize(int size, boolean bold) { config.numberSize = size; return this; }

        public Builder setNumberColor(int color) { config.numberColor = color; return this; }

        public Builder setNumFieldOffsetY_B(int offset) { return this; }

        public Builder setNumFieldOffsetY(int offset) { return this; }

        public Builder setLogBtnTextColor(int color) { config.logBtnTextColor = color; return this; }

        public Builder setLogBtnImgPath(String path) { return this; }

        public Builder setLogBtnText(String text, int color, int size, boolean bold) { config.logBtnText = text; return this; }

        public Builder setLogBtnOffsetY_B(int offset) { return this; }

        public Builder setLogBtnOffsetY(int offset) { return this; }

        public Builder setLogBtn(int width, int height) { return this; }

        public Builder setLogBtnMargin(int left, int right) { return this; }

        public Builder setCheckedImgPath(String path) { return this; }

        public Builder setUncheckedImgPath(String path) { return this; }

        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) { return this; }

        public Builder setPrivacyState(boolean checked) { config.privacyState = checked; return this; }

        public Builder setPrivacyAlignment(String text, String name1, String url1, String name2, String url2,
                                           String name3, String url3, String name4, String url4) {
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyText(int size, int color, int clauseColor, boolean center, boolean bold) { return this; }

        public Builder setClauseColor(int color, int clauseColor) { return this; }

        public Builder setPrivacyMargin(int left, int right) { return this; }

        public Builder setPrivacyOffsetY_B(int offset) { return this; }

        public Builder setCheckBoxLocation(int location) { return this; }

        public Builder setCheckTipText(String text) { config.checkTipText = text; return this; }

        public Builder setPrivacyBookSymbol(boolean symbol) { return this; }

        public Builder setClauseTheme(int theme) { return this; }

        public Builder setClauseStatusColor(int color) { return this; }

        public Builder setClauseLayoutResID(int layout, String returnId) { return this; }

        public Builder setNavTextSize(int size) { return this; }

        public Builder setNavTextColor(int color) { return this; }

        public GenAuthThemeConfig build() {
            return config;
        }
    }
}
