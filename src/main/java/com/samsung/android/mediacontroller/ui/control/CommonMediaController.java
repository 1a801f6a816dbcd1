/*
 * Shows one control target's now-playing state on the controls_contents views and turns taps and
 * rotary steps into calls on the MediaInteractor and on the subclass's play/pause and skip
 * methods. bindViews must run first: it looks up every view, wires the listeners and then sets
 * ready. Before that, each setter only records its value, because the view references are still
 * null. Fields such as playing, muted, progressShown and inAmbient let visibility and icons be
 * worked out again when ambient mode flips or the target changes. The play-state hooks
 * onStartPlaying, onPausePlaying and onStopPlaying fire only when the playing flag actually
 * changes.
 */
package com.samsung.android.mediacontroller.ui.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.samsung.android.mediacontroller.R;
import com.samsung.android.mediacontroller.common.Config;
import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.logging.Logger;
import com.samsung.android.mediacontroller.ui.view.MarqueeEnabledTextView;
import com.samsung.android.mediacontroller.ui.view.longpress.LongPressTouchListener;
import com.samsung.android.mediacontroller.ui.volume.VolumeControlActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Base of the screens built on the controls_contents layout. It holds the views and their state;
 * subclasses decide what the play/pause and skip buttons do.
 */
public abstract class CommonMediaController implements ControlCallback {
    /**
     * Applied to the play/pause, volume and upper buttons when they are disabled; enabled buttons
     * go back to alpha 1.
     */
    private static final float DISABLED_ALPHA = 0.7f;

    private final Logger logger = new Logger("CommonMediaController");
    private final Activity activity;
    /**
     * Called on every tap of the top area after topAreaClicked is set, so the callback already
     * sees isTopAreaClicked as true.
     */
    private final Function0<Unit> onClickTopArea;

    private ViewGroup rootView;
    private MediaInteractor interactor;
    private ControlTargetType targetType;

    private MarqueeEnabledTextView titleView;
    private MarqueeEnabledTextView subtitleView;
    private ImageView appIconView;
    private ImageView deviceIconView;
    private ImageButton upperLeftButton;
    private ImageButton upperRightButton;
    private ImageButton playPauseButton;
    private ProgressBar waitingProgress;
    private ProgressBar progressBar;
    private ImageView albumArtView;
    private ImageButton volumeButton;
    private View topClickArea;

    /**
     * title and subtitle keep the last values given to setTitle and setSubtitle. setTitleText and
     * setSubtitleText change only the views, so getTitle and getTitleText can differ.
     */
    private String title = "";
    private String subtitle = "";
    /**
     * The app label that updateContentDescription puts before the title while prefixEnabled is on.
     */
    private String prefix = "";
    private Bitmap appIconBitmap;
    private boolean playPauseEnabled = true;
    private boolean volumeEnabled = true;
    /**
     * The last value given to setProgressVisibility, GONE until then.
     */
    private int progressVisibility = View.GONE;
    /**
     * Set at the end of bindViews, once every view and listener is in place, or by setReady.
     */
    private boolean ready;
    /**
     * showPlaying, showPaused and resetPlayButton call their hooks only when this flag flips.
     */
    private boolean playing;
    private boolean inAmbient;
    private boolean prefixEnabled;
    private boolean topAreaClicked;
    // Whether the position ring should show once ambient mode ends
    private boolean progressShown;
    /**
     * True when the target is muted or in do not disturb; updateVolumeIcon uses it to pick the
     * icon.
     */
    private boolean muted;
    /**
     * Both icons are replaced by updateButtonsForTarget according to the target type.
     */
    private int volumeIcon = R.drawable.ic_volume;
    private int muteIcon = R.drawable.ic_mute;

    public CommonMediaController(Activity activity, Function0<Unit> onClickTopArea) {
        this.activity = activity;
        this.onClickTopArea = onClickTopArea;
    }

