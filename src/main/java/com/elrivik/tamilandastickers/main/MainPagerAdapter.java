package com.elrivik.tamilandastickers.main;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elrivik.tamilandastickers.status.StatusFragment;

/**
 * Page 0 is the stickers grid, page 1 the WhatsApp statuses, in the order of MainActivity's tab
 * icons. doRefresh is handed to the statuses page.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final boolean doRefresh;

    public MainPagerAdapter(Context context, FragmentManager fm, boolean doRefresh) {
        super(fm);
        this.doRefresh = doRefresh;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new StickersFragment();
        }
        Bundle args = new Bundle();
        args.putBoolean("DO_REFRESH", doRefresh);
        StatusFragment fragment = new StatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
