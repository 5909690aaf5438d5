package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The activity every SDK page is started in.
 */
public class OperateActivity extends AbsActivity {
}
