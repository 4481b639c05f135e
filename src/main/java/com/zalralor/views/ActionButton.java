/*
 * A horizontal LinearLayout built in code with three children: the icon and label that a Type
 * picks, and a counter that stays hidden until shown.
 */
package com.zalralor.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.app_4904.R;

/**
 * A button of the action panel: its icon, which shows the selected state, its label and a counter.
 */
public class ActionButton extends LinearLayout {

    /**
     * Each constant pairs the icon drawable with the label string resource that the constructor
     * applies.
     */
    public enum Type {
        SHARE(R.drawable.ic_action_share_state, R.string.share),
        FAVORITE(R.drawable.ic_action_favorite_state, R.string.favorite),
        LIKE(R.drawable.ic_action_like_state, R.string.like),
        COMMENT(R.drawable.ic_action_comment_state, R.string.comments);

        final int icon;
        final int label;

        Type(int icon, int label) {
            this.icon = icon;
            this.label = label;
        }
    }

    private final TextView counter;

    public ActionButton(Context context, Type type) {
        super(context);
        setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setImageResource(type.icon);
        addView(icon);
        TextView label = new TextView(context);
        label.setText(type.label);
        addView(label);
        counter = new TextView(context);
        // GONE rather than INVISIBLE, so the hidden counter takes no room and the icon and label
        // stay centred.
        counter.setVisibility(View.GONE);
        addView(counter);
    }

    /**
     * Sets the text only; the counter appears after setCounterVisible(true).
     */
    public void setCounterValue(String value) {
        counter.setText(value);
    }

    public void setCounterVisible(boolean visible) {
        counter.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
