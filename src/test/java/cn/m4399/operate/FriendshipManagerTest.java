package cn.m4399.operate;

import android.app.Dialog;

import com.alibaba.fastjson.JSON;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.support.Res;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.UpgradeRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Friend calls of the public FriendshipManager, answered by the stand-in server for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipManagerTest {
    private final List<Object[]> answers = new ArrayList<>();

    @After
    public void reset() {
        UpgradeRoutes.friends.clear();
        UpgradeRoutes.requests.clear();
    }

    private <T> OpeDataListener<T> listener() {
        return (code, message, data) -> answers.add(new Object[]{code, data});
    }

    private Object[] next(AppRun run, int count) {
        run.waitUntil(() -> answers.size() >= count);
        // count is 1-based: next(run, 3) waits for three answers and returns the third.
        return answers.get(count - 1);
    }

    @Test
    public void eachCallAsksTheServerForTheUser() throws Exception {
        AppRun run = AppRun.start();
        assertTrue(run.login("tester", "123456").getBooleanValue("success"));
        FriendshipManager friends = FriendshipManager.getInstance();
        friends.requestFriendship("10002", listener());
        assertEquals(200, next(run, 1)[0]);
        // The signed-in tester is uid 10001, so the stored request reads 10001>10002.
        assertTrue(UpgradeRoutes.requests.contains("10001>10002"));

        // Puts an incoming request from 10003 on the server so that handleFriendship has one to
        // accept.
        UpgradeRoutes.requests.add("10003>10001");
        friends.handleFriendship(run.activity, "10003", listener());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick(); // accept
        assertEquals(200, next(run, 2)[0]);

        friends.queryFriendship("10003", listener());
        // State 2 is what the query reports once the request from 10003 has been accepted.
        assertEquals(2, ((FriendshipModel) next(run, 3)[1]).state);
        friends.queryFriendshipPage(0, 1, listener());
        assertEquals("10003", ((FriendshipModel) next(run, 4)[1]).friends.get(0).uid);
        friends.removeFriendship("10003", listener());
        assertEquals(200, next(run, 5)[0]);
        friends.removeFriendship("10003", listener());
        // The second removal finds no friendship left and gets 404.
        assertEquals(404, next(run, 6)[0]);
    }

    @Test
    public void withoutAUserNothingIsAsked() throws Exception {
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        FriendshipManager.getInstance().queryFriendship("10002", listener());
        FriendshipManager.getInstance().queryFriendshipPage(0, 1, listener());
        FriendshipManager.getInstance().requestFriendship("10002", listener());
        // Half a second of idle time gives any stray answer a chance to arrive before both lists
        // are checked empty.
        run.idle(500);
        assertTrue(answers.isEmpty());
        assertTrue(UpgradeRoutes.requests.isEmpty());
    }
}
