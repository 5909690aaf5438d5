/*
 * Returns the logged-in user as a PtUser when the SDK is valid, with every occurrence of the
 * avatar pattern's from text in the avatar URL replaced by its to text; otherwise returns an empty
 * PtUser.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

public class PtUserProvider {
    public static PtUser currentUser() {
        if (SdkProvider.getInstance().isValid()) {
            ProviderConfig.AvatarPattern pattern = SdkProvider.getInstance().getConfig().avatarPattern;

            UserModel loggedUser = SdkProvider.getInstance().getUser();
            String avatar = loggedUser.avatar.replace(pattern.from, pattern.to);

            return new PtUser(loggedUser.uid, loggedUser.nick, avatar);
        }

        return new PtUser();
    }
}
