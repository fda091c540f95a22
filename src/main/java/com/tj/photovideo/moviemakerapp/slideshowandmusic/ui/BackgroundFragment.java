package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;

/**
 * The filter list with background images instead; picks reach the same setBackgroundPhoto.
 */
public class BackgroundFragment extends FilterFragment {

    @Override
    protected int[] getImageIds() {
        return new int[]{R.drawable.icon_none, R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5, R.drawable.bg_6};
    }
}
