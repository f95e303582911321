/*
 * Inflates the item layout and holds its root, image and title views in public fields. The views
 * are looked up once by id when the binding is built.
 */
package com.bratania.inc.gema.takbir2018.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratania.inc.gema.takbir2018.R;

/**
 * The binding of layout/item.xml, as data binding generates it.
 */
public class ItemBinding extends ViewDataBinding {

    public View itemRoot;
    public ImageView itemImage;
    public TextView itemTitle;

    private ItemBinding(View root) {
        super(root);
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    /**
     * attachToParent goes to the inflater unchanged. With true the inflater returns the parent,
     * which then becomes the binding's root.
     */
    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ItemBinding(inflater.inflate(R.layout.item, parent, attachToParent));
    }
}
