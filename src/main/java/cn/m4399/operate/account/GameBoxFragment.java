/*
 * Lets a GameBoxLogin start the game box's login from this fragment, so the game box's answer
 * arrives in onActivityResult and is handed on with the hosting activity.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Invisible relay in OperateActivity: starts the game box's login and hands its answer back.
 */
public class GameBoxFragment extends Fragment {
    private final GameBoxLogin login = new GameBoxLogin();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches only on first creation; a recreated fragment waits for the pending result
        // instead of starting the game box again.
        if (savedInstanceState == null) {
            login.startGameBox(this, getArguments().getString(GameBoxLogin.ACTION_OAUTH));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        login.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }
}
