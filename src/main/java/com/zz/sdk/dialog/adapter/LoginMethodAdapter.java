/*
 * Builds grid cells for a list of LoginMethod entries: each cell is a vertical LinearLayout made
 * in code, with a 48dp icon on an oval disc above a rounded label, both filled with the method's
 * background colour. getCount, getItem and getView all read the list that was passed in, which is
 * kept as given, not copied, and an item's id is simply its position.
 */
package com.zz.sdk.dialog.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.model.LoginMethod;

import java.util.List;

/** Grid adapter showing each login method as an icon on a coloured disc above a coloured label. */
public class LoginMethodAdapter extends BaseAdapter {

    private final Context context;
    private final List<LoginMethod> methods;

    public LoginMethodAdapter(Context context, List<LoginMethod> methods) {
        this.context = context;
        this.methods = methods;
    }

    @Override
    public int getCount() {
        return methods.size();
    }

    @Override
    public LoginMethod getItem(int position) {
        return methods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not used; each call builds a new cell from scratch.
        LoginMethod method = methods.get(position);
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(0, dp(6), 0, dp(6));

        ImageView icon = new ImageView(context);
        // The oval is drawn in a 48x48 dp view, so it appears as a circle, and the 6dp padding
        // keeps the icon inside the disc.
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(method.getBgColor());
        icon.setBackground(disc);
        icon.setImageResource(method.getIconRes());
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(6), dp(6), dp(6), dp(6));
        item.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView name = new TextView(context);
        name.setText(method.getName());
        name.setTextColor(method.getTextColor());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setSingleLine(true);
        // Same colour as the disc; the 10dp corner radius turns the label background into a pill
        // around the single-line text.
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(method.getBgColor());
        pill.setCornerRadius(dp(10));
        name.setBackground(pill);
        name.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        item.addView(name, lp);
        return item;
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density and rounds: 48dp at density 2.75 gives 132
        // px, 6dp at density 1.5 gives 9 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