    public abstract void onSkipPrevious(boolean longPress);

    public abstract void onSkipNext(boolean longPress);

    public abstract void onPlayPauseClick();

    /**
     * Finds the controls_contents views under root and wires their clicks. The presenter drops
     * updates until this has run (isReady).
     */
    public void bindViews(ViewGroup root, MediaInteractor interactor, ControlTargetType type) {
        rootView = root;
        this.interactor = interactor;
        // All three are stored before the lookups, because the listeners below and
        // updateButtonsForTarget read them.
        targetType = type;

        // An id missing from root yields a null view, and every later use checks for null, so a
        // layout without some of these views still binds.
        titleView = root.findViewById(R.id.tv_title);
        subtitleView = root.findViewById(R.id.tv_subtitle);
        appIconView = root.findViewById(R.id.iv_app_icon);
        deviceIconView = root.findViewById(R.id.iv_device_icon);
        upperLeftButton = root.findViewById(R.id.btn_upper_left);
        upperRightButton = root.findViewById(R.id.btn_upper_right);
        playPauseButton = root.findViewById(R.id.btn_play_pause);
        waitingProgress = root.findViewById(R.id.pb_play_pause_waiting);
        progressBar = root.findViewById(R.id.progress_ring);
        albumArtView = root.findViewById(R.id.iv_album_art);
        volumeButton = root.findViewById(R.id.btn_volume);
        topClickArea = root.findViewById(R.id.ll_top_click_area);

        // Rotary events go to the focused view, so the root takes focus as soon as it is bound.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        if (playPauseButton != null) {
            // Each tap goes straight to the subclass; the button's enabled state decides whether
            // taps arrive at all.
            playPauseButton.setOnClickListener(v -> onPlayPauseClick());
        }
        // The left button is previous or rewind, the right one next or fast forward; a long
        // press seeks when that is switched on.
        if (upperLeftButton != null) {
            // A plain click always passes false, and the long-press listener passes true.
            upperLeftButton.setOnClickListener(v -> onSkipPrevious(false));
            if (Config.ENABLE_LONG_CLICK_TO_FF_RW) {
                upperLeftButton.setOnTouchListener(new LongPressTouchListener(() -> onSkipPrevious(true)));
            }
        }
        if (upperRightButton != null) {
            upperRightButton.setOnClickListener(v -> onSkipNext(false));
            if (Config.ENABLE_LONG_CLICK_TO_FF_RW) {
                upperRightButton.setOnTouchListener(new LongPressTouchListener(() -> onSkipNext(true)));
            }
        }
        if (topClickArea != null) {
            topClickArea.setOnClickListener(v -> {
                topAreaClicked = true;
                onClickTopArea.invoke();
            });
        }
        if (volumeButton != null) {
            volumeButton.setOnClickListener(v -> openVolumeControl());
        }

