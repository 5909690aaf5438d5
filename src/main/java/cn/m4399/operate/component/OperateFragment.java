package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * A native page of {@link OperateActivity}.
 */
public abstract class OperateFragment extends AbsFragment {
}
