/*
 * Holds one shared CryptoSession built from a session id and uses it to wrap request data. The
 * encrypted key and IV are sent alongside the encrypted payload and the configured game key.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.security.GeneralSecurityException;

public class GameServiceSession {
    public static final JULLogger LOGGER = JUL.getLogger("GameService");
    public static final GameServiceSession INSTANCE = new GameServiceSession();

    private CryptoSession crypto;

    /**
     * Any exception from CryptoSession is printed and swallowed and crypto is left unchanged, so
     * isReady stays false after a failed first attempt.
     */
    public void initCrypto(String sid) {
        try {
            crypto = new CryptoSession(sid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        return crypto != null;
    }

    /**
     * Callers need isReady() to be true first; while crypto is still null, the first put throws a
     * NullPointerException.
     */
    public ChainedMap<String, String> buildParams(String datum) throws GeneralSecurityException {
        ChainedMap<String, String> params = new ChainedMap<>();
        params.put("es", crypto.encryptedKey);
        params.put("eiv", crypto.encryptedIv);
        params.put("data", crypto.encrypt(datum));
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());

        return params;
    }

    public CryptoSession getCrypto() {
        return crypto;
    }
}
