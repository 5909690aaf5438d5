/*
 * Wraps the OperateCenter SDK behind one static instance, ins. init builds the SDK config (game
 * key, portrait orientation, notch support, floating-window style and position) and then
 * initialises the SDK with global listeners. login opens the SDK login flow. userToMap flattens a
 * User for the script side, and destoySDKandExitGame ends the whole app.
 */
package org.egret.launcher.king4399;

import android.app.Activity;
import android.content.res.Configuration;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

import java.util.Hashtable;
import java.util.Map;

public class PT {
    public static PT ins = new PT();

    /**
     * The config is set on the shared OperateCenter before init is called, so init runs with these
     * options in place.
     */
    public void init(final Activity activity, final JsProxy proxy) {
        final OperateCenter mOpeCenter=OperateCenter.getInstance();
        mOpeCenter.setConfig(new OperateConfig.Builder(activity)
                .setGameKey("GAME_KEY")
                .setDebugEnabled(false)                     // 设置是否开启Debug模式
                .setOrientation(Configuration.ORIENTATION_PORTRAIT)       // 竖屏
                .setSupportExcess(true)                     //登录界面是否支持异形屏
                .setPopLogoStyle(OperateConfig.PopLogoStyle.POPLOGOSTYLE_ONE) //设置悬浮窗的样式
                .setPopWinPosition(OperateConfig.PopWinPosition.POS_LEFT)   //设置悬浮窗的展现位置
                .build());                                  // 创建init需要的OperateConfig对象
        mOpeCenter.init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isSuccess, User user) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isSuccess, User user) {
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
            }
        });
    }

    public void login(final Activity activity, final JsProxy proxy) {
        final OperateCenter mOpeCenter=OperateCenter.getInstance();
        mOpeCenter.login(activity, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int code, User user) {
            }
        });
    }

    /**
     * Returns null for a null user. A null phone is stored as "" because Hashtable rejects null
     * values. Other fields are stored exactly as their getters return them.
     */
    public Map<String, Object> userToMap(User user) {
        if(user==null){
            return null;
        }
        Map<String,Object> data=new Hashtable<>();
        data.put("name",user.getName());
        data.put("nick",user.getNick());
        data.put("phoneBound",user.getPhone()!=null?user.getPhone():"");
        data.put("state",user.getState());
        data.put("uid",user.getUid());
        data.put("idCardState",user.getIdCardState());
        data.put("isIdCheckedReal",user.isIdCheckedReal());
        data.put("isIdCardEditable",user.isIdCardEditable());
        return data;
    }

    public void destroy() {
        OperateCenter.getInstance();
    }

    /**
     * Finishes this activity and all activities below it in the task, then ends the process with
     * status 0. Code after this call does not run.
     */
    public void destoySDKandExitGame(Activity activity)
    {
        activity.finish();
        activity.finishAffinity();
        System.exit(0);
    }
}
