/*
 * Stand-in for the pre-AndroidX data-binding runtime's ViewDataBinding, which no package registry
 * serves. It holds the bound layout's root view; generated-style bindings extend it.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
