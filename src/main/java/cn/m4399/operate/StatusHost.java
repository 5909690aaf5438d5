package cn.m4399.operate;

/**
 * A page that shows the page matching the session's current pay result.
 */
public interface StatusHost {
    /**
     * The page is chosen from the session's result, so that result must be set first.
     */
    void showStatusPage();
}
