/*
 * Toolbar with helpers to set its background and tint its navigation and overflow icons.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The toolbar of a detail screen, holding its title view.
 */
public class ToolbarView extends Toolbar {

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBg(Drawable background) {
        setBackground(background);
    }

    public void setIconsColor(int color) {
        for (Drawable icon : new Drawable[] {getNavigationIcon(), getOverflowIcon()}) {
            // A missing icon is null and skipped; mutate keeps the tint from spreading to other
            // views sharing the drawable, and SRC_ATOP keeps the icon's shape.
            if (icon != null) {
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
