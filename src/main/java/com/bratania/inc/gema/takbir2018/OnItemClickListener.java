package com.bratania.inc.gema.takbir2018;

import android.view.View;

/**
 * A tap on a dashboard item.
 */
public interface OnItemClickListener {

    void onItemClick(View clickedView, ItemViewHolder vh);
}
