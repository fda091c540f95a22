package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A list of square image items (themes, filters, backgrounds, emoji). A tap reports the position
 * and, with highlightSelection, gives that item selectedColor and the others normalColor.
 */
public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnThemeSelectedListener {
        void onThemeSelected(int position);
    }

    private final int[] ids;
    private final OnThemeSelectedListener listener;
    private final int normalColor;
    private final int selectedColor;
    private final boolean cropImages;
    private final boolean highlightSelection;
    // Position 0 (the "none" entry in the callers' lists) starts chosen.
    private int selectedPosition;

    public ThemeAdapter(int[] ids, OnThemeSelectedListener listener, int normalColor, int selectedColor, boolean cropImages, boolean highlightSelection) {
        this.ids = ids;
        this.listener = listener;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.cropImages = cropImages;
        this.highlightSelection = highlightSelection;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // A 64dp square with 4dp padding, so the highlight shows as a frame: at density 3 that is
        // 192 px with 12 px of frame.
        float density = parent.getResources().getDisplayMetrics().density;
        int size = (int) (64 * density);
        int padding = (int) (4 * density);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(cropImages ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(imageView) {
        };
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (highlightSelection) {
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    notifyItemChanged(position);
                }
                listener.onThemeSelected(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageView imageView = (ImageView) holder.itemView;
        imageView.setImageResource(ids[position]);
        if (highlightSelection) {
            imageView.setBackgroundColor(position == selectedPosition ? selectedColor : normalColor);
        }
    }

    @Override
    public int getItemCount() {
        return ids.length;
    }
}
