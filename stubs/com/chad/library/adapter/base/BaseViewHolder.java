/*
 * Stand-in for the BaseRecyclerViewAdapterHelper library's view holder (v2 API): see
 * BaseQuickAdapter.java beside it.
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View view) {
        super(view);
    }

    public BaseViewHolder setImageResource(int viewId, int imageResId) {
        ImageView view = itemView.findViewById(viewId);
        view.setImageResource(imageResId);
        return this;
    }
}
