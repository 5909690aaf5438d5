/*
 * Stand-in for the China Telecom one-key login SDK: the layout of the auth page and the ids of
 * its views (return, number, brand, login button, loading, login text, other way, privacy box,
 * privacy text).
 */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    int authLayoutId;
    int[] authViewIds;
    int enterAnim;
    int exitAnim;
    int finishEnterAnim;
    int finishExitAnim;

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int layoutId) {
            config.authLayoutId = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int returnId, int numberId, int brandId, int loginId, int loadingId,
                                              int loginTextId, int otherWayId, int checkBoxId, int privacyTextId) {
            config.authViewIds = new int[]{returnId, numberId, brandId, loginId, loadingId, loginTextId, otherWayId,
                    checkBoxId, privacyTextId};
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacyId, int cancelId, int confirmId) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int returnId, int progressId, int webviewId) {
            return this;
        }

        public Builder setStartActivityTransition(int enter, int exit) {
            config.enterAnim = enter;
            config.exitAnim = exit;
            return this;
        }

        public Builder setFinishActivityTransition(int enter, int exit) {
            config.finishEnterAnim = enter;
            config.finishExitAnim = exit;
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
