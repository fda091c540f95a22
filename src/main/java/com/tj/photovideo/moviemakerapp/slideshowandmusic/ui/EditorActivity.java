/*
 * Edits one photo at a time from a list of image paths passed in the intent. The chosen file is
 * decoded into currentBitmap and shown through a ModeImageView inside mainContainer, under
 * stickerLayer, which holds the background, filter-overlay and sticker views. Menu clicks in
 * onClick switch the ViewFlipper panel and highlight the matching icon. Each click either edits at
 * once (rotate, flip) or opens a hidden fragment or list whose callbacks add stickers, text,
 * backgrounds or overlays. Edits such as these call markChanged. With changes pending, switching
 * photos or pressing save asks whether to keep the work, and saving draws mainContainer into a
 * bitmap, writes it through BitmapUtil, clears the edit layers and rebuilds the thumbnail strip.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.SlideshowBaseActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.callback.FrameRenderCallback;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.callback.TaskCallback;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.system.ScreenConfig;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter.ThemeAdapter;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.emoji.EmojiFragment;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.emoji.model.StickerRecord;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.widget.StickerView;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.AppLogger;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.BitmapUtil;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.OverlayFactory;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.ViewUtil;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.view.ModeImageView;

import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends SlideshowBaseActivity implements FilterFragment.OnFilterChangeListener, TextEditorFragment.OnTextEditorListener {
    private static final String TAG = "EditorActivity";
    private ViewFlipper viewFlipper;
    private LinearLayout styleContainer;
    private View selectedStyleView;
    private LinearLayout photoListLayout;
    private TextView photoCountText;
    private LinearLayout backButton;
    private ImageView blurBackgroundView;
    private RecyclerView borderRecyclerView;
    private SeekBar sizeSeekBar;
    private SeekBar blurSeekBar;
    private TextView actionText;
    private ArrayList<String> photoPaths;
    private EmojiFragment emojiFragment;
    private TextEditorFragment textFragment;
    private BackgroundFragment backgroundFragment;
    private FilterFragment filterFragment;
    private ImageView backgroundPhotoView;
    /**
     * Square layout params for the mode view, made anew by each loadImage at screenWidth - 200 per
     * side and resized in place by sb_size; setupModeView reuses this same object, so a resize
     * survives rotate and flip.
     */
    FrameLayout.LayoutParams overlayParams;
    private ImageView filterOverlayView;
    private RelativeLayout mainContainer;
    private RelativeLayout stickerLayer;
    /**
     * Working copy of the selected photo; rotate and flip replace it, and the mode view, style
     * previews and blur are all built from it.
     */
    private Bitmap currentBitmap;
    private Bitmap flippedBitmap;
    private StickerView selectedSticker;
    private LinearLayout saveButton;
    /**
     * Set true once a save has completed.
     */
    private boolean isEdited = false;
    private ModeImageView modeImageView;
    /**
     * Drawable ids for the overlay list; position 0 (icon_none) means no overlay.
     */
    int[] filterThemeIds;
    /**
     * True from an edit (markChanged) until a save or discard (resetEditState); decides whether
     * switching photos or pressing save opens the save dialog.
     */
    private boolean hasPendingChanges = false;
    private String currentFilePath = "";
    private String savedFilePath = "";
    /**
     * Mirror style chosen in the style list, kept so rotate and flip rebuild the mode view in the
     * same style.
     */
    private int currentModeIndex = 0;
    /**
     * Index of the photo being edited; -1 until the first refreshPhotoList sets it to 0, after
     * which refreshPhotoList reselects it on each rebuild.
     */
    private int selectedPhotoIndex = -1;
    /**
     * Used only by loadFirstPhoto, which reads index 0 and then bumps this to 1.
     */
    private int loadedPhotoCount = 0;
    /**
     * Stickers added by addSticker and addTextSticker, kept so resetEditState can take them off
     * stickerLayer.
     */
    private List<StickerView> stickerViews = new ArrayList<>();
    /**
     * Menu icons in highlightMenu's index order, looked up on first use.
     */
    private View[] menuItemViews;

    private void rotateImage() {
        // Without flippedBitmap only currentBitmap is turned and shown as background; with it both
        // are turned by the same 90 degrees so they stay aligned, and the background shows
        // flippedBitmap. Four calls bring the photo back to where it started.
        if (flippedBitmap == null) {
            if (currentBitmap == null) {
                return;
            }
            currentBitmap = BitmapUtil.rotate(currentBitmap, 90f);
            blurBackgroundView.setImageBitmap(currentBitmap);
        } else {
            currentBitmap = BitmapUtil.rotate(currentBitmap, 90f);
            flippedBitmap = BitmapUtil.rotate(flippedBitmap, 90f);
            blurBackgroundView.setImageBitmap(flippedBitmap);
        }
        // Rebuilds the mode view with the turned bitmap and the current mode index.
        setupModeView(currentBitmap, currentModeIndex);
    }

    private void flipImage() {
        AppLogger.debug(TAG, "---- flipVImage = " + flippedBitmap);
        // Same two branches as rotateImage, with BitmapUtil.flip in place of the 90 degree turn.
        if (flippedBitmap == null) {
            if (currentBitmap == null) {
                return;
            }
            currentBitmap = BitmapUtil.flip(currentBitmap);
            blurBackgroundView.setImageBitmap(currentBitmap);
        } else {
            currentBitmap = BitmapUtil.flip(currentBitmap);
            flippedBitmap = BitmapUtil.flip(flippedBitmap);
            blurBackgroundView.setImageBitmap(flippedBitmap);
        }
        // Rebuilding with currentModeIndex keeps the chosen mirror style after the flip.
        setupModeView(currentBitmap, currentModeIndex);
    }

    private void saveOrFinish() {
        // With pending edits the dialog is opened for the current index, so Save writes this photo
        // and then reselects it; without them the screen closes with RESULT_OK.
        if (hasPendingChanges) {
            showSaveDialog(selectedPhotoIndex);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows a copy of the photo blurred by the slider's level in the background. Level 0 shows
     * the photo as it is.
     */
    private void applyBlur(float intensity) {
        if (currentBitmap != null) {
            // The result is only shown, not stored, so each new level is applied to the unblurred
            // currentBitmap instead of stacking; the float is cast to int, e.g. a slider level of
            // 37 reaches blur as 37.
            blurBackgroundView.setImageBitmap(BitmapUtil.blur(currentBitmap, (int) intensity));
        }
    }

    private void setCurrentSticker(StickerView stickerView) {
        // Only one sticker is in edit state at a time: the previous one is taken out before the
        // new one is put in.
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
        selectedSticker = stickerView;
        selectedSticker.setInEdit(true);
    }

    private void loadImage(String selectedFilePath) {
        // decodeFile gets the screen width as its size argument; a null result skips all setup
        // below and shows the error toast.
        Bitmap decodedBitmap = BitmapUtil.decodeFile(selectedFilePath, ScreenConfig.screenWidth);

        if (decodedBitmap != null) {
            BitmapRecycler.track(decodedBitmap);

            // Overlay side is 200 px less than the screen width, e.g. 1080 - 200 = 880 px square,
            // centred in its holder; it must exist before setupModeView, which adds the mode view
            // with these params.
            overlayParams = new FrameLayout.LayoutParams(ScreenConfig.screenWidth - 200, ScreenConfig.screenWidth - 200);
            overlayParams.leftMargin = 0;
            overlayParams.topMargin = 0;
            overlayParams.gravity = Gravity.CENTER;
            currentBitmap = decodedBitmap;
            setupModeView(currentBitmap, 0);
            blurBackgroundView.setImageBitmap(currentBitmap);

            // The background and filter overlay views are made once and added to stickerLayer in
            // this order, so the overlay draws above the background image and stickers added later
            // draw above both; later loads only clear their images.
            if (backgroundPhotoView == null) {
                backgroundPhotoView = OverlayFactory.createImageView(this, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenWidth);
                stickerLayer.addView(backgroundPhotoView);
            } else {
                backgroundPhotoView.setImageBitmap(null);
            }

            if (filterOverlayView == null) {
                filterOverlayView = OverlayFactory.createImageView(this, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenWidth);
                stickerLayer.addView(filterOverlayView);
            } else {
                filterOverlayView.setImageBitmap(null);
            }
            // The slider spans 0 to the screen width and starts at the overlay's side; setProgress
            // runs before the new listener is attached.
            sizeSeekBar.setMax(ScreenConfig.screenWidth);
            sizeSeekBar.setProgress(ScreenConfig.screenWidth - 200);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int width, boolean fromUser) {
                    // Odd widths are rounded up to even, e.g. 881 becomes 882; since overlayParams
                    // is the object the current mode view was added with, setting it again resizes
                    // the view in place.
                    if (width % 2 != 0) {
                        width++;
                    }
                    overlayParams.height = width;
                    overlayParams.width = width;
                    modeImageView.setLayoutParams(overlayParams);
                }
            });
            return;
        }
        Toast.makeText(this, "Error: Image not found", Toast.LENGTH_SHORT).show();
    }

    private void selectPhoto(int photoIndex) {
        // Pending edits stop the switch; the dialog gets the target index and, after Save or
        // Discard, the target is loaded with the edits cleared.
        if (hasPendingChanges) {
            showSaveDialog(photoIndex);
            return;
        }
        // Shows the selection overlay on the chosen thumbnail and hides it on the rest; each child
        // is a RelativeLayout inflated by refreshPhotoList.
        for (int i = 0; i < photoListLayout.getChildCount(); i++) {
            View overlayView = ((RelativeLayout) photoListLayout.getChildAt(i)).findViewById(R.id.viewOverlay);
            if (photoIndex == i) {
                overlayView.setVisibility(View.VISIBLE);
            } else {
                overlayView.setVisibility(View.GONE);
            }
        }
        selectedPhotoIndex = photoIndex;
        loadPhotoAt(photoIndex);
    }

    private void showSaveDialog(final int photoIndex) {
        // photoIndex is the photo to show afterwards: the tapped thumbnail when called from
        // selectPhoto, or the current one when called from saveOrFinish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to save changes ?").setTitle("Save Changes").setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveEditedPhoto(photoIndex);
            }
        }).setNegativeButton("Discard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Must be cleared before selectPhoto, or the same dialog would open again. The
                // reset also takes the stickers off the layer.
                resetEditState();
                selectPhoto(photoIndex);
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling keeps the edits and the current photo; hasPendingChanges stays true.
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void saveEditedPhoto(final int photoIndex) {
        // The file written is the one being edited now (selectedPhotoIndex), not photoIndex, which
        // is only the photo to move to after saving.
        savedFilePath = photoPaths.get(selectedPhotoIndex);
        // The selected sticker leaves edit state before the frame is captured.
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
        runTask(new FrameRenderCallback() {
            @Override
            public void onRender(boolean saveFrame) {
                // Draw the edited canvas into a bitmap and write it over the photo file
                Bitmap captureBitmap = Bitmap.createBitmap(stickerLayer.getWidth() , mainContainer.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(captureBitmap);
                // Drawing mainContainer captures the mode view, background, overlay and stickers
                // in their on-screen stacking order.
                mainContainer.draw(canvas);
                // saveBitmap's return value replaces savedFilePath, and onComplete passes that
                // path to handleSavedFile.
                savedFilePath = BitmapUtil.saveBitmap(savedFilePath, captureBitmap);
            }

            @Override
            public void onComplete() {

                // Order matters: resetEditState clears hasPendingChanges and selectedPhotoIndex is
                // set to the target before refreshPhotoList, so the refresh re-decodes the
                // thumbnails, including the saved file, and selectPhoto loads the target without
                // reopening the dialog.
                isEdited = true;
                selectedPhotoIndex = photoIndex;
                handleSavedFile(savedFilePath);
                finishSave();
                resetEditState();
                refreshPhotoList();
            }
        });
    }

    private void highlightMenu(int menuIndex) {
        // The array order is the index callers pass, e.g. 4 highlights iv_background.
        if (menuItemViews == null) {
            menuItemViews = new View[10];
            menuItemViews[0] = findViewById(R.id.iv_mirror);
            menuItemViews[1] = findViewById(R.id.iv_blur);
            menuItemViews[2] = findViewById(R.id.iv_filter);
            menuItemViews[3] = findViewById(R.id.iv_editor);
            menuItemViews[4] = findViewById(R.id.iv_background);
            menuItemViews[5] = findViewById(R.id.iv_border);
            menuItemViews[6] = findViewById(R.id.iv_emoji);
            menuItemViews[7] = findViewById(R.id.iv_addtext);
            menuItemViews[8] = findViewById(R.id.iv_flip);
            menuItemViews[9] = findViewById(R.id.iv_rotate);
        }
        // Every icon goes back to app_square first, so at most one stays orange; -1 leaves none
        // highlighted, as resetEditor uses.
        for (View defaultView : menuItemViews) {
            defaultView.setBackgroundResource(R.color.app_square);
        }
        if (menuIndex >= 0) {
            menuItemViews[menuIndex].setBackgroundResource(R.color.app_orange);
        }
    }

    private void loadPhotoAt(int photoIndex) {
        // Unlike loadFirstPhoto it leaves loadedPhotoCount alone; an index outside photoPaths
        // throws from get.
        currentFilePath = photoPaths.get(photoIndex);
        AppLogger.log(photoIndex + ". filePathNew: " + currentFilePath);
        if (currentFilePath != null) {
            loadImage(currentFilePath);
        }
    }

    private void initViews() {
        // The list must be read and the first photo loaded before setupMirrorStyles, whose
        // previews use currentBitmap, and before setupFilterList, whose callback writes into
        // filterOverlayView created in loadImage.
        readPhotoListFromIntent();
        refreshPhotoList();
        setupMirrorStyles();
        setupBlurBar();
        initBackgroundFragment();
        initFilterFragment();
        setupFilterList();
        initEmojiFragment();
        initTextFragment();
    }

    private void refreshPhotoList() {
        // The strip is rebuilt from scratch, so after a save the written file's thumbnail is
        // decoded again.
        photoListLayout.removeAllViews();
        int itemIndex = 0;
        for (String photoPath : photoPaths) {
            // Decoded from the full file with no size options.
            Bitmap thumbnailBitmap = BitmapFactory.decodeFile(photoPath);

            RelativeLayout photoHolderView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.image_holder_layout, null);
            final View selectionOverlay = photoHolderView.findViewById(R.id.viewOverlay);
            ImageView photoImageView = (ImageView) photoHolderView.findViewById(R.id.ivImageHolder);
            photoImageView.setImageBitmap(thumbnailBitmap);


            // Copied to a final local so each click listener keeps its own index.
            final int photoItemIndex = itemIndex;
            photoImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selectPhoto(photoItemIndex);
                }
            });
            // The first thumbnail starts highlighted; selectPhoto below moves the highlight when
            // another index is stored.
            if (itemIndex == 0) {
                selectionOverlay.setVisibility(View.VISIBLE);
            }
            // Each thumbnail is 300 px wide and fills the list's height.
            photoListLayout.addView(photoHolderView, new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT));
            itemIndex++;
        }
        photoCountText.setText(photoPaths.size() + " Photos");
        // On the first call loadFirstPhoto has already shown photo 0, so only the index is set; on
        // later calls the stored index is selected and reloaded.
        if (selectedPhotoIndex != -1) {
            selectPhoto(selectedPhotoIndex);
        } else {
            selectedPhotoIndex = 0;
        }
    }

    private void markChanged() {
        // Switches the action label to Save; onClick also rewrites the label from
        // hasPendingChanges after every click.
        hasPendingChanges = true;
        actionText.setText("Save");
    }

    private void resetEditState() {
        // Clears what was layered on top of the photo: background image, overlay and stickers.
        // Rotation, flip, mode and blur are left to the next loadImage.
        hasPendingChanges = false;
        actionText.setText("Done");
        if (backgroundPhotoView != null) {
            backgroundPhotoView.setImageBitmap(null);
        }
        if (filterOverlayView != null) {
            filterOverlayView.setImageBitmap(null);
        }
        if (stickerViews.size() > 0) {
            for (StickerView stickerView : stickerViews) {
                // removeView failures are caught and ignored so the loop goes on to the remaining
                // stickers.
                try {
                    stickerLayer.removeView(stickerView);
                } catch (Exception exception) {
                }
            }
        }

    }

    private void readPhotoListFromIntent() {
        Intent editorIntent = getIntent();
        if (editorIntent != null) {
            // The paths come as a serialized ArrayList under photo_id_list; without an intent or
            // that extra the activity finishes.
            photoPaths = (ArrayList<String>) editorIntent.getSerializableExtra("photo_id_list");
            if (photoPaths != null) {
                loadFirstPhoto();
                return;
            }
        }
        finish();
    }

    private void loadFirstPhoto() {
        // loadedPhotoCount is 0 on its one call, so this loads photoPaths.get(0) and leaves the
        // counter at 1; an empty list makes get throw.
        currentFilePath = photoPaths.get(loadedPhotoCount);
        AppLogger.log(loadedPhotoCount + ". filePathNew: " + currentFilePath);
        if (currentFilePath != null) {
            loadImage(currentFilePath);
        }
        loadedPhotoCount++;
    }

    private void setupMirrorStyles() {
        // Tile height is half the space above a centred screen-wide square, e.g. a 1080x1920
        // screen gives ((960 - 540) / 2) = 210 px.
        int styleIconHeight = ((ScreenConfig.screenHeight / 2) - (ScreenConfig.screenWidth / 2)) / 2;

        // Nine styles, indices 0 to 8, each passed to its preview as the mode index.
        for (int styleIndex = 0; styleIndex < 9; styleIndex++) {
            final int styleModelIndex = styleIndex;

            final View styleItemView = View.inflate(this, R.layout.item_style_mirror, null);

            RelativeLayout styleIconLayout = (RelativeLayout) styleItemView.findViewById(R.id.mainicon);
            ImageView styleBackground = (ImageView) styleItemView.findViewById(R.id.imgBg);
            // With a 1080 px width the tile is 180 px wide and the preview inside it 154 px square
            // (1080 / 7, truncated).
            styleBackground.getLayoutParams().width = ScreenConfig.screenWidth / 6;
            styleBackground.getLayoutParams().height = styleIconHeight;

            RelativeLayout.LayoutParams ivStyleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ivStyleParams.height = ScreenConfig.screenWidth / 7;
            ivStyleParams.width = ScreenConfig.screenWidth / 7;
            ivStyleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // The preview is built from currentBitmap, so the first photo must already be loaded.
            ModeImageView styledImageView = new ModeImageView(this, ScreenConfig.screenWidth / 6, ScreenConfig.screenWidth / 6, currentBitmap, styleModelIndex);
            styledImageView.setOnTouchListener(new View.OnTouchListener() {
                // Consuming every touch keeps the preview from reacting; taps are taken by
                // clickableArea, added on top of it.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            styledImageView.setIsClick(false);
            styledImageView.setClickable(false);
            styleIconLayout.addView(styledImageView);
            styledImageView.setLayoutParams(ivStyleParams);
            // Transparent view on top of the preview that receives the clicks
            View clickableArea = new View(this);
            styleIconLayout.addView(clickableArea);
            // The clickable area is a third taller than the tile, e.g. 210 / 3 + 210 = 280 px, and
            // as wide as the tile.
            clickableArea.getLayoutParams().height = (styleIconHeight / 3) + styleIconHeight;
            clickableArea.getLayoutParams().width = ScreenConfig.screenWidth / 6;
            clickableArea.setBackgroundColor(Color.TRANSPARENT);
            clickableArea.setClickable(true);
            // The first style starts highlighted, matching currentModeIndex 0.
            if (styleIndex == 0) {
                selectedStyleView = styleItemView;
                ((ImageView) selectedStyleView.findViewById(R.id.imgBg)).setBackgroundColor(getResources().getColor(R.color.app_orange));
            }
            clickableArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Tapping the selected style does nothing; otherwise the old tile goes back to
                    // the dark colour and the new one turns orange. In the null branch the tile is
                    // stored first, then coloured dark and orange in turn.
                    if (selectedStyleView == null) {
                        selectedStyleView = styleItemView;
                    } else if (selectedStyleView == styleItemView) {
                        return;
                    }
                    ((ImageView) selectedStyleView.findViewById(R.id.imgBg)).setBackgroundColor(getResources().getColor(R.color.trgb_262626));
                    selectedStyleView = styleItemView;
                    ((ImageView) selectedStyleView.findViewById(R.id.imgBg)).setBackgroundColor(getResources().getColor(R.color.app_orange));
                    // The highlight moves even with no bitmap, but the mode changes only when one
                    // is loaded, and only in the task's onComplete.
                    if (currentBitmap != null) {
                        runTask(new TaskCallback() {
                            @Override
                            public void onComplete() {
                                currentModeIndex = styleModelIndex;
                                modeImageView.setCurrentModeIndex(currentModeIndex);
                                modeImageView.invalidate();
                            }
                        });
                    }
                }
            });
            styleContainer.addView(styleItemView);
        }
        // Ends with the filter icon highlighted and ViewFlipper child 2 shown, replacing the child
        // 7 that findViews chose.
        styleContainer.invalidate();
        highlightMenu(2);
        viewFlipper.setDisplayedChild(2);
    }

    private void setupBlurBar() {
        // Levels run 0 to 100, starting unblurred.
        blurSeekBar.setMax(100);
        blurSeekBar.setProgress(0);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Blur is applied once when the drag ends, not on every progress step, and does
                // not call markChanged.
                if (seekBar.getId() == R.id.sb_blur) {
                    float blurLevel = seekBar.getProgress();
                    applyBlur(blurLevel);
                }
            }
        });
    }

    private void setupFilterList() {
        // Thirty entries; position 0 clears the overlay and every other position loads that
        // drawable into filterOverlayView.
        filterThemeIds = new int[]{R.drawable.icon_none, R.drawable.theme_1, R.drawable.theme_2, R.drawable.theme_27, R.drawable.theme_28, R.drawable.theme_3, R.drawable.theme_9, R.drawable.theme_15, R.drawable.theme_21, R.drawable.theme_29, R.drawable.theme_4, R.drawable.theme_10, R.drawable.theme_16, R.drawable.theme_22, R.drawable.theme_5, R.drawable.theme_11, R.drawable.theme_17, R.drawable.theme_23, R.drawable.theme_6, R.drawable.theme_12, R.drawable.theme_18, R.drawable.theme_24, R.drawable.theme_7, R.drawable.theme_13, R.drawable.theme_19, R.drawable.theme_25, R.drawable.theme_8, R.drawable.theme_14, R.drawable.theme_20, R.drawable.theme_26};
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        int normalColor = getResources().getColor(R.color.trgb_262626);
        int highlightColor = getResources().getColor(R.color.app_orange);
        ThemeAdapter themeAdapter = new ThemeAdapter(filterThemeIds, new ThemeAdapter.OnThemeSelectedListener() {
            @Override
            public void onThemeSelected(int position) {
                // Any choice, including none, marks the photo changed.
                markChanged();
                AppLogger.log(TAG, "---- filter >> index: " + position);
                if (position > 0) {
                    Glide.with(EditorActivity.this).load(filterThemeIds[position]).into(filterOverlayView);
                } else if (position == 0) {
                    filterOverlayView.setImageResource(android.R.color.transparent);
                }
            }
        }, normalColor, highlightColor, false, true);
        // The list is shown in recyclerView_Border.
        borderRecyclerView.setLayoutManager(layoutManager);
        borderRecyclerView.setAdapter(themeAdapter);
        borderRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void addSticker(int emojiResourceId) {
        // Marked changed before the view is built, so the flag is set even if setImageResource
        // throws.
        markChanged();
        final StickerView stickerView = new StickerView(this);
        try {
            stickerView.setImageResource(emojiResourceId);
            stickerView.setOperationListener(new StickerView.OnStickerOperationListener() {
                @Override
                public void onDelete() {
                    // Deleting drops the sticker from both stickerViews and the layer.
                    stickerViews.remove(stickerView);
                    stickerLayer.removeView(stickerView);
                }

                @Override
                public void onEdit(StickerView editedStickerView) {
                    // Moves edit state to the tapped sticker, as setCurrentSticker does.
                    selectedSticker.setInEdit(false);
                    selectedSticker = editedStickerView;
                    selectedSticker.setInEdit(true);
                }

                @Override
                public void onTop(StickerView topStickerView) {

                }
            });
            // Each sticker view fills stickerLayer.
            RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            stickerViews.add(stickerView);
            stickerLayer.addView(stickerView, stickerParams);
            setCurrentSticker(stickerView);
        } catch (Exception exception) {
            AppLogger.log(TAG, "-- error resize bitmap  in addStickerView function");
        }
    }

    /**
     * Replaces modeImageView with a new view, centred in mainContainer under stickerLayer and
     * sized by overlayParams. prepare runs later from the view's message queue.
     */
    public void setupModeView(Bitmap originalBitmap, int modeIndex) {
        // The old view's parent is the FrameLayout holder added below, so removing it takes out
        // the holder and the view together.
        if (modeImageView != null) {
            mainContainer.removeView((View) modeImageView.getParent());
        }
        // The view is built screenWidth square while the holder lays it out with overlayParams,
        // which loadImage must have set.
        modeImageView = new ModeImageView(this, ScreenConfig.screenWidth, ScreenConfig.screenWidth, originalBitmap, modeIndex);
        modeImageView.setIsClick(false);
        modeImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        RelativeLayout.LayoutParams modeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        modeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The holder is a FrameLayout so the mode view keeps overlayParams, which sb_size changes.
        FrameLayout modeHolder = new FrameLayout(this);
        modeHolder.addView(modeImageView, overlayParams);
        mainContainer.addView(modeHolder, mainContainer.indexOfChild(stickerLayer), modeParams);
        modeImageView.post(new Runnable() {
            public void run() {
                modeImageView.prepare();
            }
        });
    }

    @Override
    public void addTextSticker(EditText textInput) {
        // The photo is marked changed even when the text is empty, though nothing is added then.
        markChanged();
        if (textInput.getText().toString().length() != 0) {
            // Editing cues are removed from the field so the rendered bitmap shows only the text.
            textInput.setBackgroundColor(getResources().getColor(R.color.app_tranparent));
            textInput.setCursorVisible(false);
            textInput.setSelectAllOnFocus(false);
            textInput.setError(null);
            textInput.setSelected(false);
            textInput.clearComposingText();

            // Render the typed text into a bitmap for the sticker
            Bitmap textBitmap = Bitmap.createBitmap(textInput.getWidth(), textInput.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(textBitmap);
            textInput.layout(0, 0, textInput.getWidth(), textInput.getHeight());
            textInput.draw(textCanvas);
            final StickerView stickerView = new StickerView(this, false);
            // The sticker gets a cropped copy of the rendered text, plus the screen width.
            stickerView.setBitmap(BitmapUtil.crop(textBitmap, 1), ViewUtil.getScreenWidth(this));
            final RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            stickerLayer.addView(stickerView, stickerParams);
            stickerViews.add(stickerView);
            // The record keeps the view with its uncropped text bitmap; the listener reaches the
            // view through it.
            final StickerRecord stickerRecord = new StickerRecord(stickerView, textBitmap);
            setCurrentSticker(stickerView);
            stickerView.setOperationListener(new StickerView.OnStickerOperationListener() {
                @Override
                public void onDelete() {
                    stickerLayer.removeView(stickerRecord.stickerView);
                }

                @Override
                public void onEdit(StickerView editedStickerView) {
                    selectedSticker.setInEdit(false);
                    selectedSticker = editedStickerView;
                    selectedSticker.setInEdit(true);
                }

                @Override
                public void onTop(StickerView stickerView) {
                    // Removing and re-adding with the same params moves the view to the end of
                    // stickerLayer's children, which draws it above the other stickers.
                    stickerLayer.removeView(stickerRecord.stickerView);
                    stickerLayer.addView(stickerView, stickerParams);

                }
            });
        }
    }

    @Override
    public void setBackgroundPhoto(int photoId) {
        markChanged();
        // -1 clears the background image; any other id is a drawable loaded by Glide and shown at
        // 20% opacity over the photo.
        if (photoId != -1) {
            Glide.with(this).load(photoId).into(backgroundPhotoView);
            backgroundPhotoView.setAlpha(0.2f);
        } else {
            backgroundPhotoView.setImageBitmap(null);
        }
    }

    @Override
    public void findViews() {
        saveButton = (LinearLayout) findViewById(R.id.llSave);
        // The save and back buttons report to this activity's onClick.
        saveButton.setOnClickListener(this);
        actionText = (TextView) findViewById(R.id.tv_frame_count);
        backButton = (LinearLayout) findViewById(R.id.llBackMain);
        photoListLayout = (LinearLayout) findViewById(R.id.llImageView);
        photoCountText = (TextView) findViewById(R.id.tvImageCount);
        backButton.setOnClickListener(this);

        mainContainer = (RelativeLayout) findViewById(R.id.rlMainALl);
        // The editing area is forced square at the screen width, matching the square mode view and
        // overlays built later.
        mainContainer.getLayoutParams().width = ScreenConfig.screenWidth;
        mainContainer.getLayoutParams().height = ScreenConfig.screenWidth;

        stickerLayer = (RelativeLayout) findViewById(R.id.rlMain);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper_editor);

        // Child 7 is the starting panel, the same one resetEditor returns to.
        viewFlipper.setDisplayedChild(7);
        styleContainer = (LinearLayout) findViewById(R.id.llListStyle);
        borderRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_Border);
        blurBackgroundView = (ImageView) findViewById(R.id.ivBackgroundBlur);
        sizeSeekBar = (SeekBar) findViewById(R.id.sb_size);
        blurSeekBar = (SeekBar) findViewById(R.id.sb_blur);
    }

    @Override
    public void resetEditor() {
        // Returns to the starting panel with no menu icon highlighted.
        viewFlipper.setDisplayedChild(7);
        highlightMenu(-1);
    }

    public void initBackgroundFragment() {
        // Added under the tag background and hidden in one transaction; commit only schedules it,
        // so showBackgroundFragment's lookup by that tag works once it has run.
        backgroundFragment = new BackgroundFragment();
        FragmentTransaction bgTransaction = getSupportFragmentManager().beginTransaction();
        bgTransaction.add(R.id.frame_background, backgroundFragment, "background");
        bgTransaction.hide(backgroundFragment);
        bgTransaction.commit();
    }

    public void showBackgroundFragment() {
        // Does nothing when already showing; otherwise replaces the field with the fragment
        // registered under the tag and calls its own show method.
        if (!backgroundFragment.isShowing()) {
            backgroundFragment = (BackgroundFragment) getSupportFragmentManager().findFragmentByTag("background");
            backgroundFragment.show();
        }
    }

    public void initFilterFragment() {
        // Same add-and-hide pattern, under the tag Filter.
        filterFragment = new FilterFragment();
        FragmentTransaction filterTransaction = getSupportFragmentManager().beginTransaction();
        filterTransaction.add(R.id.frame_filter, filterFragment, "Filter");
        filterTransaction.hide(filterFragment);
        filterTransaction.commit();
    }

    public void showFilterFragment() {
        // Same lookup-and-show pattern as showBackgroundFragment, with the tag Filter.
        if (!filterFragment.isShowing()) {
            filterFragment = (FilterFragment) getSupportFragmentManager().findFragmentByTag("Filter");
            filterFragment.show();
        }
    }

    public void initEmojiFragment() {
        // Same add-and-hide pattern, under the tag Emoji.
        emojiFragment = new EmojiFragment();
        FragmentTransaction emojiTransaction = getSupportFragmentManager().beginTransaction();
        emojiTransaction.add(R.id.frame_emoji, emojiFragment, "Emoji");
        emojiTransaction.hide(emojiFragment);
        emojiTransaction.commit();
    }

    public void showEmojiFragment() {
        // Same lookup-and-show pattern, with the tag Emoji.
        if (!emojiFragment.isShowing()) {
            emojiFragment = (EmojiFragment) getSupportFragmentManager().findFragmentByTag("Emoji");
            emojiFragment.show();
        }
    }

    public void initTextFragment() {
        // Same add-and-hide pattern, under the tag Text.
        textFragment = new TextEditorFragment();
        FragmentTransaction textTransaction = getSupportFragmentManager().beginTransaction();
        textTransaction.add(R.id.frame_text, textFragment, "Text");
        textTransaction.hide(textFragment);
        textTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back always asks first; Yes finishes without setting a result, unlike saveOrFinish,
        // which sets RESULT_OK. The on-screen back button routes here too.
        new AlertDialog.Builder(this).setTitle("Discard Changes ?").setMessage("Are you sure you want to discard changes ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onClick(View view) {
        // The base activity's handler runs first.
        super.onClick(view);

        // Menu index and ViewFlipper child differ per entry; rotate, flip and the editor icon all
        // show child 7.
        switch (view.getId()) {
            case R.id.iv_background:
                highlightMenu(4);
                viewFlipper.setDisplayedChild(3);
                showBackgroundFragment();
                break;
            case R.id.iv_mirror:
                highlightMenu(0);
                viewFlipper.setDisplayedChild(0);
                break;
            case R.id.iv_addtext:
                // Opening the text, border, filter or emoji panel marks the photo changed before
                // any edit is made.
                markChanged();
                highlightMenu(7);
                viewFlipper.setDisplayedChild(6);
                showTextFragment();
                break;
            case R.id.iv_blur:
                highlightMenu(1);
                viewFlipper.setDisplayedChild(1);
                break;
            case R.id.iv_rotate:
                // Rotate and flip act at once instead of opening a panel.
                markChanged();
                highlightMenu(9);
                viewFlipper.setDisplayedChild(7);
                rotateImage();
                break;
            case R.id.iv_flip:
                markChanged();
                highlightMenu(8);
                viewFlipper.setDisplayedChild(7);
                flipImage();
                break;
            case R.id.iv_editor:
                highlightMenu(3);
                viewFlipper.setDisplayedChild(7);
                break;
            case R.id.iv_border:
                markChanged();
                highlightMenu(5);
                viewFlipper.setDisplayedChild(4);
                break;
            case R.id.iv_filter:
                markChanged();
                highlightMenu(2);
                viewFlipper.setDisplayedChild(2);
                showFilterFragment();
                break;
            case R.id.iv_emoji:
                markChanged();
                highlightMenu(6);
                viewFlipper.setDisplayedChild(5);
                showEmojiFragment();
                break;
            case R.id.llBackMain:
                onBackPressed();
                break;
            case R.id.llSave:
                saveOrFinish();
                break;
        }
        // Keeps the label in step with hasPendingChanges after whatever the case above did.
        actionText.setText(hasPendingChanges ? "Save" : "Done");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // findViews must run before initViews, since loading the first photo in initViews uses
        // stickerLayer, sizeSeekBar and the other bound views.
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit);
        findViews();
        initViews();
    }

    public void showTextFragment() {
        // Same lookup-and-show pattern as showBackgroundFragment, with the tag Text.
        if (!textFragment.isShowing()) {
            textFragment = (TextEditorFragment) getSupportFragmentManager().findFragmentByTag("Text");
            textFragment.show();
        }
    }
}
