/*
 * Builds a slideshow video from a list of photos, lets the user style it, previews it, and saves
 * it. A background task first scales the photos into numbered frame files and swaps those frame
 * paths into photoPaths. FrameLoaderTask then resizes the frames into App.frameBitmaps and starts
 * SlideVideoEncoder, whose listener either plays the result in the VideoView or, once isExporting
 * is set, carries the export on. Saving draws the filter and theme overlays into each frame file,
 * encodes again, mixes in the selected music through FFmpeg when a music player exists, copies the
 * result to the output folder and opens the preview screen. The fields slideVideoPath, audioPath,
 * isEncoding, isExporting and audioPlayer are shared by these asynchronous callbacks, and
 * App.transitionType and App.frameDuration carry the chosen effect and frame time to the encoder.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.PreviewVideoActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.SlideshowBaseActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.callback.FrameRenderCallback;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.AudioEntity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.VideoEntity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.player.PlayerController;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.AdManager;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.AppLogger;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.BitmapUtil;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.FfmpegCommandBuilder;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.FileStorage;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.OverlayFactory;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.TimeFormatter;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.ViewUtil;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.encoder.SlideVideoEncoder;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.music.MusicActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.system.App;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.system.ScreenConfig;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter.ThemeAdapter;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter.TextStickerPanel;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.emoji.model.StickerRecord;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.widget.StickerView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Editor screen that receives text-sticker, filter and text-editor callbacks. It also acts as the
 * music listener, through onAudioSelected, onAssetMusicSelected and onAudioRemoved, and as the
 * click listener for its own buttons.
 */
