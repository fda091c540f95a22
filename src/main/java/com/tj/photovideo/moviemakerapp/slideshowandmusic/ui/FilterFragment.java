package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter.ThemeAdapter;

/**
 * A horizontal list of filter images. A pick hands the image to the activity, which lays it over
 * the photo; "none" hands it -1 to clear it.
 */
public class FilterFragment extends Fragment {

    public interface OnFilterChangeListener {
        void setBackgroundPhoto(int resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int[] imageIds = getImageIds();
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new ThemeAdapter(imageIds, new ThemeAdapter.OnThemeSelectedListener() {
            @Override
            public void onThemeSelected(int position) {
                // Position 0 is "none".
                ((OnFilterChangeListener) getActivity()).setBackgroundPhoto(position == 0 ? -1 : imageIds[position]);
            }
        }, getResources().getColor(R.color.trgb_262626), getResources().getColor(R.color.app_orange), false, true));
        return recyclerView;
    }

    /** The images offered, "none" first. */
    protected int[] getImageIds() {
        return new int[]{R.drawable.icon_none, R.drawable.filter_1, R.drawable.filter_2, R.drawable.filter_3, R.drawable.filter_4, R.drawable.filter_5, R.drawable.filter_6};
    }

    /** Added hidden by the activity; true once show() has run. */
    public boolean isShowing() {
        return isAdded() && !isHidden();
    }

    /** Shows the list, as the activity added it hidden. */
    public void show() {
        getFragmentManager().beginTransaction().show(this).commit();
    }
}
