package com.bratania.inc.gema.takbir2018;

import com.bratania.inc.gema.takbir2018.databinding.ItemBinding;

/**
 * Fills a dashboard item's views.
 */
public interface ItemBindingUtils {

    void bind(ItemBinding binding, String title, int imageResId);
}
