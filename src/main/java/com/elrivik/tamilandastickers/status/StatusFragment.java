/*
 * Shows the .jpg and .mp4 files in WhatsApp/Media/.Statuses on external storage in the grid from
 * StickersFragment.imageGrid, sorted by path. A tap passes the tapped URI to PlayStatusActivity.
 * With DO_REFRESH set, onResume reloads the same adapter in place.
 */
package com.elrivik.tamilandastickers.status;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.elrivik.tamilandastickers.main.StickersFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The WhatsApp tab: a grid of the statuses (.jpg, .mp4) that WhatsApp keeps. A tap opens one in
 * PlayStatusActivity. The folder is read when the page is created and, with the DO_REFRESH
 * argument, again on every resume.
 */
public class StatusFragment extends Fragment {

    /**
     * This is the same adapter imageGrid created, kept so onResume and the click listener share
     * one list.
     */
    private ArrayAdapter<Uri> adapter;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = StickersFragment.imageGrid(requireContext(), readStatuses());
        // getAdapter returns a ListAdapter, and the unchecked cast holds because imageGrid always
        // installs an ArrayAdapter of URIs.
        adapter = (ArrayAdapter<Uri>) grid.getAdapter();
        // The extra carries the URI string for images as well as videos.
        grid.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(requireContext(), PlayStatusActivity.class)
                        .putExtra("VIDEO_URI", adapter.getItem(position).toString())));
        return grid;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requireArguments().getBoolean("DO_REFRESH")) {
            // Clearing and refilling the adapter, rather than replacing it, keeps the click
            // listener reading the current list.
            adapter.clear();
            adapter.addAll(readStatuses());
        }
    }

    private static List<Uri> readStatuses() {
        // The suffix test is case-sensitive, so a.JPG is skipped. listFiles gives null when the
        // folder is missing or unreadable, which yields an empty list.
        File[] files = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
                .listFiles((dir, name) -> name.endsWith(".jpg") || name.endsWith(".mp4"));
        List<Uri> statuses = new ArrayList<>();
        if (files != null) {
            // Sorting keeps positions stable between reads: a.jpg comes before b.mp4, so a tap on
            // position 1 opens b.mp4.
            Arrays.sort(files);
            for (File file : files) {
                statuses.add(Uri.fromFile(file));
            }
        }
        return statuses;
    }
}
