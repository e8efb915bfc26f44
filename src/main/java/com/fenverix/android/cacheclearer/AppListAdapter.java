/*
 * Backs a list view with App rows: each row shows the app's name, its formatted cache size and its
 * icon, and rows alternate between two stripe backgrounds by position. The caller swaps in a new
 * list with refresh(list), or calls refresh() after changing the current list in place; item ids
 * are simply positions.
 */
package com.fenverix.android.cacheclearer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenverix.android.cacheclearer.api.Utils;
import com.fenverix.android.cacheclearer.bean.App;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

    private ArrayList<App> apps;
    private LayoutInflater inflater;

    public AppListAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        ctx.getResources().getColor(R.color.stripe1);
        apps = new ArrayList<App>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is and only a null convertView inflates a new one, so
        // every view below is set again on each call.
        View ret = convertView;

        if (ret == null) {
            ret = inflater.inflate(R.layout.row, null);
        }

        TextView name = (TextView) ret.findViewById(R.id.name);
        TextView cacheSize = (TextView) ret.findViewById(R.id.cache_size);
        ImageView icon = (ImageView) ret.findViewById(R.id.icon);

        // position must lie within the list, or ArrayList.get throws.
        App app = apps.get(position);
        name.setText(app.name);
        cacheSize.setText("Cache  \n" + Utils.formatMemoryDisplayText(app.cacheSize));
        icon.setBackgroundDrawable(app.icon);

        // alternate row background colors
        if (position % 2 == 0) {
            // Set on every call because a recycled row keeps the stripe of the position it last
            // showed; e.g. position 4 gets stripe1, position 5 gets stripe2.
            ret.setBackgroundResource(R.color.stripe1);
        } else {
            ret.setBackgroundResource(R.color.stripe2);
        }

        return ret;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refresh(ArrayList<App> apps) {
        // Keeps the caller's list object itself, not a copy, so later in-place changes appear
        // after refresh().
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
