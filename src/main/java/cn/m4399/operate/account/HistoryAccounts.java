/*
 * Keeps a persisted, comma-separated list of recent account names with the newest first, holding
 * at most five distinct entries.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.persist.SdkProperties;

/**
 * 游戏帐号历史记录的管理。
 */
class HistoryAccounts {
    private static final String HISTORY_UNIT = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final int MAX_HISTORY = 5;

    static void addHistoryAccount(String account) {
        final SdkProperties prop = SdkProperties.fromUnit(HISTORY_UNIT);

        String history = prop.get(KEY_ACCOUNTS, "");

        if (history == null) {
            // history is empty.
            prop.put(KEY_ACCOUNTS, account);
            return;
        }

        String[] array = history.split(",");

        // Construct a new history without the oldest and duplicate account.
        StringBuilder newHistory = new StringBuilder(account);
        int count = 0;
        for (String acc : array) {
            // The new account always comes first and its older copy is skipped. Empty pieces are
            // dropped and at most four older ones are kept. For example, "a,b,c,d,e" plus "c"
            // gives "c,a,b,d,e", and plus "f" gives "f,a,b,c,d".
            if (!account.equals(acc) && !acc.isEmpty() && count < MAX_HISTORY - 1) {
                ++count;
                newHistory.append(",").append(acc);
            }
        }

        prop.put(KEY_ACCOUNTS, newHistory.toString()).apply();
    }

    static String getHistoryAccounts() {
        return SdkProperties.fromUnit(HISTORY_UNIT).get(KEY_ACCOUNTS, "");
    }
}
