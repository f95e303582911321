package com.bratania.inc.gema.takbir2018;

import com.bratania.inc.gema.takbir2018.databinding.ItemBinding;
import com.bumptech.glide.Glide;

/**
 * Sets the item's title and loads its image through Glide, so the app's Glide module applies.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    public DefaultItemBindingUtils() {
    }

    @Override
    public void bind(ItemBinding binding, String title, int imageResId) {
        binding.itemTitle.setText(title);
        Glide.with(binding.itemImage.getContext()).load(imageResId).into(binding.itemImage);
    }
}
