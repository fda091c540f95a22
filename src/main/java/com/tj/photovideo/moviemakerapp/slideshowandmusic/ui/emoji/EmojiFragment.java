package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.emoji;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.EditorActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter.ThemeAdapter;

/**
 * A grid of emoji images. A pick puts the emoji on the photo as a sticker.
 */
public class EmojiFragment extends Fragment {

    private static final int[] EMOJI_IDS = {R.drawable.emoji_1, R.drawable.emoji_2, R.drawable.emoji_3, R.drawable.emoji_4, R.drawable.emoji_5, R.drawable.emoji_6,
            R.drawable.emoji_7, R.drawable.emoji_8, R.drawable.emoji_9, R.drawable.emoji_10, R.drawable.emoji_11, R.drawable.emoji_12};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        // Five 64dp items a row fit a 320dp-wide screen; the 12 emoji take three rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        // Every pick adds another sticker, so no item stays highlighted.
        recyclerView.setAdapter(new ThemeAdapter(EMOJI_IDS, new ThemeAdapter.OnThemeSelectedListener() {
            @Override
            public void onThemeSelected(int position) {
                ((EditorActivity) getActivity()).addSticker(EMOJI_IDS[position]);
            }
        }, 0, 0, false, false));
        return recyclerView;
    }

    /** True after show(): the editor adds the grid hidden. */
    public boolean isShowing() {
        return isAdded() && !isHidden();
    }

    /** Shows the grid the editor added hidden. */
    public void show() {
        getFragmentManager().beginTransaction().show(this).commit();
    }
}