        // A null type leaves the device icon and description as the layout set them; LOCAL shows
        // the watch ones, and any other type shows the phone ones.
        if (type != null) {
            setDeviceIcon(type == ControlTargetType.LOCAL);
        }
        // Runs for a null type too, which is not REMOTE and so gets the watch volume icons.
        updateButtonsForTarget();
        ready = true;
    }

    private void openVolumeControl() {
        // onVolumeInput only logs the tap (false: not the bezel) and resets the finish timeout.
        if (interactor != null) {
            interactor.onVolumeInput(false);
        }
        // The screen opens even when no interactor is bound, and targetType is passed as it is,
        // including null.
        VolumeControlActivity.Launcher.launch(activity, targetType, null, false);
    }

    // Rotary steps; onVolumeInput(true) logs them as bezel volume changes.
    public void volumeUp() {
        // Nothing happens before bindViews sets the interactor, or while setVolumeEnabled(false)
        // is in force.
        if (interactor == null || !volumeEnabled) return;
        interactor.increaseVolume();
        interactor.onVolumeInput(true);
    }

    public void volumeDown() {
        if (interactor == null || !volumeEnabled) return;
        interactor.decreaseVolume();
        interactor.onVolumeInput(true);
    }

    /**
     * Opens the app's launcher activity. On success play/pause is disabled so a second tap
     * cannot launch it again; the caller enables it later.
     */
    public boolean launchMusicApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;
        // PackageManager returns null when the package has no launcher activity or is not
        // installed.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            logger.warn("no launch intent for " + packageName);
            return false;
        }
        return startMusicApp(intent);
    }

    /**
     * With no package to open, the system's default music app is opened.
     */
    public boolean launchMusicAppFallback() {
        // A selector intent: the system picks the activity that handles ACTION_MAIN in the music
        // app category.
        return startMusicApp(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
    }

    private boolean startMusicApp(Intent intent) {
        // The flag starts the player in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            logger.warn("launchMusicApp failed : " + e.getMessage());
            return false;
        }
        // Reached only after startActivity returned without throwing.
        setPlayPauseEnabled(false);
        return true;
    }

    @Override
    public void onStart() {
        // The root takes focus again on each start, so rotary input keeps reaching this screen.
        if (rootView != null) rootView.requestFocus();
    }

    @Override
    public void onStop() {
    }

    /**
     * Not visible means the screen went to ambient mode.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        // Example: visible false hides the album art and the position ring, and visible true shows
        // them again where they have content.
        setAmbient(!visible);
    }

    @Override
    public void onExitAmbient() {
        setAmbient(false);
    }

    // Album art and the position ring are hidden in ambient mode.
    private void setAmbient(boolean ambient) {
        inAmbient = ambient;
        if (albumArtView != null) {
            // Art shows only outside ambient mode and only when the view holds a drawable, so an
            // empty art view stays GONE after ambient mode ends.
            albumArtView.setVisibility(!ambient && albumArtView.getDrawable() != null ? View.VISIBLE : View.GONE);
        }
        if (progressBar != null) {
            // progressShown is set by updateProgress and cleared by hideProgressBar, so ending
            // ambient mode shows the ring only if a position arrived since the last hide.
            progressBar.setVisibility(!ambient && progressShown ? View.VISIBLE : View.GONE);
        }
    }

    public void showPlaying() {
        if (!playing) {
            // Example: calling showPlaying twice in a row calls onStartPlaying once; a showPaused
            // in between lets the next one fire again.
            playing = true;
            onStartPlaying();
        }
        setPlayPauseImage(true);
        // Hiding the waiting indicator also makes play/pause visible again, through
        // setProgressVisibility.
        setProgressVisibility(View.GONE);
    }

    public void showPaused() {
        if (playing) {
            playing = false;
            onPausePlaying();
        }
        setPlayPauseImage(false);
        setProgressVisibility(View.GONE);
    }

    /**
     * For a play state that is neither playing nor paused; the waiting indicator is left as it
     * is.
     */
    public void resetPlayButton() {
        if (playing) {
            playing = false;
            // Here the hook is onStopPlaying, not onPausePlaying.
            onStopPlaying();
        }
        setPlayPauseImage(false);
    }

    public void onStartPlaying() {
    }

    public void onPausePlaying() {
    }

    public void onStopPlaying() {
    }

    private void setPlayPauseImage(boolean showPause) {
        if (playPauseButton == null) return;
        playPauseButton.setImageResource(showPause ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        // The description follows the icon, so the pause icon reads the pause text.
        playPauseButton.setContentDescription(activity.getString(showPause ? R.string.pause_text : R.string.play_text));
    }

    /**
     * Ends a wait: hides the indicator and gives back an enabled play/pause button showing the
     * current state.
     */
    public void hideProgressAndRefresh() {
        setProgressVisibility(View.GONE);
        // The icon is redrawn from playing, which may have changed during the wait.
        setPlayPauseEnabled(true);
        setPlayPauseImage(playing);
    }

    public void updateProgress(long position, long duration, long updatedAt) {
        // Set before the null check and the ambient check, so a position that arrives in ambient
        // mode brings the ring back once setAmbient(false) runs.
        progressShown = true;
        if (progressBar == null) return;
        // max first, since progress is clamped to it
        progressBar.setMax((int) duration);
        // Example: position 60000 with duration 240000 fills a quarter of the ring.
        progressBar.setProgress((int) position);
        // In ambient mode only the values change, and visibility waits for setAmbient.
        if (!inAmbient) progressBar.setVisibility(View.VISIBLE);
    }

    public void resetProgress() {
        // Leaves max, visibility and progressShown as they were.
        if (progressBar != null) progressBar.setProgress(0);
    }

    public void hideProgressBar() {
        // Clearing the flag keeps the ring hidden when ambient mode ends.
        progressShown = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * The phone target gets the phone volume icons, as on the volume screen.
     */
    public void updateButtonsForTarget() {
        // Only REMOTE counts as the phone; LOCAL and null get the watch icons.
        boolean phone = targetType == ControlTargetType.REMOTE;
        volumeIcon = phone ? R.drawable.ic_volume_phone : R.drawable.ic_volume;
        muteIcon = phone ? R.drawable.ic_volume_phone_mute : R.drawable.ic_mute;
        updateVolumeIcon();
    }

    /**
     * Do not disturb silences media too, so it shows as muted.
     */
    public void updateMuteState(boolean muted, boolean dnd) {
        // Example: muted false with dnd true still shows the mute icon.
        this.muted = muted || dnd;
        updateVolumeIcon();
    }

    private void updateVolumeIcon() {
        if (volumeButton != null) volumeButton.setImageResource(muted ? muteIcon : volumeIcon);
    }

    public void setDeviceIcon(boolean isLocal) {
        if (deviceIconView != null) {
            deviceIconView.setImageResource(isLocal ? R.drawable.ic_icon_watch : R.drawable.ic_icon_phone);
        }
        if (topClickArea != null) {
            topClickArea.setContentDescription(activity.getString(isLocal ? R.string.sr_watch_text : R.string.sr_phone_text));
        }
    }

    /**
     * While the prefix (the app label) is enabled, TalkBack reads it before the title; otherwise
     * the title view reads its own text.
     */
    public void updateContentDescription() {
        if (titleView == null) return;
        if (prefixEnabled && !TextUtils.isEmpty(prefix)) {
            // Uses the text the title view shows, not the title field. Example: prefix "Music"
            // with title text "Song" gives "Music, Song".
            titleView.setContentDescription(prefix + ", " + getTitleText());
        } else {
            // A null description lets accessibility services read the view's own text.
            titleView.setContentDescription(null);
        }
    }

    public void setPrefix(String prefix) {
        // Each prefix change rebuilds the description at once.
        this.prefix = prefix;
        updateContentDescription();
    }

    public boolean isPrefixEnabled() {
        return prefixEnabled;
    }

    public void setPrefixEnabled(boolean enabled) {
        prefixEnabled = enabled;
        updateContentDescription();
    }

    public void setUpperLeftDrawable(Drawable drawable, String description, boolean enabled) {
        setButton(upperLeftButton, drawable, description, enabled);
    }

    public void setUpperRightDrawable(Drawable drawable, String description, boolean enabled) {
        setButton(upperRightButton, drawable, description, enabled);
    }

    public void setUpperLeftIcon(Bitmap icon, String description, boolean enabled) {
        // Wrapping the bitmap with the activity's resources sets the drawable's density to the
        // screen's.
        setButton(upperLeftButton, new BitmapDrawable(activity.getResources(), icon), description, enabled);
    }

    public void setUpperRightIcon(Bitmap icon, String description, boolean enabled) {
        setButton(upperRightButton, new BitmapDrawable(activity.getResources(), icon), description, enabled);
    }

    private void setButton(ImageButton button, Drawable drawable, String description, boolean enabled) {
        if (button == null) return;
        button.setImageDrawable(drawable);
        button.setContentDescription(description);
        button.setEnabled(enabled);
        // Alpha follows enabled, so a disabled button is both inert and dimmed.
        button.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // Stores the value and shows it; setTitleText also refreshes the content description.
        setTitleText(title);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        setSubtitleText(subtitle);
    }

    /**
     * The text the title view shows; null before bindViews.
     */
    public String getTitleText() {
        return titleView == null ? null : titleView.getText().toString();
    }

    public void setTitleText(String text) {
        if (titleView != null) titleView.setText(text);
        // Runs even without a title view, and must follow setText because the description includes
        // the shown title.
        updateContentDescription();
    }

    public String getSubtitleText() {
        return subtitleView == null ? null : subtitleView.getText().toString();
    }

    /**
     * An empty subtitle is hidden so the title stays centred.
     */
    public void setSubtitleText(String text) {
        if (subtitleView == null) return;
        subtitleView.setText(text);
        // Example: null or "" hides the subtitle, and any other text shows it.
        subtitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public Bitmap getAppIconBitmap() {
        return appIconBitmap;
    }

    public void setAppIconBitmap(Bitmap bitmap) {
        appIconBitmap = bitmap;
        if (appIconView == null) return;
        appIconView.setImageBitmap(bitmap);
        // A null bitmap hides the icon view instead of showing an empty image.
        appIconView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    public boolean getPlayPauseEnabled() {
        return playPauseEnabled;
    }

    public void setPlayPauseEnabled(boolean enabled) {
        // The field is updated even before bindViews, so getPlayPauseEnabled reports the last
        // request.
        playPauseEnabled = enabled;
        if (playPauseButton == null) return;
        playPauseButton.setEnabled(enabled);
        playPauseButton.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    public boolean getVolumeEnabled() {
        return volumeEnabled;
    }

    public void setVolumeEnabled(boolean enabled) {
        // The field also gates volumeUp and volumeDown, whatever the button's state.
        volumeEnabled = enabled;
        if (volumeButton == null) return;
        volumeButton.setEnabled(enabled);
        volumeButton.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /**
     * Visibility of the waiting indicator, which takes the play/pause button's place while it
     * shows.
     */
    public int getProgressVisibility() {
        return progressVisibility;
    }

    public void setProgressVisibility(int visibility) {
        progressVisibility = visibility;
        if (waitingProgress != null) waitingProgress.setVisibility(visibility);
        if (playPauseButton != null) {
            // INVISIBLE keeps the button's space while the indicator shows; setting the indicator
            // to GONE or INVISIBLE brings the button back.
            playPauseButton.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        // Changes only the flag; the views and listeners stay bound.
        this.ready = ready;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isInAmbient() {
        return inAmbient;
    }

    /**
     * True once the top area was tapped to pick another device.
     */
    public boolean isTopAreaClicked() {
        return topAreaClicked;
    }

    public Activity getActivity() {
        return activity;
    }

    public ControlTargetType getTargetType() {
        return targetType;
    }

    public MediaInteractor getInteractor() {
        return interactor;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public MarqueeEnabledTextView getTitleView() {
        return titleView;
    }

    public MarqueeEnabledTextView getSubtitleView() {
        return subtitleView;
    }

    public ImageView getAppIconView() {
        return appIconView;
    }

    public ImageView getDeviceIconView() {
        return deviceIconView;
    }

    public ImageButton getUpperLeftButton() {
        return upperLeftButton;
    }

    public ImageButton getUpperRightButton() {
        return upperRightButton;
    }

    public ImageButton getPlayPauseButton() {
        return playPauseButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getAlbumArtView() {
        return albumArtView;
    }
}
