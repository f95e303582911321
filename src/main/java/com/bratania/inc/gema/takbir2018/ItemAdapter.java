/*
 * Supplies one grid cell per dashboard entry. Titles and images come from fixed resource arrays
 * and are bound through the activity's binding utilities. The activity must also implement
 * DashboardCallbacks. Each cell's height comes from the screen width and the activity's spanCount,
 * not from the measured grid.
 */
package com.bratania.inc.gema.takbir2018;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratania.inc.gema.takbir2018.databinding.ItemBinding;

/**
 * The dashboard's items: one per class of the dashboard, with its title and image, sized to the
 * given aspect ratio.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final DashboardActivity activity;
    private final DashboardCallbacks callbacks;
    private final OnItemClickListener listener;
    private final float heightPerWidth;
    private final String[] titles;
    private final TypedArray images;
    private final int itemCount;

    public ItemAdapter(DashboardActivity activity, OnItemClickListener listener, String aspectRatio) {
        this.activity = activity;
        this.listener = listener;
        String[] ratio = aspectRatio.split(":");
        // The ratio is given as width:height, so "4:3" gives 0.75; a string without a colon throws
        // here.
        heightPerWidth = Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]);
        titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        images = activity.getResources().obtainTypedArray(R.array.activity_000_images);
        callbacks = (DashboardCallbacks) activity;
        // Only entries that have both a title and a class are shown: 5 titles and 4 classes give 4
        // items.
        itemCount = Math.min(titles.length, callbacks.getClassNamesArray(activity).length);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the holder, from which the listener can read the tapped item's position.
                listener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Screen width in pixels, divided by the column count and multiplied by the ratio: 1080px,
        // 3 columns and 0.75 give 270px.
        params.height = Math.round(holder.itemView.getResources().getDisplayMetrics().widthPixels
                / (float) activity.spanCount * heightPerWidth);
        // A position beyond the image array falls back to the launcher icon.
        callbacks.getItemBindingUtils().bind((ItemBinding) holder.binding, titles[position],
                images.getResourceId(position, R.drawable.ic_launcher));
    }
}
