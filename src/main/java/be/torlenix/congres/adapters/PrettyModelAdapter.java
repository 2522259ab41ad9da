/*
 * Adapts a list of localizable models for a ListView. Count, items and ids are read straight from
 * the list. getView shows each model's title and image in a reused or newly inflated row.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.utils.AsyncImageLoader;

import java.util.List;

/**
 * Rows for a mixed list of items (sessions, exhibitors, sponsors, users...): each shows its
 * title and its image. LocationFilterDialog puts it under section headers.
 */
public class PrettyModelAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<BaseLocalizableModel> list;

    public PrettyModelAdapter(Context context, List<BaseLocalizableModel> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BaseLocalizableModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item click listeners receive the model's own id, not the position.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.facilities_list_row, parent, false);
        BaseLocalizableModel model = list.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(model.getTitle());
        // No holder or image tag is kept. The views are looked up and displayImage is called on
        // every getView, even when a reused row already shows that image.
        AsyncImageLoader.displayImage((ImageView) convertView.findViewById(R.id.image), model.getImage());
        return convertView;
    }
}
