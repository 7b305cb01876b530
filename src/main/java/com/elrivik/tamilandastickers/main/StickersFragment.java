package com.elrivik.tamilandastickers.main;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The first tab: a grid of the stickers that ship in assets/stickers.
 */
public class StickersFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Uri> stickers = new ArrayList<>();
        try {
            for (String name : requireContext().getAssets().list("stickers")) {
                stickers.add(Uri.parse("file:///android_asset/stickers/" + name));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageGrid(requireContext(), stickers);
    }

    /**
     * A three-column grid of square cells, each showing one URI's image with Glide. Its adapter is
     * an ArrayAdapter of those URIs.
     */
    public static GridView imageGrid(Context context, List<Uri> uris) {
        // Integer division drops the remainder, so on a 1080-pixel-wide screen each cell is 360 by
        // 360, and on 1081 pixels it is still 360.
        int side = context.getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        // Resource id 0 is never inflated, because getView builds its own ImageView instead of
        // calling the superclass.
        grid.setAdapter(new ArrayAdapter<Uri>(context, 0, uris) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The cast holds because this adapter only ever returns ImageViews, so any
                // recycled view is one of them.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(context);
                image.setLayoutParams(new AbsListView.LayoutParams(side, side));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Glide ties the load to the view, so loading into a recycled cell replaces the
                // request it had for its previous URI.
                Glide.with(image).load(getItem(position)).into(image);
                return image;
            }
        });
        return grid;
    }
}