public class VideoEditorMainActivity extends SlideshowBaseActivity implements
        TextStickerPanel.OnTextStickerListener,
        FilterFragment.OnFilterChangeListener,
        TextEditorFragment.OnTextEditorListener {

    private static final String LOG_TAG = "VideoEditorMainActivity";

    private SurfaceView previewSurface;
    private AdManager adManager;
    private RelativeLayout editorTab;
    private RecyclerView themeRecycler;
    /**
     * Looping music player for the selected track. It is null while no track is set, is replaced
     * each time a new track is chosen, and is released when the track is cancelled or removed and
     * when the activity is destroyed.
     */
    MediaPlayer audioPlayer;
    private RelativeLayout filterTab;
    private RelativeLayout musicTab;
    private RelativeLayout themeTab;
    private RelativeLayout durationTab;
    private LinearLayout fadeEffectButton;
    private LinearLayout slideEffectButton;
    private LinearLayout rotateEffectButton;
    private TextEditorFragment textFragment;
    private ImageView themeOverlay;
    private Button addMusicButton;
    private ViewFlipper editorFlipper;
    private LinearLayout saveButton;
    private SeekBar durationSeekBar;
    private LinearLayout reselectMusicLayout;
    private LinearLayout noneEffectButton;
    private TextView startTimeText;
    /**
     * Path of the latest encoded slide video. It stays null until the first encoder callback, and
     * playVideo does nothing while it is null or the file is gone.
     */
    private String slideVideoPath = null;
    private ImageView playStatus;
    /**
     * True while a slide encoding or FFmpeg command is in progress, so onResume does not start
     * playback of an old or half-written file.
     */
    private boolean isEncoding;
    private RelativeLayout mainLayout;
    private FilterFragment filterFragment;
    private LinearLayout musicControls;
    private ImageView cancelMusicButton;
    private AVLoadingIndicatorView loadingIndicator;
    private TextView musicTitle;
    private SeekBar musicSeekBar;
    private RelativeLayout canvasLayout;
    /**
     * Starts as the picked photo paths from the intent. SlidePreparationTask refills the same list
     * in place with the prepared frame files, and renderFinalFrames later writes over those files.
     */
    private ArrayList<String> photoPaths;
    /**
     * Theme drawables shown in the theme strip. Index 0 is the "none" entry, which clears the
     * overlay instead of loading an image.
     */
    int[] themeIds;
    private RelativeLayout effectTab;
    /**
     * Temporary output of the latest audio mix. It is set before the FFmpeg command runs and is
     * checked for existence when the command succeeds.
     */
    private String audioVideoPath = null;
    private ImageView filterOverlay;
    /**
     * Set after a preview mix has played. While it is true, a successful command 1 sends the slide
     * video straight to another audio mix.
     */
    private boolean isAudioVideo = false;

    private TextView durationText;

    /**
     * Frame duration label currently chosen, taken from durationOptions. It starts at index 4,
     * which matches the initial seek bar progress of 4.
     */
    String selectedDuration;
    private VideoEntity outputVideo;
    private ImageView blurBackground;
    private boolean isCropped;
    private ProgressBar previewProgress;
    private ProgressDialog loadingDialog;
    private Uri videoUri;
    private FFmpeg ffmpeg;

    private PlayerController playerController;
    EncodingProgressFragment progressDialog;
    private String lastFramePath = "";
    /**
     * Path of the music file to mix in. It is set by setAudioTrack and onAssetMusicSelected, and
     * cleared to null by onAudioRemoved.
     */
    private String audioPath = "";
    /**
     * Duration labels from resources. The duration seek bar indexes into this array, so it must be
     * loaded before bindViews sets the bar's maximum.
     */
    CharSequence[] durationOptions;
    private StickerView selectedSticker;
    private LinearLayout backButton;
    private int frameCounter = 0;
    /**
     * Switches the encoder and FFmpeg callbacks from preview mode to export mode. It is set to
     * true only when renderFinalFrames completes.
     */
    private boolean isExporting = false;
    private VideoView videoView;
    /**
     * Length of the previewed video in whole seconds, used as the divisor for FFmpeg progress. It
     * starts at 1 so a progress line that arrives before the first prepare still divides by a
     * non-zero value.
     */
    private int videoDurationSeconds = 1;
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        // Loops the preview by restarting the same player when it ends. The music is moved back to
        // the slider offset so it lines up with every loop of the video and not only the first.
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
            if (audioPlayer != null) {
                audioPlayer.seekTo(musicSeekBar.getProgress());
                audioPlayer.start();
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        // Maps each tab view to a position from 0 to 5 for showTab. A view that matches no tab
        // keeps -1, which showTab ignores.
        @Override
        public void onClick(View view) {
            int position = -1;

            if (view == themeTab) {
                position = 0;
            } else if (view == filterTab) {
                position = 1;
            } else if (view == musicTab) {
                position = 2;
            } else if (view == editorTab) {
                position = 3;
            } else if (view == durationTab) {
                position = 4;
            } else if (view == effectTab) {
                position = 5;
            }
            showTab(position);
        }
    };

    /**
     * Self-rescheduling ticker: message 1 updates the progress bar and posts itself again 100 ms
     * later, for as long as playerController is not null.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1 && playerController != null) {
                // Position times 1000 divided by duration gives thousandths of the clip, computed
                // as a long before the division. For example, 1500 ms of 6000 ms gives 250.
                previewProgress.setProgress((int) (playerController.getCurrentPosition() * 1000L / playerController.getDuration()));
                progressHandler.sendEmptyMessageDelayed(1, 100);
            }
        }
    };

    /**
     * Hands the new drawing surface to playerController when the surface is created. Size changes
     * and surface destruction are ignored.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (playerController != null) {
                playerController.setSurface(holder.getSurface());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };


    private SlideVideoEncoder.OnSlideVideoEncodedListener slideVideoListener =
            new SlideVideoEncoder.OnSlideVideoEncodedListener() {
                // Runs when SlideVideoEncoder finishes. The new path becomes the current slide
                // video and the spinner is hidden. In export mode the video goes on to the audio
                // mix when a music player exists, or straight to the output copy when none does.
                // Outside export mode the new video is simply played.
                @Override
                public void onSlideVideoEncoded(String slidePath) {
                    slideVideoPath = slidePath;
                    loadingIndicator.setVisibility(View.GONE);
                    isEncoding = false;

                    if (isExporting){
                        if (audioPlayer != null){
                            // isEncoding goes back to true because the mix is a second long step,
                            // and onFinish of the FFmpeg handler clears it again.
                            isEncoding = true;
                            mixAudioIntoVideo(slideVideoPath, audioPath);
                        } else {
                            prepareOutputVideo(slideVideoPath);
                        }
                    } else {
                        playVideo();
                    }
                }
            };

    private View.OnClickListener effectClickListener = new View.OnClickListener() {
        // Highlights the tapped effect and stores its transition code in App.transitionType: none
        // sets 0, fade 1, rotate 2 and slide 3.
        @Override
        public void onClick(View view) {

            if (view == noneEffectButton){
                selectEffectItem(noneEffectButton);
                App.transitionType = 0;
            } else if (view == slideEffectButton){
                selectEffectItem(slideEffectButton);
                App.transitionType = 3;
            } else if (view == fadeEffectButton){
                selectEffectItem(fadeEffectButton);
                App.transitionType = 1;
            } else if (view == rotateEffectButton){
                selectEffectItem(rotateEffectButton);
                App.transitionType = 2;
            }

            // Re-encode the video when effect is selected
            createSlideVideo();
        }
    };

    /**
     * Theme, music, filter, text, duration and effect each use a fixed ViewFlipper child index (0,
     * 1, 2, 7, 8 and 9), which must match the order of children in the layout.
     */
    private void showDurationTab(){
        resetTabs();
        activateTab(durationTab);
        editorFlipper.setDisplayedChild(8);

    }

    /**
     * Opens the photo editor with the current frame paths under request code 100. When
     * showAdForAction(3) returns true, an ad is shown instead, and onAdClosed opens the editor
     * once the ad is dismissed.
     */
    private void openEditor(){
        resetTabs();
        activateTab(editorTab);
        if (!adManager.showAdForAction(3)) {
            startActivityForResult(new Intent(this, EditorActivity.class)
                    .putExtra("photo_id_list", photoPaths), 100);
        }

    }

    private void showEffectTab(){
        resetTabs();
        activateTab(effectTab);
        editorFlipper.setDisplayedChild(9);
    }

    /**
     * Returns all six tabs to the inactive look, so the caller can then highlight exactly one of
     * them.
     */
    private void resetTabs(){
        deactivateTab(themeTab);
        deactivateTab(durationTab);
        deactivateTab(editorTab);
        deactivateTab(effectTab);
        deactivateTab(filterTab);
        deactivateTab(musicTab);
    }

    /**
     * Starts a fresh encoding of App.frameBitmaps without reloading the frames, used after
     * changing the effect or the duration. Playback is paused and the VideoView is suspended
     * first, so the old file is not playing while the new one is being made.
     */
    private void createSlideVideo() {

        pausePlayback();
        videoView.suspend();

        // Show the number of frames queued for the video creation
        AppLogger.log("Size input frame: " + new File(FileStorage.getFramesDir()).listFiles().length);
        // Each encoding goes to a new timestamped file. This local path is only handed to the
        // encoder, and the field slideVideoPath changes when the listener reports the finished
        // file.
        String slideVideoPath = FileStorage.getTempVideoDir() + "/slide_video_" + System.currentTimeMillis() + ".mp4";
        isEncoding = true;
        SlideVideoEncoder videoEncoder = new SlideVideoEncoder(this, slideVideoListener, slideVideoPath);
        videoEncoder.execute();
    }

    /**
     * First step of saving. Each frame file is redrawn at the size of the preview surface with the
     * filter overlay and a faint theme overlay on top, and is written back to the same path.
     * onComplete then turns on export mode and reloads the frames, and that reload encodes the
     * video that gets saved.
     */
    private void renderFinalFrames(){
        showProgress();
        runTask(new FrameRenderCallback() {

            @Override
            public void onRender(boolean saveFrame) {
                for (String framePath : photoPaths) {
                    Bitmap frame = BitmapFactory.decodeFile(framePath);
                    // The output is always the size of previewSurface, whatever the size of the
                    // source frame, so the frame may not fill it.
                    Bitmap resultFrame = Bitmap.createBitmap(previewSurface.getWidth(), previewSurface.getHeight(), Bitmap.Config.ARGB_8888);

                    int x = 0;
                    int y = 0;
                    Canvas canvas = new Canvas(resultFrame);
                    // Portrait frames are centred horizontally and landscape frames vertically.
                    // For example, a 600 px wide portrait frame on a 1080 px canvas gets x = 540 -
                    // 300 = 240. A square frame stays at 0,0.
                    if (frame.getHeight() > frame.getWidth()) {
                        x = resultFrame.getWidth() / 2 - frame.getWidth() / 2;
                    } else if (frame.getWidth() > frame.getHeight()) {
                        y = resultFrame.getHeight() / 2 - frame.getHeight() / 2;
                    }
                    canvas.drawBitmap(frame, x, y, null);
                    if (filterOverlay != null) {
                        filterOverlay.draw(canvas);
                    }
                    if (themeOverlay != null && themeOverlay.getDrawable() != null) {
                        Bitmap themeBitmap = ((BitmapDrawable)themeOverlay.getDrawable()).getBitmap();
                        if (themeBitmap != null) {
                            themeBitmap = Bitmap.createScaledBitmap(themeBitmap, resultFrame.getWidth(), resultFrame.getHeight(), false);
                            Paint paint = new Paint();
                            // An alpha of 42 out of 255 draws the theme at about 16 percent
                            // opacity, after it is stretched to the full canvas.
                            paint.setAlpha(42);
                            canvas.drawBitmap(themeBitmap, 0.0F, 0.0F, paint);
                        }
                    }
                    try {
                        // Each rendered frame overwrites its own source path, so the re-encode in
                        // onComplete picks up the overlays.
                        BitmapUtil.saveFrame(resultFrame, framePath);
                        Log.d(LOG_TAG, "Final Frame ready");
                    }catch (IOException e){
                        e.printStackTrace();
                        Log.d(LOG_TAG, "Final Frame failed");
                    }
                }
            }

            @Override
            public void onComplete() {
                hideProgress();

                // This flag must be set before loadFrames, because the encoder listener reads it
                // to decide between preview and export.
                isExporting = true;

                loadFrames();
            }
        });
    }

    /**
     * Dispatches a tab position from tabClickListener. Any value outside 0 to 5 does nothing.
     */
    private void showTab(int tab) {

        switch (tab) {
            case 0:
                showThemeTab();
                break;
            case 1:
                showFilterTab();
                break;
            case 2:
                showMusicTab();
                break;
            case 3:
                openEditor();
                break;
            case 4:
                showDurationTab();
                break;
            case 5:
                showEffectTab();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the background of all four effect buttons before colouring the chosen one, so at most
     * one button is highlighted.
     */
    private void selectEffectItem(LinearLayout button){

        noneEffectButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        fadeEffectButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        rotateEffectButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        slideEffectButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorEffectSelected));
    }

    /**
     * Deactivates the given tab
     */
    private void deactivateTab(RelativeLayout tab) {
        ImageView iv = (ImageView) tab.findViewById(R.id.ivTab);
        TextView tv = (TextView) tab.findViewById(R.id.tvTabTitle);
        View bottomLine = tab.findViewById(R.id.viewBottomTab);

        iv.setColorFilter(ContextCompat.getColor(this, R.color.app_gray));
        tv.setTextColor(ContextCompat.getColorStateList(this, R.color.app_gray));

        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (1 * scale + 0.5f);
        ViewGroup.LayoutParams lp = bottomLine.getLayoutParams();
        lp.height = pixels;
        bottomLine.setLayoutParams(lp);
    }


    /**
     * Keeps a single sticker in edit mode by turning editing off on the previous one before
     * turning it on for the new one.
     */
    private void selectSticker(StickerView sticker) {
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
        selectedSticker = sticker;
        sticker.setInEdit(true);
    }

    /**
     * Runs an FFmpeg command and drives the UI from its callbacks. Command code 1 handles a
     * finished slide video and code 2 handles a finished audio mix. The code decides whether the
     * result is played as a preview, mixed again, or passed on to prepareOutputVideo. If FFmpeg is
     * already running a command, the exception is caught and this command is not run.
     */
    private void runFfmpegCommand(final String[] cmd, final int command) {
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    try {
                        if (command == 1) {

                            // A missing output file ends the success path silently, and the
                            // spinner and dialog are still cleared by onFinish.
                            if (!new File(slideVideoPath).exists()) {
                                return;
                            }

                            videoUri = Uri.parse(slideVideoPath);

                            if (isAudioVideo) {
                                // Add the audio to the video
                                mixAudioIntoVideo(slideVideoPath, audioPath);
                            } else {

                                // In preview mode the earlier mix path is dropped, so the preview
                                // plays the silent slide video.
                                if (!isExporting) {
                                    audioVideoPath = null;
                                    hideProgress();
                                    playVideo();
                                } else {

                                    hideProgress();
                                    prepareOutputVideo(slideVideoPath);
                                }
                            }

                        } else if (command == 2){
                            // Progress is hidden before the file check, so a missing output still
                            // leaves the screen usable.
                            hideProgress();
                            if (!new File(audioVideoPath).exists()) {
                                return;
                            }

                            videoUri = Uri.parse(audioVideoPath);
                            // isAudioVideo is set only after a preview mix, which makes later
                            // slide encodings of command 1 mix the audio in again.
                            if (!isExporting) {
                                playVideo();
                                isAudioVideo = true;
                            } else {
                                // This can be the final output
                                prepareOutputVideo(audioVideoPath);
                            }
                        }


                    } catch (IllegalStateException ex) {
                    }

                }

                @Override
                public void onStart() {
                    AppLogger.log(LOG_TAG, "Started command : ffmpeg " + cmd);
                    if (playerController != null) {
                        playerController.getPlayer().pause();
                    }

                    playStatus.setImageResource(R.drawable.ic_play_dark);
                    playStatus.setVisibility(View.INVISIBLE);
                    loadingIndicator.setVisibility(View.VISIBLE);

                    progressDialog = new EncodingProgressFragment();
                    progressDialog.show(getSupportFragmentManager(), "tag");
                }

                @Override
                public void onProgress(String message) {
                    try {
                        // The lookbehind captures the run of digits, colons and dots that follows
                        // "time=" in an FFmpeg log line.
                        Pattern pattern = Pattern.compile("(?<=time=)[\\d:.]*");
                        String timeStamp = new Scanner(message).findWithinHorizon(pattern, 0);
                        if (timeStamp != null) {
                            String[] splitTime = timeStamp.split(":");
                            if (videoDurationSeconds != 0) {
                                // Converts hh:mm:ss.xx into seconds and then into a percentage of
                                // the preview length. For example, 00:01:30.50 with a 180 s video
                                // gives 90.5 / 180 * 100 = 50.3, shown as 50.
                                float progress = (Integer.parseInt(splitTime[0]) * 3600 + Integer.parseInt(splitTime[1]) * 60 + Float.parseFloat(splitTime[2])) / videoDurationSeconds * 100;

                                Log.d(LOG_TAG, "=======PROGRESS======== "+progress);
                                progressDialog.setProgress((int) progress);
                            }
                        }
                    } catch (IllegalStateException ex) {
                    }

                }

                @Override
                public void onFinish() {
                    // Runs after success or failure, so it is the single place where isEncoding,
                    // the spinner and the progress dialog are reset.
                    AppLogger.log(LOG_TAG, "Finished command : ffmpeg " + cmd);
                    isEncoding = false;
                    loadingIndicator.setVisibility(View.GONE);
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(String message) {
                    if (command == 1){
                        Toast.makeText(VideoEditorMainActivity.this, "Create slide video failure", Toast.LENGTH_SHORT).show();
                    } else if (command == 2){
                        Toast.makeText(VideoEditorMainActivity.this, "Add audio to video failure", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException ignored) {
        }
    }

    /**
     * Activates the given tab
     */
    private void activateTab(RelativeLayout tab) {

        ImageView iv = (ImageView) tab.findViewById(R.id.ivTab);
        TextView tv = (TextView) tab.findViewById(R.id.tvTabTitle);
        View bottomLine = tab.findViewById(R.id.viewBottomTab);

        iv.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
        tv.setTextColor(ContextCompat.getColorStateList(this, R.color.colorAccent));

        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (3 * scale + 0.5f);
        ViewGroup.LayoutParams lp = bottomLine.getLayoutParams();
        lp.height = pixels;
        bottomLine.setLayoutParams(lp);
    }

    /**
     * Sets up music for the preview. A null track is ignored. Otherwise the slideshow is paused,
     * the music controls appear, the track path is stored for the later mix, and any old player is
     * released. A new looping player is then prepared from the path.
     */
    private void setAudioTrack(AudioEntity track) {
        if (track != null) {

            if (playerController != null && playerController.getPlayer() != null && playerController.getPlayer().isPlaying()) {
                playerController.getPlayer().pause();
            }

            musicTitle.setText(track.getTitle());
            musicControls.setVisibility(View.VISIBLE);
            addMusicButton.setVisibility(View.GONE);

            audioPath = track.getPath();

            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()){
                    audioPlayer.pause();
                }
                audioPlayer.release();
            }
            audioPlayer = new MediaPlayer();
            try {
                audioPlayer.setDataSource(audioPath);

                // The listener is detached before the slider is reset to 0, so the reset cannot
                // seek the old player or restart the video.
                musicSeekBar.setOnSeekBarChangeListener(null);
                musicSeekBar.setProgress(0);
                // When the player is ready, the slider range becomes the track length in
                // milliseconds and the listener is attached again. Playback then restarts from the
                // beginning of the video and the slider offset of the music.
                audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        musicSeekBar.setOnSeekBarChangeListener(null);
                        musicSeekBar.setMax(audioPlayer.getDuration());
                        bindMusicSeekBar();
                        playVideo();
                    }
                });
                audioPlayer.setLooping(true);
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // A track that can't be read leaves no player, and the add button comes back.
                audioPlayer.release();
                audioPlayer = null;
                musicControls.setVisibility(View.GONE);
                addMusicButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Last step of saving. The rendered file is copied to the output folder under a timestamped
     * name and the temporary files are deleted. A VideoEntity is then filled with id 0, the file
     * time, path and name, and the duration in milliseconds read from the file metadata. After
     * that the preview opens, either right away or after the ad for action 1.
     */
    private void prepareOutputVideo(String renderedVideo) {

        String outputVideo = FileStorage.getOutputDir() + "/slider_video_" + System.currentTimeMillis() + ".mp4";
        FileStorage.copyFile(renderedVideo, outputVideo);
        // Temporary files are cleared after the copy, so renderedVideo must not be needed again
        // after this point.
        FileStorage.clearTempFiles();

        File outputFile = new File(outputVideo);
        // If the copy did not produce a file, a toast is shown and the activity stays open.
        if (!outputFile.exists()) {
            Toast.makeText(this, "File not exist", Toast.LENGTH_LONG).show();
            return;
        }

        VideoEntity videoEntity = new VideoEntity();
        videoEntity.setId(0);
        videoEntity.setCreatedTime(outputFile.lastModified());
        AppLogger.log(LOG_TAG, "Create time: " + videoEntity.getCreatedTime());
        videoEntity.setPath(outputFile.getAbsolutePath());
        videoEntity.setName(outputFile.getName());

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, Uri.fromFile(outputFile));
        String duration = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        AppLogger.log(LOG_TAG, "Duration time: " + duration);
        // The duration comes from METADATA_KEY_DURATION, which is in milliseconds, and is parsed
        // as a long.
        videoEntity.setDuration(Long.parseLong(duration));
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.outputVideo = videoEntity;
        if (!adManager.showAdForAction(1)) {
            openPreviewActivity();
        }
    }

    /**
     * Loads the banner ad and creates the interstitial manager. When an interstitial closes, the
     * action that was postponed for it continues: 2 opens the music picker, 1 opens the preview
     * and 3 opens the photo editor.
     */
    private void initAds() {

        // Load AdMob banner
        MobileAds.initialize(this);

        AdView mAdView = (AdView) findViewById(R.id.banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        adManager = new AdManager(this);
        adManager.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // The next ad is requested first, before the postponed action goes on.
                adManager.reloadAd();

                if (adManager.getPendingAction() == 2) {
                    startActivityForResult(new Intent(VideoEditorMainActivity.this,
                            MusicActivity.class), 3);
                } else if (adManager.getPendingAction() == 1) {
                    openPreviewActivity();
                } else if (adManager.getPendingAction() == 3){
                    startActivityForResult(new Intent(VideoEditorMainActivity.this,
                            EditorActivity.class)
                            .putExtra("photo_id_list", photoPaths), 100);
                }
            }
        });

    }

    /**
     * Gets the FFmpeg instance for the whole app and checks that its binary can be loaded on this
     * device.
     */
    private void initFfmpeg(){
        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        checkFfmpegSupport();
    }

    /**
     * A dialog that cannot be cancelled. Pressing OK closes the editor, because the save path
     * needs FFmpeg.
     */
    private void showUnsupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * Checks FFmpeg support
     */
    private void checkFfmpegSupport() {

        // Both failure routes show the unsupported dialog: a load that fails later in the
        // callback, and the exception thrown at once.
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }
    }

    /**
     * Pauses the music, the player controller and the VideoView, and resets the icon to "play".
     * The player controller is pause-called whenever it is not null.
     */
    private void pausePlayback(){
        if (audioPlayer != null){
            audioPlayer.pause();
        }

        if (playerController != null) {
            playerController.getPlayer().pause();
        }

        if (videoView.isPlaying()) {
            videoView.pause();
        }

        playStatus.setImageResource(R.drawable.ic_play_dark);
    }

    /**
     * Logs the save event and opens the preview with outputVideo. The editor then finishes, so
     * Back from the preview does not return here.
     */
    private void openPreviewActivity(){
        Answers.getInstance().logCustom(new CustomEvent("Done Video Save"));
        Intent i = new Intent(VideoEditorMainActivity.this, PreviewVideoActivity.class);
        i.putExtra("extra.video.entity", this.outputVideo);
        startActivity(i);
        finish();
    }

    /**
     * Starts the slide video from its beginning, because the path is set again each time, and
     * restarts the music at the slider offset. Nothing happens until an encoded file exists on
     * disk.
     */
    private void playVideo(){
        if (slideVideoPath != null && new File(slideVideoPath).exists()) {
            playStatus.setImageResource(R.drawable.ic_pause_dark);
            playStatus.setVisibility(View.VISIBLE);

            videoView.setOnCompletionListener(completionListener);
            videoView.setVideoPath(slideVideoPath);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Integer division keeps whole seconds. For example, 7800 ms gives 7, which
                    // onProgress then uses as its divisor.
                    videoDurationSeconds = mediaPlayer.getDuration() / 1000;
                }
            });
            videoView.start();

            if (audioPlayer != null) {
                audioPlayer.seekTo(musicSeekBar.getProgress());
                audioPlayer.start();
            }
        }
    }

    /**
     * Attaches the music slider listener. setAudioTrack detaches it while it resets the slider,
     * and then calls this again.
     */
    private void bindMusicSeekBar(){
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean isManual) {
                // Negative values are ignored. Any other value updates the start-time label before
                // the seek.
                if (value < 0) return;

                startTimeText.setText(TimeFormatter.formatTime(value));
                // Every move of the music slider restarts the preview from the beginning with the
                // new offset. Once the music is removed there is no track to move.
                if (audioPlayer != null) {
                    audioPlayer.seekTo(value);
                }
                playVideo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Reads the picked photos and whether they should be cropped, which defaults to true, and
     * loads the duration options with index 4 as the default. With no intent, the activity
     * finishes.
     */
    private void readIntentExtras(){
        Intent intent = getIntent();
        if (intent != null) {
            photoPaths = (ArrayList<String>) intent.getSerializableExtra("photo_id_list");
            isCropped = intent.getBooleanExtra("isCropped", true);
            durationOptions = getResources().getStringArray(R.array.duration_options);
            selectedDuration = (String) durationOptions[4];

            // Prepare the frames after a short delay, once the layout has measured sizes
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new  SlidePreparationTask().execute();
                }
            }, 500);
        } else {
            finish();
        }
    }

    /**
     * Adds the filter, music and text fragments and fills the theme strip. This runs after
     * bindViews so that the views it fills already exist.
     */
    private void initEditor(){
        initFilterFragment();
        initThemeList();
        initMusicFragment();
        initTextFragment();
    }

    /**
     * Fills the horizontal theme strip. Picking an entry above 0 loads that drawable into
     * filterOverlay through Glide, and entry 0 makes the overlay transparent.
     */
    private void initThemeList(){
        themeIds = new int[]{
                R.drawable.icon_none,
                R.drawable.theme_1,
                R.drawable.theme_2,
                R.drawable.theme_3,
                R.drawable.theme_4,
                R.drawable.theme_5,
                R.drawable.theme_6,
                R.drawable.theme_7,
                R.drawable.theme_8,
                R.drawable.theme_9,
                R.drawable.theme_10,
                R.drawable.theme_11,
                R.drawable.theme_12,
                R.drawable.theme_13,
                R.drawable.theme_14,
                R.drawable.theme_15,
                R.drawable.theme_16,
                R.drawable.theme_17,
                R.drawable.theme_18,
                R.drawable.theme_19,
                R.drawable.theme_20,
                R.drawable.theme_21,
                R.drawable.theme_22,
                R.drawable.theme_23,
                R.drawable.theme_24,
                R.drawable.theme_25,
                R.drawable.theme_26,
                R.drawable.theme_27,
                R.drawable.theme_28,
                R.drawable.theme_29
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        int normalColor = getResources().getColor(R.color.white);
        int selectedColor = getResources().getColor(R.color.app_orange);
        ThemeAdapter frameAdapter = new ThemeAdapter(themeIds, new ThemeAdapter.OnThemeSelectedListener() {
            @Override
            public void onThemeSelected(int position) {
                AppLogger.log(LOG_TAG, "---- filter >> index: " + position);
                // Both branches use filterOverlay, which exists only after the delayed overlay
                // creation in bindViews.
                if (position > 0) {
                    Glide.with(VideoEditorMainActivity.this)
                            .load(themeIds[position])
                            .into(filterOverlay);
                } else if (position == 0) {
                    filterOverlay.setImageResource(android.R.color.transparent);
                }
            }
        }, normalColor, selectedColor, false, true);

        themeRecycler.setLayoutManager(layoutManager);
        themeRecycler.setAdapter(frameAdapter);
        themeRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    private void showThemeTab() {
        resetTabs();
        activateTab(themeTab);
        editorFlipper.setDisplayedChild(0);
    }

    private void showFilterTab() {
        resetTabs();
        activateTab(filterTab);
        editorFlipper.setDisplayedChild(2);
    }

    private void showMusicTab() {
        resetTabs();
        activateTab(musicTab);
        editorFlipper.setDisplayedChild(1);
    }

    /**
     * Turns typed text into a sticker. Empty text is ignored. The edit styling (background,
     * cursor, selection, error and composing text) is removed so the snapshot shows only the text.
     * The EditText is then drawn into a bitmap of its own size and placed on the canvas as a new
     * selected sticker.
     */
    @Override
    public void addTextSticker(final EditText editText) {
        if (editText.getText().toString().length() == 0){
            return;
        }
        editText.setBackgroundColor(getResources().getColor(R.color.app_tranparent));
        editText.setCursorVisible(false);
        editText.setSelectAllOnFocus(false);
        editText.setError(null);
        editText.setSelected(false);
        editText.clearComposingText();
        Bitmap b = Bitmap.createBitmap(editText.getWidth(), editText.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The view is laid out at its current size before draw, so the bitmap matches what the
        // user sees.
        editText.layout(0, 0, editText.getWidth(), editText.getHeight());
        editText.draw(c);
        final StickerView sticker = new StickerView(this, false);
        // The snapshot is cropped with BitmapUtil.crop and sized against the screen width.
        sticker.setBitmap(BitmapUtil.crop(b, 1), ViewUtil.getScreenWidth(this));
        // Each sticker covers the whole canvas.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        canvasLayout.addView(sticker, params);
        final StickerRecord stickerRecord = new StickerRecord(sticker, b);
        // The new sticker takes edit mode away from the one selected before.
        selectSticker(sticker);
        sticker.setOperationListener(new StickerView.OnStickerOperationListener(){

            @Override
            public void onDelete() {
                canvasLayout.removeView(stickerRecord.stickerView);
            }

            // Moves edit mode from the currently selected sticker to the tapped one.
            @Override
            public void onEdit(StickerView clickedSticker) {
                selectedSticker.setInEdit(false);
                selectedSticker = clickedSticker;
                selectedSticker.setInEdit(true);
            }

            // Removing the view and adding it again makes it the last child, so it is drawn above
            // the other stickers.
            @Override
            public void onTop(StickerView sticker) {
                canvasLayout.removeView(stickerRecord.stickerView);
                canvasLayout.addView(sticker, params);
            }
        });
    }

    @Override
    public void onAudioSelected(AudioEntity music) {
        setAudioTrack(music);
    }

    @Override
    public void onAssetMusicSelected(String filename) {
        String filepath = "background_music/" + filename;
        try {
            String ext = filepath.substring(filepath.lastIndexOf("."));
            String audioToAttach = FileStorage.getAudioDir() + "/audio_to_attach." + ext;
            FileStorage.copyAsset(getResources(), filepath, audioToAttach);
            audioPath = audioToAttach;
            AudioEntity audio = new AudioEntity(audioPath, "Dummy", "0kb");
            setAudioTrack(audio);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Command to attach audio to exported video
    public void mixAudioIntoVideo(String output, String audio) {

        // The slider holds milliseconds, and integer division turns them into a whole-second start
        // offset. For example, 65400 becomes "65".
        String startFrom = "" + musicSeekBar.getProgress() / 1000;
        // Each mix writes a new timestamped file, and command code 2 routes the result through the
        // audio branch of runFfmpegCommand.
        audioVideoPath = FileStorage.getTempVideoDir() + "/audio_video_" + System.currentTimeMillis() + ".mp4";
        String[] audioCmd = FfmpegCommandBuilder.buildAddAudioCommand(output, audio, audioVideoPath, startFrom);
        runFfmpegCommand(audioCmd, 2);
    }

    /**
     * Sets the faint theme background. -1 clears it, and any other resource is loaded through
     * Glide and shown at 20 percent opacity.
     */
    @Override
    public void setBackgroundPhoto(int resId) {
        if (resId == -1){
            themeOverlay.setImageBitmap(null);
            return;
        }
        Glide.with(this)
                .load(resId)
                .into(themeOverlay);
        themeOverlay.setAlpha(0.2F);
    }

    /**
     * Finds every view and attaches the listeners. It uses durationOptions and selectedDuration,
     * so readIntentExtras must run before it.
     */
    @Override
    public void bindViews() {
        super.bindViews();

        previewSurface = (SurfaceView) findViewById(R.id.sv_play_video);
        playStatus = (ImageView) findViewById(R.id.iv_play_status);
        previewProgress = (ProgressBar) findViewById(R.id.pb_preview_video_duration);
        addMusicButton = (Button) findViewById(R.id.btnAddMusic);
        cancelMusicButton = (ImageView) findViewById(R.id.ivCancelMusic);
        musicTitle = (TextView) findViewById(R.id.tvMusicTitle);
        musicSeekBar = (SeekBar) findViewById(R.id.sbMusic);
        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        durationSeekBar = (SeekBar) findViewById(R.id.sbFrameDuration);
        videoView = (VideoView) findViewById(R.id.videoView);
        reselectMusicLayout = (LinearLayout) findViewById(R.id.llReselectMusic);
        previewSurface.getHolder().addCallback(surfaceCallback);

        saveButton = (LinearLayout) findViewById(R.id.llSave);
        // Save, music, cancel, play, back and reselect clicks all go to this activity's onClick.
        saveButton.setOnClickListener(this);

        addMusicButton.setOnClickListener(this);
        cancelMusicButton.setOnClickListener(this);
        playStatus.setOnClickListener(this);
        durationText = (TextView) findViewById(R.id.tvDurationFrame);
        backButton = (LinearLayout) findViewById(R.id.llBackMain);
        backButton.setOnClickListener(this);
        reselectMusicLayout.setOnClickListener(this);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMainALl);
        // The root layout is forced to the screen width taken from ScreenConfig.
        mainLayout.getLayoutParams().width = ScreenConfig.screenWidth;
        canvasLayout = (RelativeLayout) findViewById(R.id.rlMain);
        editorFlipper = (ViewFlipper) findViewById(R.id.view_flipper_editor);
        editorFlipper.setDisplayedChild(0);

        musicControls = (LinearLayout) findViewById(R.id.llMusicControl);

        themeRecycler = (RecyclerView) findViewById(R.id.recyclerView_Border);
        blurBackground = (ImageView) findViewById(R.id.ivBackgroundBlur);

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.pbLoading);
        effectTab = (RelativeLayout) findViewById(R.id.rlEffect);
        themeTab = (RelativeLayout) findViewById(R.id.rlTheme);
        filterTab = (RelativeLayout) findViewById(R.id.rlFilter);
        musicTab = (RelativeLayout) findViewById(R.id.rlMusic);
        editorTab = (RelativeLayout) findViewById(R.id.rlEditor);
        durationTab = (RelativeLayout)findViewById(R.id.rlDuration);

        noneEffectButton = (LinearLayout) findViewById(R.id.llNone);
        slideEffectButton = (LinearLayout) findViewById(R.id.llSlide);
        rotateEffectButton = (LinearLayout) findViewById(R.id.llRotate);
        fadeEffectButton = (LinearLayout) findViewById(R.id.llFade);

        noneEffectButton.setOnClickListener(effectClickListener);
        slideEffectButton.setOnClickListener(effectClickListener);
        rotateEffectButton.setOnClickListener(effectClickListener);
        fadeEffectButton.setOnClickListener(effectClickListener);

        effectTab.setOnClickListener(tabClickListener);
        themeTab.setOnClickListener(tabClickListener);
        filterTab.setOnClickListener(tabClickListener);
        musicTab.setOnClickListener(tabClickListener);
        editorTab.setOnClickListener(tabClickListener);
        durationTab.setOnClickListener(tabClickListener);

        // The highest progress is the last index of the options
        durationSeekBar.setMax(durationOptions.length - 1);
        // The label and the starting progress both use index 4, so they match the default chosen
        // in readIntentExtras.
        durationText.setText(selectedDuration + "s");
        durationSeekBar.setProgress(4);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the label, and the index is checked against the options
                // array first.
                if (seekBar.getProgress() >= 0 && seekBar.getProgress() < durationOptions.length){
                    String duration = (String) durationOptions[seekBar.getProgress()];
                    durationText.setText(duration + "s");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the bar applies the value. App.frameDuration is parsed as a float
                // from the label and the video is encoded again, so a single drag causes one
                // re-encode.
                selectedDuration = (String) durationOptions[seekBar.getProgress()];
                durationText.setText(selectedDuration + "s");
                App.frameDuration = Float.valueOf(selectedDuration);
                createSlideVideo();
            }
        });

        bindMusicSeekBar();

        // The overlays are created 500 ms later so that canvasLayout has a measured height. The
        // filter overlay is added after the theme overlay, so it is drawn above it. Until this
        // runs, both overlay fields are null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                themeOverlay = OverlayFactory.createImageView(VideoEditorMainActivity.this, 0, 0, ScreenConfig.screenWidth, canvasLayout.getMeasuredHeight());
                canvasLayout.addView(themeOverlay);
                filterOverlay = OverlayFactory.createImageView(VideoEditorMainActivity.this, 0, 0, ScreenConfig.screenWidth, canvasLayout.getMeasuredHeight());
                canvasLayout.addView(filterOverlay);
            }
        }, 500);
    }

    /**
     * Switches the flipper to the text panel (child 7) and shows the text fragment, which was
     * added hidden.
     */
    @Override
    public void showTextPanel() {
        editorFlipper.setDisplayedChild(7);
        textFragment.show();
    }

    /**
     * Adds the filter fragment into its container. Its callbacks reach this activity through
     * FilterFragment.OnFilterChangeListener.
     */
    public void initFilterFragment(){
        filterFragment = new FilterFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame_filter, filterFragment, "Filter");
        fragmentTransaction.commit();
    }

    /**
     * Adds the music fragment and registers this activity as its listener.
     */
    public void initMusicFragment(){

        MusicFragment musicFragment = new MusicFragment();
        musicFragment.setListener(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame_music, musicFragment, "Music");
        fragmentTransaction.commit();
    }

    /**
     * The text fragment starts hidden, and showTextPanel reveals it.
     */
    public void initTextFragment(){
        textFragment = new TextEditorFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame_text, textFragment, "Text");
        fragmentTransaction.hide(textFragment);
        fragmentTransaction.commit();
    }

    /**
     * Handles returning screens only when the result is RESULT_OK. Code 100 is the photo editor,
     * code 101 supplies a ready slide video path to play, and code 3 is the music picker, which
     * also needs non-null data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Reload the edited frames and encode again
            loadFrames();
        }
        else if (requestCode == 101 && resultCode == RESULT_OK){
            // The returned path replaces the current slide video without a new encoding.
            slideVideoPath = data.getStringExtra("outputSlideVideo");
            playVideo();
        }
        else if (data != null && resultCode == RESULT_OK && requestCode == 3) {
            setAudioTrack((AudioEntity)data.getSerializableExtra("audio_select"));
        }
    }

    /**
     * Back asks for confirmation and closes the editor only after "Yes".
     */
    @Override
    public void onBackPressed() {
        ViewUtil.showConfirmDialog(this, "Discard Changes", "Do you want to discard changes ?", "Yes",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * The base class handles the click first. Music add and reselect go through the ad check for
     * action 2. Cancelling music releases the player and replays the video silently. The play icon
     * toggles the video and music together, and Save starts renderFinalFrames.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == addMusicButton || view == reselectMusicLayout){
            if (!adManager.showAdForAction(2)) {
                startActivityForResult(new Intent(this, MusicActivity.class), 3);
            }
        } else if (view == cancelMusicButton){
            musicControls.setVisibility(View.GONE);
            addMusicButton.setVisibility(View.VISIBLE);
            // Clearing isAudioVideo stops later slide encodings from mixing the cancelled track
            // back in.
            isAudioVideo = false;
            if (audioPlayer != null){
                audioPlayer.release();
                audioPlayer = null;
            }
            playVideo();

        } else if (view == backButton) {
            ViewUtil.showConfirmDialog(this, "Discard Changes", "Do you want to discard changes ?", "Yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else if (view == playStatus){
            if (videoView.isPlaying()){
                playStatus.setImageResource(R.drawable.ic_play_dark);
                videoView.pause();
                if (audioPlayer != null){
                    audioPlayer.pause();
                }
            } else {
                videoView.start();
                playStatus.setImageResource(R.drawable.ic_pause_dark);
                if (audioPlayer != null){
                    audioPlayer.start();
                }
            }
        } else if (saveButton == view){
            Answers.getInstance().logCustom(new CustomEvent("Click Video Save"));
            renderFinalFrames();
        }
    }

    /**
     * Order matters. readIntentExtras loads durationOptions before bindViews uses it, bindViews
     * finds the views that initEditor fills, and initAds creates adManager, which the tab and
     * click handlers need.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_edit);

        readIntentExtras();
        initFfmpeg();
        bindViews();
        initEditor();
        initAds();
    }

    /**
     * Releases the music player and deletes the temporary frame and video files.
     */
    @Override
    protected void onDestroy() {
        if (audioPlayer != null){
            audioPlayer.release();
        }
        FileStorage.clearTempFiles();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Playback resumes only when a slide video exists and no encoding is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (slideVideoPath != null && !isEncoding) {
            playVideo();
        }
    }

    /**
     * Clears the music path. The video is replayed only when a player existed, which is then
     * stopped and released first.
     */
    @Override
    public void onAudioRemoved() {
        audioPath = null;

        if (audioPlayer != null){
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
            playVideo();
        }
    }

    /**
     * Prepares the frame files with a modal progress dialog. Each photo is decoded at the size of
     * the layout, then either centre-cropped to the video view or fitted into the layout. It is
     * saved as a numbered JPEG, and the frame paths replace photoPaths.
     */
    private class SlidePreparationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The last argument makes the dialog impossible to cancel, so the user waits for
            // preparation to finish.
            loadingDialog = ProgressDialog.show(VideoEditorMainActivity.this, "Preparing", "Please wait...", true, false);
        }

        /**
         * The frames folder is emptied first, so files from an earlier run cannot mix in.
         * frameCounter starts at 1 and the name uses frameCounter - 1, which gives 0.jpg, 1.jpg
         * and so on in photo order.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            frameCounter = 1;
            FileStorage.clearDirectory(FileStorage.getFramesDir());

            List<String> framePaths = new ArrayList<>();
            for(String inputPath : photoPaths){
                Bitmap bitmap = BitmapUtil.decodeScaled(inputPath, mainLayout.getMeasuredWidth(), mainLayout.getMeasuredHeight());
                // Check the resize method selected by user
                if (isCropped){
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, videoView.getMeasuredWidth(), videoView.getMeasuredHeight());
                } else {
                    bitmap = BitmapUtil.fitToSize(bitmap, mainLayout.getMeasuredWidth(), mainLayout.getMeasuredHeight());
                }

                lastFramePath = FileStorage.getFramesDir() + "/" + (frameCounter - 1)  + ".jpg";
                // The saved path is taken from the value BitmapUtil.saveBitmap returns, not the
                // requested name.
                lastFramePath = BitmapUtil.saveBitmap(lastFramePath, bitmap);
                framePaths.add(lastFramePath);
                frameCounter++;
            }
            // The list is changed in place, so every holder of this list now sees the frame files
            // instead of the original photos.
            photoPaths.clear();
            photoPaths.addAll(framePaths);
            return null;
        }

        /**
         * Closes the dialog, keeps the spinner showing, and starts loading and encoding the
         * frames.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingDialog.dismiss();
            loadingIndicator.setVisibility(View.VISIBLE);
            loadFrames();
        }
    }

    /**
     * Reloads the frame files and encodes them again. Playback is stopped and App.frameBitmaps is
     * emptied on the main thread before the background task refills it.
     */
    private void loadFrames(){

        pausePlayback();
        videoView.suspend();

        App.frameBitmaps.clear();

        // Make sure this loop doesn't run in main thread
        new FrameLoaderTask().execute();
    }

    /**
     * Decodes each frame file and scales it so its longer side is 800 px, keeping the aspect
     * ratio, into App.frameBitmaps. It then starts SlideVideoEncoder on the main thread.
     */
    private class FrameLoaderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (App.frameBitmaps != null){
                App.frameBitmaps.clear();
            } else {
                App.frameBitmaps = new ArrayList<>();
            }

            for(int i = 0; i < photoPaths.size(); i++) {
                // A frame that cannot be decoded throws here and is skipped, so App.frameBitmaps
                // can end up with fewer entries than photoPaths.
                try {
                    Bitmap sourceBitmap = BitmapFactory.decodeFile(photoPaths.get(i));
                    Bitmap resizedPhoto;

                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();

                    final int LONG_SIDE = 800;

                    // A landscape frame of 1600 by 1200 becomes 800 by 1200 * 800 / 1600 = 600. A
                    // portrait frame of 1200 by 1600 becomes 600 by 800. A square frame becomes
                    // 800 by 800.
                    if (width > height) {
                        resizedPhoto = Bitmap.createScaledBitmap(sourceBitmap,
                                LONG_SIDE,
                                height * LONG_SIDE / width,
                                true);

                    } else if (width < height) {

                        resizedPhoto = Bitmap.createScaledBitmap(sourceBitmap,
                                width * LONG_SIDE / height,
                                LONG_SIDE,
                                true);
                    } else {
                        resizedPhoto = Bitmap.createScaledBitmap(sourceBitmap,
                                LONG_SIDE,
                                LONG_SIDE,
                                true);
                    }
                    App.frameBitmaps.add(resizedPhoto);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (playerController != null) {
                playerController.getPlayer().pause();
            }

            playStatus.setImageResource(R.drawable.ic_play_dark);
            playStatus.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);

            isEncoding = true;

            String slideVideoPath = FileStorage.getTempVideoDir() + "/slide_video_" + System.currentTimeMillis() + ".mp4";
            SlideVideoEncoder videoEncoder = new SlideVideoEncoder(VideoEditorMainActivity.this, slideVideoListener, slideVideoPath);
            videoEncoder.execute();
        }
    }
}
