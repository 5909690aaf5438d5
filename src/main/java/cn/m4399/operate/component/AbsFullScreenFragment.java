package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * A native page filling its host activity.
 */
public abstract class AbsFullScreenFragment extends AbsFragment {
}
