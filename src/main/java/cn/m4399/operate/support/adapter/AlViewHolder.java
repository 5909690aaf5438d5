package cn.m4399.operate.support.adapter;

import android.view.View;

/**
 * Holds the views of one list row: found once in {@link #initView}, filled per item in
 * {@link #bindData}.
 */
public abstract class AlViewHolder<T> {

    /**
     * Called once per inflated row. Keep the found views in fields for bindData.
     */
    protected abstract void initView(View convertView);

    /**
     * Called for every item shown, including reused rows.
     */
    protected abstract void bindData(int position, T item);
}
