package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;

/**
 * The text panel: a field and an Add button. Add hands the field to the activity, which draws
 * the typed text into a sticker.
 */
public class TextEditorFragment extends Fragment {

    public interface OnTextEditorListener {
        void addTextSticker(EditText editText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_editor, container, false);
        final EditText editText = (EditText) view.findViewById(R.id.etText);
        view.findViewById(R.id.btnAddText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnTextEditorListener) getActivity()).addTextSticker(editText);
                // The listener hid the cursor and made the background transparent so only the
                // text went into the bitmap; the empty field gets both back for the next text.
                editText.setText("");
                editText.setCursorVisible(true);
                editText.setBackgroundColor(getResources().getColor(R.color.trgb_262626));
            }
        });
        return view;
    }

    /** The activities add the panel hidden; true once shown. */
    public boolean isShowing() {
        return isAdded() && !isHidden();
    }

    /** Shows the panel when its tab is picked. */
    public void show() {
        getFragmentManager().beginTransaction().show(this).commit();
    }
}
