package com.bratania.inc.gema.takbir2018;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * The holder of one dashboard item and its binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
