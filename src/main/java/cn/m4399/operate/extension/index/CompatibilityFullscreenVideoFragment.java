/*
 * Plays the video at the "VIDEO_URL" argument in a centred VideoView on a black background, with
 * media controls, and closes itself when playback ends. When the hosting activity finishes, it
 * broadcasts the user centre's recover-video action.
 */
package cn.m4399.operate.extension.index;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * Plays a page's video (argument "VIDEO_URL") full screen; when it closes, the user centre
 * resumes its own video policy.
 */
public class CompatibilityFullscreenVideoFragment extends AbsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.BLACK);
        VideoView video = new VideoView(getActivity());
        root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        video.setMediaController(new MediaController(getActivity()));
        video.setOnCompletionListener(mp -> close());
        // The arguments must carry VIDEO_URL; it is parsed and playback starts at once.
        video.setVideoURI(Uri.parse(getArguments().getString("VIDEO_URL")));
        video.start();
        // Also stored in rootView, the field AbsFragment holds for the fragment's view.
        return rootView = root;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // Sent after the base finish handling, so whatever listens for this action in the user
        // centre can resume its video.
        getActivity().sendBroadcast(new Intent(UserCenterDialog.recoverVideoAction));
    }
}
