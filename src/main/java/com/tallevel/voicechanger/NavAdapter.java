/*
 * Renders navigation drawer rows from NavItem objects, inflating nav_drawer_item for enabled items
 * and returning an empty placeholder View for disabled ones. The view tag tells the row kinds
 * apart: the String "hidden" marks a placeholder and a ViewHolder marks an inflated row, and
 * getView recycles a convertView only when it is of the kind the item needs.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallevel.voicechanger.kids.R;

import java.util.List;

/**
 * Navigation drawer adapter
 */
public class NavAdapter extends ArrayAdapter<NavItem> {

    public List<NavItem> items;

    public NavAdapter(Context context, List<NavItem> items) {
        super(context, R.layout.nav_drawer_item, R.id.titleTextView, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NavItem item = getItem(position);
        View rowView;
        if (!item.isEnabled()) {
            // A recycled placeholder is reused as is; an inflated row is never handed back for a
            // disabled item, so its old contents cannot show.
            if (convertView != null && convertView.getTag() instanceof String && "hidden".equals(convertView.getTag())) {
                rowView = convertView;
            }
            else {
                rowView = new View(getContext());
                rowView.setTag("hidden");
            }
        }
        else {
            // A placeholder has none of the row's child views, so it is replaced by a fresh
            // inflation rather than bound.
            if ((convertView == null) || ((convertView.getTag() instanceof String) && "hidden".equals(convertView.getTag()))) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.nav_drawer_item, parent, false);
            }
            else {
                rowView = convertView;
            }

            // Views reaching here are inflated rows, whose tag is either a ViewHolder or, right
            // after inflation, null.
            ViewHolder holder = (ViewHolder) rowView.getTag();
            if (null == holder) {
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            }

            holder.iconView.setImageResource(item.getIconRes());
            holder.titleView.setText(item.getTitleRes());
            // A null subtitle hides the view; the text is set only when present, since passing a
            // null Integer to setText would fail on unboxing.
            holder.subtitleView.setVisibility(item.getSubtitleRes() != null ? View.VISIBLE : View.GONE);
            if (item.getSubtitleRes() != null) {
                holder.subtitleView.setText(item.getSubtitleRes());
            }
            holder.separatorView.setVisibility(item.isSeparator() ? View.VISIBLE : View.GONE);
            holder.newBadgeView.setVisibility(item.isNewBadge() ? View.VISIBLE : View.GONE);
        }

        return rowView;
    }

    class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        TextView newBadgeView;
        View separatorView;
        ViewHolder(View root) {
            iconView = (ImageView) root.findViewById(R.id.iconImageView);
            titleView = (TextView) root.findViewById(R.id.titleTextView);
            subtitleView = (TextView) root.findViewById(R.id.subtitleTextView);
            newBadgeView = (TextView) root.findViewById(R.id.newTextView);
            separatorView = root.findViewById(R.id.separatorView);
        }
    }
}
