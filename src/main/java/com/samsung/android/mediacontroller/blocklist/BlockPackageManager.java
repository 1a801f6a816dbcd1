/*
 * Process-wide holder of the per-package exception list, a JSON document of named entries, each
 * listing phone and watch package names. Creating the single instance starts a background thread
 * that reads the saved file. That thread falls back to the bundled raw resource when the file is
 * missing or its version is below 210705, sets initialized, and then answers the callbacks queued
 * by requestVersion. Lookups answer false or null until loading ends, except getVersion, which
 * waits up to three seconds. saveExceptionList writes new JSON through the task runner and
 * reparses it once the write succeeds.
 */
package com.samsung.android.mediacontroller.blocklist;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import com.samsung.android.mediacontroller.R;
import com.samsung.android.mediacontroller.blocklist.model.BlockData;
import com.samsung.android.mediacontroller.blocklist.model.BlockPackageData;
import com.samsung.android.mediacontroller.common.AsyncTaskRunner;
import com.samsung.android.mediacontroller.common.CompleteCallback;
import com.samsung.android.mediacontroller.common.Constants;
import com.samsung.android.mediacontroller.logging.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BlockPackageManager {
    /**
     * Guards creation of the singleton only; the list itself is guarded by the instance monitor.
     */
    private static final Object LOCK = new Object();

    /**
     * Static and counted down on the first completed load; later reloads leave it at zero.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);

    private final Logger logger = new Logger("ExceptionPackageManager");
    private final AsyncTaskRunner taskRunner = new AsyncTaskRunner();

    public BlockData exceptionList;
    /**
     * Set true on the loading thread after the first read attempt, even if that read failed, and
     * never set back.
     */
    public boolean initialized = false;
    private final Context context;

    /**
     * Version callbacks that arrive before loading ends; they are drained under the instance lock
     * after the load.
     */
    private final List<CompleteCallback<String>> pendingCallbacks = new ArrayList<>();
    private final List<PendingCheck> pendingChecks = new ArrayList<>();

    /**
     * A single action, replaced by setPostUpdateAction, that runs after every save attempt.
     */
    private Runnable postUpdateAction = null;

    static class PendingCheck {
        protected String listName;
        protected String target;
        protected boolean fromWatch;
        protected CompleteCallback<Boolean> callback;
    }

    private static BlockPackageManager instance;

    @NonNull
    public static BlockPackageManager getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                // Keeps the application context rather than the caller's context.
                instance = new BlockPackageManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    private BlockPackageManager(Context context) {
        logger.debug("create");
        this.context = context;
        // Loading runs on its own thread, so the constructor returns before the list is ready.
        loadExceptionList(true);
    }

    private void loadExceptionList(boolean canUpdateLocal) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String blockListFilePath = Constants.getBlockListFilePath(context);
                try {
                    logger.debug("start load saved exception list from plugin");
                    File blockListFile = new File(blockListFilePath);
                    // A missing file with canUpdateLocal set leaves through the default-list path,
                    // which saves the resource and calls back with canUpdateLocal false. That
                    // second pass sets initialized, and the false flag stops it from looping.
                    if (!blockListFile.exists() && canUpdateLocal) {
                        loadDefaultExceptionList();
                        return;
                    }

                    BlockData blockList;
                    // Any read or parse error, including a file that is still missing on the
                    // second pass, is logged and leaves exceptionList as it was.
                    try (FileReader reader = new FileReader(blockListFilePath)) {
                        Gson gson = new Gson();
                        blockList = gson.fromJson(reader, BlockData.class);
                    }

                    synchronized(BlockPackageManager.this) {
                        exceptionList = blockList;
                    }
                } catch (Exception e) {
                    logger.error("load exception list : " + e);
                }

                initialized = true;
                initLatch.countDown();
                logger.debug("BlockPackageManager load done");
                logger.debug(exceptionList + "");

                if (canUpdateLocal) {
                    // when exception list is old, update exception list with resource (default)
                    try {
                        // A missing list reads as version "0", and a non-numeric version throws
                        // and is caught below. For example, a saved version of 100 is older and
                        // gets replaced by the resource.
                        if (210705 > Integer.parseInt(getVersion())) {
                            loadDefaultExceptionList();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                synchronized (BlockPackageManager.this) {
                    // Callbacks receive the version known at this moment; a default reload started
                    // just above may still be in progress, so they can see the old version.
                    pendingCallbacks.forEach(cb -> cb.onComplete(getVersion()));
                    pendingCallbacks.clear();
                }

                pendingChecks.forEach(cb -> cb.callback.onComplete(isExceptionPackage(cb.listName, cb.target, cb.fromWatch)));
                pendingChecks.clear();
            }
        }).start();
    }

    /**
     * Reads the whole raw resource into memory, stores it as the saved file, and reloads from that
     * file with canUpdateLocal false. On failure it reloads anyway, so initialization still
     * completes.
     */
    private void loadDefaultExceptionList() {
        try {
            logger.warn("update exception list to default list 210705");
            InputStream inputStream = context.getResources().openRawResource(R.raw.mediacontrol_exceptionlist);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String text = new String(buffer, StandardCharsets.UTF_8);
            saveExceptionList(text, () -> loadExceptionList(false));
        } catch (Exception e) {
            logger.error("Exception when load default exception list : " + e);
            loadExceptionList(false);
        }
    }

        /**
         * Null or empty JSON clears the in-memory list; invalid JSON throws out of the Gson call.
         */
        private void parseExceptionList(String json) {
            Gson gson = new Gson();
            synchronized (this) {
                if (json == null || json.isEmpty()) {
                    exceptionList = null;
                } else {
                    exceptionList = gson.fromJson(json, BlockData.class);
                }
        }
        logger.debug("BlockPackageManager update done");
    }

    /**
     * Returns the watch or phone target list of the entry named listName. Returns null when
     * nothing is loaded, the list is not ready, or no entry matches.
     */
    public List<String> getExceptionPackages(@NonNull String listName, boolean checkWatchList) {
        if (exceptionList == null || exceptionList.exceptions == null) {
            return null;
        }

        if (!initialized) {
            logger.warn("isExceptionPackage() is not init yet");
            return null;
        }

        // The first matching entry found is used, and names are compared exactly.
        BlockPackageData exception = exceptionList.exceptions.stream()
                .filter(item -> item.name.equals(listName))
                .findAny().orElse(null);

        if (exception == null) {
            return null;
        }

        return checkWatchList ? exception.watch : exception.phone;
    }

    /**
     * Blocks the caller for up to 3000 ms while the first load is pending. It then answers "0"
     * whenever no list is loaded, including after a timeout.
     */
    public String getVersion() {
        if (!initialized) {
            logger.warn("BlockPackageManager(getVersion) is not init yet");
            try {
                initLatch.await(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.warn("BlockPackageManager(getVersion) is init done");
        }

        if (exceptionList == null) {
            return "0";
        }

        return exceptionList.version;
    }

    /**
     * Answers at once when the list is loaded; otherwise it queues the callback, ignoring null, to
     * run after loading. Because both this method and the drain hold the instance lock, each
     * callback is either answered here or queued before the drain.
     */
    public synchronized void requestVersion(CompleteCallback<String> callback) {
        if (initialized) {
            callback.onComplete(getVersion());
            return;
        }
        if (callback != null) {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * True only when the entry listName lists target exactly, compared case-sensitively. An
     * empty target, an unloaded list or an unknown entry all give false.
     */
    public boolean isExceptionPackage(@NonNull String listName, @NonNull String target, boolean checkWatchList) {
        logger.debug("check exception (" + listName + ") for " + target);
        if (TextUtils.isEmpty(target)) {
            return false;
        }

        if (!initialized) {
            logger.warn("isExceptionPackage() is not init yet");
            return false;
        }

        if (exceptionList == null || exceptionList.exceptions == null) {
            logger.warn("failed to check exceptionInfoList or exceptions is null");
            return false;
        }

        List<String> expList = getExceptionPackages(listName, checkWatchList);
        if (expList == null) {
            return false;
        }

        String result = expList.stream()
                .filter(item -> item.equals(target))
                .findAny().orElse(null);

        logger.info("result check exception (" + listName + ")  " + (result != null));
        if (result != null) {
            return true;
        }
        return false;
    }

    public void saveExceptionList(String json) {
        saveExceptionList(json, null);
    }

    /**
     * Writes json to the saved file through the task runner. On success, the in-memory list is
     * reparsed from the same string, so an empty string clears it. The post-update action and the
     * callback run whether or not the write succeeded.
     */
    public void saveExceptionList(String json, Runnable callback) {
        logger.debug("save start");

        String blockListFile = Constants.getBlockListFilePath(context);

        taskRunner.executeAsync(new SaveBlockListTask(blockListFile, json), (result) -> {
            if (result) {
                parseExceptionList(json);
            }
            logger.debug("save done " + json);

            if (postUpdateAction != null) {
                postUpdateAction.run();
            }

            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * Replaces any earlier action; null turns it off.
     */
    public void setPostUpdateAction(Runnable runnable) {
        postUpdateAction = runnable;
    }
}
