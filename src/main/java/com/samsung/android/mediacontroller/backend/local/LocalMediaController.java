/*
 * Chooses which media app on the device to control and hands its MediaController to a
 * LocalMediaBackend. The constructor builds the backend, then asks the session manager for active
 * sessions; if there are any, chooseController picks one. If there are none,
 * startFindMediaBrowserServices runs background queries for session apps, then the last-used app,
 * then MediaBrowserService apps, and finally checkNotImplementedApps falls back to preference
 * lists and the default music-category app. When an app has no session token, a MediaBrowser
 * connection supplies one. Callers queue work through runWhenReady, and each selection path ends
 * in setReady(true), which runs and clears that queue.
 */
package com.samsung.android.mediacontroller.backend.local;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager;
import com.samsung.android.mediacontroller.backend.ControlBackendProvider;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.common.AsyncTaskRunner;
import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.logging.Logger;
import com.samsung.android.mediacontroller.manager.local.localsession.ActiveSessionsQueryTask;
import com.samsung.android.mediacontroller.manager.local.localsession.MediaAppDetails;
import com.samsung.android.mediacontroller.manager.local.localsession.MediaServiceQueryTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocalMediaController extends ControlBackendProvider {

    /**
     * default log instance
     */
    private final Logger logger = new Logger("LocalMediaController");
    /**
     * Built in the constructor before any session query, because every selection path calls
     * setController or setSelectedMediaApp on it.
     */
    public LocalMediaBackend backend;
    /**
     * 기기에서 현재 미디어를 실행하고 있는 정보 holder
     */
    public MediaAppDetails selectedMediaApp = null;
    // Store the MediaBrowser as a member variable, so we can start/connect/disconnect/etc as needed
    private MediaBrowser mediaBrowser = null;
    /**
     * Android System MediaSession Manager : MediaController 생성을 위함
     */
    private MediaSessionManager sessionManager = null;
    /**
     * Android System MediaController for Controlling Device Media
     */
    private MediaController mediaController = null;
    /**
     * Only setReady writes this inside the class, and every call here passes true, so once any
     * selection path finishes, later runWhenReady calls run at once.
     */
    public boolean isReady = false;
    /**
     * Assigned only in onConnectionFailed and never cleared here, so a package whose browser
     * connection failed once is sent straight to the fail path for the rest of this object's life.
     */
    private String lastFailedPackage = "";
    private final AsyncTaskRunner taskRunner;
    private final Handler handler;
    /**
     * Filled by runWhenReady while isReady is false; drained and cleared by setReady.
     */
    private final ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    private final BlockPackageManager blockPackageManager;
    /**
     * Loaded on the first onMediaAppsFound and reused afterwards; it stays null, and is fetched
     * again next time, only if the block list returned null.
     */
    private List<String> excludedApps = null;

    public LocalMediaController(Context context) {
        logger.debug("created");
        taskRunner = new AsyncTaskRunner();
        handler = new Handler(context.getMainLooper());
        blockPackageManager = BlockPackageManager.getInstance(context);
        // May fire before sessionManager is assigned below, so the null check keeps an early
        // update from querying sessions without a manager. It fires on the list's save thread, so
        // the refresh is posted to the main looper.
        blockPackageManager.setPostUpdateAction(() -> {
            if (sessionManager != null) {
                handler.post(this::refreshActiveSession);
            }
        });
        // Must come before refreshActiveSession, which passes the chosen controller to the
        // backend; mediaController is still null here, so the backend starts without one.
        initBackend(context);
        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        refreshActiveSession();
    }


    /**
     * Drops packages on the exclude_media_app list, then hands the rest on with isPlayPressed
     * false and no fail callback.
     */
    private void onMediaAppsFound(List<MediaAppDetails> serviceList) {

        if (excludedApps == null) {
            excludedApps = blockPackageManager.getExceptionPackages("exclude_media_app", true);
        }

        ArrayList<MediaAppDetails> targetList = new ArrayList<>();
        for (MediaAppDetails service : serviceList) {
            if (excludedApps != null && excludedApps.contains(service.packageName)) {
                logger.info(service.packageName + " is excluded for media app counting");
                continue;
            }
            targetList.add(service);
        }
        onUpdateMediaAppDetails(targetList, false, null);
    }

    private void onUpdateMediaAppDetails(List<MediaAppDetails> mediaApps, boolean isPlayPressed, Runnable failCallback) {

        logger.verbose("onUpdateMediaAppDetails size : " + mediaApps.size());

        // An empty list skips selection entirely and goes to the preference and music-category
        // fallbacks.
        if (mediaApps.isEmpty()) {
            checkNotImplementedApps();
            return;
        }

        // Stored in the field first because setupMediaController and the browser callbacks read
        // selectedMediaApp rather than a parameter.
        selectedMediaApp = selectMediaApp(mediaApps);
        backend.setSelectedMediaApp(selectedMediaApp);

        if (selectedMediaApp == null) {
            Log.i("LocalMediaController", "MediaBrowserService connection canceled mSelectedMediaApp is null");
            checkNotImplementedApps();
            if (failCallback != null) {
                failCallback.run();
            }
            return;
        }

        // Only logged; the decision below depends on the session token alone.
        boolean lastResult = LocalMediaPreferences.isBrowserServiceSupported(selectedMediaApp.packageName, selectedMediaApp.componentName);

        Log.d("LocalMediaController", "Local selected : " + selectedMediaApp.packageName
                + " last connect success: " + lastResult);

        if (selectedMediaApp.sessionToken != null) {
            logger.verbose("sessionToken is exist ");
            setupWithToken(selectedMediaApp.sessionToken);
        } else {
            // try to access MEDiaBrowser, No SessionToken
            connectMediaBrowser(selectedMediaApp, failCallback, isPlayPressed);
        }
    }

    /**
     * Queued runnables run in insertion order on the caller's thread. A runnable that calls
     * runWhenReady during the loop runs immediately because isReady is already true, so the list
     * is not changed while it is iterated. The clear happens even when ready is false, which
     * discards anything queued.
     */
    private void setReady(boolean ready) {
        isReady = ready;
        if (ready) {
            for (Runnable runnable : pendingRunnables) {
                runnable.run();
            }
        }
        pendingRunnables.clear();
    }

    private void setupWithToken(MediaSession.Token sessionToken) {
        setupMediaController(sessionToken, false);
    }

    /**
     * A null token means the connected MediaBrowser supplies one. If building the controller
     * throws, the exception is only printed and mediaController keeps its previous value, which is
     * what the backend then receives.
     */
    private void setupMediaController(MediaSession.Token sessionToken, boolean isPlayPressed) {
        logger.error("setupMediaController -> set selectedMediaApp");

        backend.setSelectedMediaApp(selectedMediaApp);

        try {
            MediaSession.Token token = sessionToken == null ?
                    mediaBrowser.getSessionToken() : sessionToken;

            mediaController = new MediaController(MediaControlApp.instance, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.setController(mediaController);
        setReady(true);
        // Playback starts only for callers that asked for it and only when a controller exists.
        if (isPlayPressed && mediaController != null) {
            mediaController.getTransportControls().play();
        }
    }

    /**
     * Connects to the app's MediaBrowserService so its session token can be read in onConnected;
     * every outcome ends in setupMediaController or onBrowserConnectionFailed, or in the else
     * branch below, and each of these sets ready.
     */
    private void connectMediaBrowser(final MediaAppDetails appDetails, final Runnable failCallback, final boolean isPlayPressed) {
        if (appDetails.sessionToken != null) {
            logger.verbose("sessionToken is exist ");
            setupWithToken(selectedMediaApp.sessionToken);
            return;
        }

        // lastFailedPackage holds the last package whose browser connection failed. Another attempt
        // for that same package skips connecting and goes to the fail path.
        if (appDetails.serviceComponent != null && !TextUtils.equals(lastFailedPackage, appDetails.packageName)) {
            logger.info("sessionToken is not exist try to connect MediaBrowserService");

            // MediaBrowser 연결 콜백
            MediaBrowser.ConnectionCallback connectionCallbacks = new MediaBrowser.ConnectionCallback() {
                @Override
                public void onConnected() {
                    logger.debug("onConnected MediaBrowserService " + mediaBrowser.isConnected());

                    // The retry count starts at zero; onBrowserServiceConnected re-checks the
                    // connection up to three more times.
                    onBrowserServiceConnected(isPlayPressed, failCallback, 0);
                }

                @Override
                public void onConnectionFailed() {
                    logger.warn("onConnectionSuspended onConnectionFailed");

                    // Adds one to this package and component's failure count; after the third
                    // failure in a row isBrowserServiceSupported reports false.
                    LocalMediaPreferences.updateBrowserServiceConnection(appDetails.packageName, appDetails.componentName, false);
                    onBrowserConnectionFailed(failCallback);

                    lastFailedPackage = appDetails.packageName;
                }

                @Override
                public void onConnectionSuspended() {
                    logger.warn("onConnectionSuspended MediaBrowser");
                    onBrowserConnectionFailed(failCallback);
                }
            };

            // Initialize MediaBrowser
            if (mediaBrowser != null) {
                mediaBrowser.disconnect();
            }
            mediaBrowser = new MediaBrowser(MediaControlApp.instance, appDetails.serviceComponent, connectionCallbacks, null);
            try {
                // Connect MediaBrowser
                mediaBrowser.connect();
            } catch (Exception e) {
                e.printStackTrace();
                onBrowserConnectionFailed(failCallback);
            }
        } else {
            // Reached when there is no service component or the package already failed; the app
            // still becomes ready so queued work is not held.
            Log.i("LocalMediaController", "media sessionToken and componentName is null");
            if (failCallback != null) {
                failCallback.run();
            }
            setReady(true);
        }
    }

    /**
     * Picks an installed app without a live session. Candidates are tried in order: last-used app,
     * then the media_app list, then the check_permission list; the first that the package manager
     * knows is selected. For example, with last app uninstalled and a media_app list of one
     * installed package, that package wins. Duplicates do no harm because the loop returns on the
     * first hit. Only if none is installed is the music-category app used.
     */
    private void checkNotImplementedApps() {
        logger.debug("checkSupportMediaBrowserServiceNotImplementedApp");

        ArrayList<String> targets = new ArrayList<>();

        String lastMedia = LocalMediaPreferences.getLastMediaApp();

        if (!TextUtils.isEmpty(lastMedia)) {
            logger.debug("last app : " + lastMedia);
            targets.add(lastMedia);
        }

        List<String> notImplemented = blockPackageManager.getExceptionPackages("media_app", true);
        List<String> permissionApps = blockPackageManager.getExceptionPackages("check_permission", true);
        if (notImplemented != null) {
            targets.addAll(notImplemented);
        }
        if (permissionApps != null) {
            targets.addAll(permissionApps);
        }
        Application app = MediaControlApp.instance;

        PackageManager packageManager = app.getPackageManager();
        ApplicationInfo applicationInfo;
        if (!targets.isEmpty()) {
            for (String target : targets) {
                logger.debug("check media app : " + target);
                try {
                    // An uninstalled package throws NameNotFoundException, which is logged and the
                    // loop moves to the next candidate.
                    applicationInfo = packageManager.getApplicationInfo(target, 0);

                    if (applicationInfo != null) {
                        logger.info("select media app : " + target);
                        selectedMediaApp = new MediaAppDetails(app, target);
                        backend.setSelectedMediaApp(selectedMediaApp);
                        setReady(true);
                        return;
                    } else {
                        logger.debug(target + " application info is null");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    logger.warn("NameNotFoundException" + e.getMessage());
                }
            }
        }

        logger.debug("check CATEGORY_APP_MUSIC ");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MUSIC);
        // A null result means no activity handles the music category, leaving selectedMediaApp
        // unchanged.
        ResolveInfo musicApp = packageManager.resolveActivity(intent, 0);

        if (musicApp != null) {
            logger.info("supported media app from CATEGORY_APP_MUSIC: " + musicApp.activityInfo.packageName);
            selectedMediaApp = new MediaAppDetails(app, musicApp.activityInfo.packageName);
            backend.setSelectedMediaApp(selectedMediaApp);
        }
        // Ready is set whether or not a music app was found, so queued runnables never wait
        // forever here.
        setReady(true);
    }

    /**
     * Gives the backend a callback it can use to ask for a fresh session query and an adapter that
     * reports back to this object.
     */
    private void initBackend(Context context) {
        backend = new LocalMediaBackend(context, mediaController, () -> {
            logger.debug("call getCurrentActiveSession by backend");
            refreshActiveSession();
        }, new HostCallbackAdapter(this));
    }

    /**
     * Any exception from the query or selection is only printed, leaving the controller and ready
     * flag as they were.
     */
    private void refreshActiveSession() {
        try {
            List<MediaController> controllers = sessionManager.getActiveSessions(null);

            logger.verbose("getCurrentActiveSession : size :" + controllers.size());

            if (!controllers.isEmpty()) {
                // Returns null when every session is blocked; the backend then gets null and the
                // app is still marked ready.
                mediaController = chooseController(controllers);

                backend.setController(mediaController);
                setReady(true);
            } else {
                // No live sessions: fall back to the background search for apps.
                startFindMediaBrowserServices();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The latch is never counted down, so await just pauses up to one second when the application
     * object is missing. Every call re-registers the single instance as the application's
     * deviceManager.
     */
    public static LocalMediaController getInstance() {
        try {
            if (MediaControlApp.instance == null) {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                Log.e("LocalMediaController", "MediaControlApp.sApplication is null");
                try {
                    countDownLatch.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // 대기 중 인터럽트는 무시
                }
            }
        } catch (Exception ignored) {
            // 대기 중 오류는 무시
        }
        LocalMediaController result = LocalMediaControllerHolder.instance;
        MediaControlApp.instance.deviceManager = result;
        return result;
    }

    /**
     * The holder's field is created on the first getInstance call, and class initialisation makes
     * that construction happen once.
     */
    private static class LocalMediaControllerHolder {
        private static final LocalMediaController instance = new LocalMediaController(MediaControlApp.instance);
    }

    /**
     * Two passes over the unblocked sessions. First, any session in SESSION_EXIST state that is
     * playing wins. Otherwise the second pass looks only at the first unblocked session: it is
     * returned whether or not it matches the last package. Example: last package B, sessions A and
     * B, neither playing, gives A.
     */
    private MediaController chooseController(List<MediaController> controllers) {
        String lastPackage = LocalMediaPreferences.getLastMediaApp();
        MediaController resultController = null;

        for (MediaController controller : controllers) {

            String packageName = controller.getPackageName();

            if (blockPackageManager.isExceptionPackage("block", packageName, true)) {
                logger.info("package is blocked :" + packageName);
                continue;
            }

            // Reads state straight from this controller without making it the backend's current
            // one.
            LocalMediaControlInfo mediaInfo = backend.fetchMediaInfo(controller, null);

            MediaSessionData data = mediaInfo.getSessionData();

            if (mediaInfo.getControlState() == ErrorType.SESSION_EXIST && data.isPlaying()) {
                logger.info("playing package selected : " + controller.getPackageName());
                return controller;
            }
        }


        for (MediaController controller : controllers) {

            String packageName = controller.getPackageName();
            if (blockPackageManager.isExceptionPackage("block", packageName, true)) {
                logger.info("package is blocked :" + packageName);
                continue;
            }

            if (lastPackage.equals(packageName)) {
                logger.verbose("last package selected :" + packageName);
                return controller;
            }
            resultController = controller;
            break;
        }

        if (resultController != null) {
            logger.verbose("getPreferController selected :" + resultController.getPackageName());
        }
        return resultController;
    }

    /**
     * First pass returns the last-used package even if it is on the block list, and fills
     * browserServiceSupported only for entries visited before that match. Second pass returns the
     * first unblocked app, or null if all are blocked.
     */
    private MediaAppDetails selectMediaApp(List<MediaAppDetails> apps) {
        String lastPackage = LocalMediaPreferences.getLastMediaApp();
        for (MediaAppDetails details : apps) {

            details.browserServiceSupported = LocalMediaPreferences.isBrowserServiceSupported(details.packageName, details.componentName);

            if (lastPackage.equals(details.packageName)) {
                logger.info("last package selected :" + details.packageName);
                return details;
            }
        }

        for (MediaAppDetails details : apps) {
            if (blockPackageManager.isExceptionPackage("block", details.packageName, true)) {
                continue;
            }
            return details;
        }

        return null;
    }

    /**
     * Runs the caller's fail callback first, then clears the backend controller, releases queued
     * work and re-sends the current selection.
     */
    private void onBrowserConnectionFailed(Runnable failCallback) {
        Log.w("LocalMediaController", "onFailedMediaBrowserServiceConnection");
        if (failCallback != null) {
            failCallback.run();
        }
        backend.setController(null);
        setReady(true);
        backend.setSelectedMediaApp(selectedMediaApp);
    }

    /**
     * After onConnected the browser may not report connected yet. Each miss posts another check
     * 250 ms later, up to retryCount 3: checks run at 0, 250, 500 and 750 ms, and a miss on the
     * fourth goes to the fail path.
     */
    private void onBrowserServiceConnected(boolean isPlayPressed, Runnable failCallback, int retryCount) {
        // destroy nulls mediaBrowser, so a retry still posted after destroy stops here.
        if (mediaBrowser == null) return;
        logger.debug("onMediaBrowserServiceConnected " + mediaBrowser.isConnected());
        // Resets the failure count as soon as onConnected arrives, before the connection is
        // confirmed.
        LocalMediaPreferences.updateBrowserServiceConnection(selectedMediaApp.packageName, selectedMediaApp.componentName, true);

        if (mediaBrowser.isConnected()) {
            try {
                setupMediaController(mediaBrowser.getSessionToken(), isPlayPressed);
            } catch (Exception e) {
                e.printStackTrace();
                onBrowserConnectionFailed(failCallback);
            }
        } else if (retryCount < 3) {
            logger.info("retry setupMediaController " +
                    mediaBrowser.isConnected() + " / " + retryCount);

            handler.postDelayed(() -> onBrowserServiceConnected(isPlayPressed, failCallback, retryCount + 1),
                    250L);

        } else {
            logger.warn("failed setupMediaController after onMediaBrowserServiceConnected" +
                    mediaBrowser.isConnected() + " / " + retryCount);
            onBrowserConnectionFailed(failCallback);
        }
    }

    /**
     * When ready, the runnable runs synchronously on the calling thread; otherwise it waits for
     * the next setReady(true).
     */
    public void runWhenReady(Runnable runnable) {
        if (isReady) {
            runnable.run();
        } else {
            pendingRunnables.add(runnable);
        }
    }

    public void startFindMediaBrowserServices() {
        // 데이터를 받아올 수 있는 Media browser service 를 탐색
        logger.verbose("startFindMediaBrowserServices");

        // Fetched here in case this runs before the constructor assigns it.
        if (sessionManager == null) {
            sessionManager = (MediaSessionManager) MediaControlApp.instance.getSystemService(Context.MEDIA_SESSION_SERVICE);
        }


        PackageManager packageManager = MediaControlApp.instance.getPackageManager();

        // First background query: apps that currently expose media sessions.
        taskRunner.executeAsync(new ActiveSessionsQueryTask(
                sessionManager,
                null,
                packageManager,
                MediaControlApp.instance.getResources()
        ), result -> {

            logger.info("FindMediaSessionAppsTask result size : " + result.size());

            if (result.isEmpty()) {
                //First, check 'LAST_MEDIA_APP'

                String lastApp = LocalMediaPreferences.getLastMediaApp();
                // 마지막 미디어 앱이 설치 되어 있는지 체크 필요
                logger.verbose("check last app : " + lastApp);
                // A stored last app that is still installed is tried directly, with isPlayPressed
                // true so a successful browser connection starts playback.
                if (!TextUtils.isEmpty(lastApp)) {
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(lastApp, 0);
                        if (applicationInfo != null) {
                            logger.info("last app selected: " + lastApp);
                            ArrayList<MediaAppDetails> resultDetail = new ArrayList<>();
                            resultDetail.add(new MediaAppDetails(MediaControlApp.instance, lastApp));
                            onUpdateMediaAppDetails(resultDetail, true, null);
                            return;
                        }
                    } catch (Exception e) {
                        // An uninstalled last app throws here; the search then continues with the
                        // browser-service query.
                        logger.warn("maybe last package deleted " + e.getMessage());
                    }
                }

                logger.verbose("FindMediaBrowserAppsTask");
                // 현재 실행되고 있는 Music Player가 없을 경우 MediaBrowserService를 구현한 Music Player list를 추출함
                taskRunner.executeAsync(
                        new MediaServiceQueryTask(
                                packageManager,
                                MediaControlApp.instance.getResources()
                        ), this::onMediaAppsFound);
            } else {

                onMediaAppsFound(result);
            }
        });
    }


    @Override
    public ControlTargetType getTargetType() {
        return ControlTargetType.LOCAL;
    }

    @Override
    public MediaControlBackend getBackend() {

        // The constructor always sets backend, so this only rebuilds it if the public field was
        // nulled elsewhere.
        if (backend == null) {
            initBackend(MediaControlApp.instance);
        }
        return backend;
    }

    @Override
    public MediaControlStatus getCurrentStatus() {
        if (backend == null) {
            // A fresh, empty status object is returned when there is no backend.
            return new LocalMediaControlInfo();
        } else {
            return backend.currentInfo;
        }
    }

    /**
     * Disconnects the browser, drops the selection, resets the backend and removes the block-list
     * hook so later list updates no longer refresh sessions; isReady and mediaController are left
     * as they were.
     */
    @Override
    public void destroy() {
        logger.debug("destroyed");
        if (mediaBrowser != null) {
            try {
                mediaBrowser.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaBrowser = null;
        }
        selectedMediaApp = null;
        backend.reset();
        blockPackageManager.setPostUpdateAction(null);
    }

    interface LocalMediaListener {
    }
}
