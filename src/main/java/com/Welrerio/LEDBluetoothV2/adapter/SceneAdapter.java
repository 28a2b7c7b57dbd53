/*
 * Fills a list of scenes, each row showing a name and a thumbnail read from the app's external
 * pictures folder. The last list entry is treated as an add tile: it shows an add icon, and its
 * clicks and long presses reach SceneActionListener with isAdd true. Every other row reports
 * false. The positions passed to the listener are list indexes.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneItem;
import com.Welrerio.LEDBluetoothV2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SceneAdapter extends BaseAdapter {

    Context context;
    List<SceneItem> items;
    LayoutInflater inflater;
    SceneActionListener listener;
    AssetManager assets;

    /**
     * The inflater and assets are set only when a context is given; a null item list becomes an
     * empty one.
     */
    public SceneAdapter(Context context, SceneActionListener listener, List<SceneItem> items) {
        this.listener = listener;
        if (context != null) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.assets = this.context.getAssets();
        }
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    /**
     * Looks the image up by the item's uniId through SettingsStore. When no bitmap comes back, the
     * image view keeps whatever the layout supplies.
     */
    private void loadThumbnail(int position, ImageView imageView) {
        File externalFilesDir = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Bitmap bitmap = SettingsStore.peekInstance().loadImage(this.items.get(position).getUniId(), externalFilesDir);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void setItemClickListeners(View view, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // items.size() is read at click time, so with 3 items only position 2 counts as
                // the add tile.
                if (position == items.size() - 1) {
                    listener.onItemClick(position, true);
                } else {
                    listener.onItemClick(position, false);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (position == items.size() - 1) {
                    listener.onItemLongPress(position, true);
                } else {
                    listener.onItemLongPress(position, false);
                }
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for each call, so the listeners attached next always belong to
        // this position.
        View view = this.inflater.inflate(R.layout.uc_cell_scene_item, null);
        this.setItemClickListeners(view, position);
        TextView tvName = view.findViewById(R.id.uc_cell_scene_item_textView1);
        ImageView imageView = view.findViewById(R.id.uc_cell_scene_item_imageView1);
        // The add tile gets only the icon; its name label and thumbnail are left unset.
        if (position == this.items.size() - 1) {
            imageView.setImageResource(R.drawable.ic_add);
        } else {
            tvName.setText(this.items.get(position).getName());
            this.loadThumbnail(position, imageView);
        }
        return view;
    }

    public interface SceneActionListener {
        void onItemLongPress(int index, boolean isAdd);

        void onItemClick(int index, boolean isAdd);
    }
}
