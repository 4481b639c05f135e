/*
 * Downloads feed data and images for the app's configured sections on background threads, in waves
 * of up to three dependent levels, and shows the progress in a single notification. start() spawns
 * a runner thread that runs setupTransactions(). For each section a prepare method queues a
 * first-level feed whose finished runnable queues second-level images and detail feeds, which can
 * in turn queue third-level images. startTransactions() drains the three levels in order, each on
 * a fresh download thread, while the runner polls for completion. Feed results come back through
 * onDataReady/onDataError on this shared singleton, so the level lists, counters and activeLevel
 * are shared state across those threads.
 */
package com.zalralor.batchdownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zalralor.app_4904.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.DownloadManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Downloads the feeds and images of all configured sections in the background,
 * level by level, and reports the progress in a notification.
 */
public class BatchDownloadManager extends OnDataReadyAdapter {
    public static final String      TAG                     = BatchDownloadManager.class.getName();
    /**
     * Five minutes in milliseconds, passed to DataAccess.extendTimeout for every feed request.
     */
    private static final int        TRANSACTION_TIMEOUT     = 300000;
    /**
     * Created eagerly when the class loads, so the constructor (injection, channel creation) runs
     * once per process before any caller reaches get().
     */
    private static final BatchDownloadManager INSTANCE      = new BatchDownloadManager();

    /**
     * Notification states passed to sendNotification; each selects a different ticker text,
     * progress bar and dismiss behaviour.
     */
    private static final int        DOWNLOAD_STARTING       = 0;
    private static final int        DOWNLOAD_FINISHED       = 1;
    private static final int        DOWNLOAD_INTERRUPTED    = 2;

    /**
     * Requested size of the application logo queued in prepareMiscellaneous.
     */
    private static       int        IMG_WIDTH               = 80;
    private static       int        IMG_HEIGHT              = 80;

    /**
     * Notification channel id, created in the constructor on API 26+ and set on every builder
     * there.
     */
    private static final String CHANNEL_ID = "channel_batch_download";


    /**
     * Set by the runner thread when a batch starts and read at the end of setupTransactions to log
     * the elapsed time.
     */
    private long                        startTimeMs;
    /**
     * Bound to the main looper so that every notification update posted from the worker threads
     * runs on the UI thread.
     */
    private Handler handler                 = new Handler(Looper.getMainLooper());

    private NotificationManager         notificationMan;
    /**
     * Builder from the most recent sendNotification call; updateProgress reuses it to post the
     * determinate progress, and skips while it is still null.
     */
    private NotificationCompat.Builder  mBuilder;
    private ConfigManager               confMan;
    /**
     * downloadThread feeds one level's transactions and is replaced on every runTransactions call;
     * runnerThread runs the whole batch and blocks while polling. stop() and checkNetwork()
     * interrupt both.
     */
    private Thread                      downloadThread;
    private Thread                      runnerThread;
    /**
     * totalWork grows as transactions are queued, including from finished runnables while a batch
     * runs; workDone counts completed feeds and images. Both drive the percentage in
     * updateProgress and the finished check in setupTransactions.
     */
    private volatile int                totalWork               = 0;
    private volatile int                workDone;
    private boolean                     isRunning;

    /**
     * The three dependency levels: a level's finished runnables fill the next one, so a level is
     * only started after the one before it is fully complete.
     */
    private volatile List<Transaction>  firstLevel;
    private volatile List<Transaction>  secondLevel;
    private volatile List<Transaction>  thirdLevel;
    /**
     * Feed callbacks resolve their transaction by indexing this list with the returned state id,
     * so it must point at the level currently being downloaded.
     */
    private volatile List<Transaction>  activeLevel; // keeps track of which level we're currently running

    /**
     * Feeds that are requested but not yet answered. It is synchronized because the download
     * thread adds to it while callbacks remove from it; its size throttles new requests.
     */
    private volatile List<Transaction>  running;
    /**
     * Feeds that have already failed once; a second failure of one of these marks it complete
     * instead of retrying.
     */
    private volatile List<Transaction>  retries;

    @Inject
    DownloadManager downloadManager;

    /**
     * Private because INSTANCE is the only instance; it injects downloadManager through the
     * application component before anything uses it.
     */
    private BatchDownloadManager() {
        L.i(TAG, "BatchDownloadManager() construction");
        ((App)App.get()).getComponent().inject(this);
        confMan = ConfigManager.get();
        notificationMan = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the batch download notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app name becomes the user-visible channel name on API 26+, and the channel is
            // registered with default importance.
            CharSequence name = App.get().getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationMan.createNotificationChannel(mChannel);
        }
    }

    public static BatchDownloadManager get() {
        return INSTANCE;
    }

    /**
     * Does nothing when the network is down; otherwise the whole batch runs on a minimum-priority
     * runner thread, so the calling activity is not blocked.
     */
    public void start(Activity context) {
        if (Utils.isNetworkUp()) {
            runnerThread = ThreadFactory.newThread(new Runnable() {
                @Override
                public void run() {
                    // The start time and the STARTING notification are set before any transaction
                    // is prepared, so the elapsed-time log covers the full run.
                    startTimeMs = System.currentTimeMillis();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendNotification(DOWNLOAD_STARTING);
                        }
                    });

                    L.d(TAG, "Batch Download Starting");
                    // Set before setupTransactions so that stop() takes effect as soon as work is
                    // being queued.
                    isRunning = true;
                    try {
                        // A CancellationException from beginLevelAndMonitor, raised when the
                        // runner is interrupted by stop() or checkNetwork(), ends the batch here
                        // without the finished notification or the finished preference.
                        setupTransactions();
                    } catch (CancellationException e) {
                        L.d(TAG, "Batch download stopped");
                    }
                }
            }, Strings.build(TAG, "->runnerThread.start()"));

            runnerThread.setPriority(Thread.MIN_PRIORITY);
            runnerThread.start();
        }
    }

    /**
     * Only acts while a batch is running: it cancels pending progress updates, so they cannot
     * overwrite the INTERRUPTED notification, then interrupts both threads.
     */
    public void stop() {
        if (isRunning) {
            handler.removeCallbacks(updateProgress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendNotification(DOWNLOAD_INTERRUPTED);
                }
            });

            if (downloadThread != null) {
                downloadThread.interrupt();
            }
            // Interrupting the runner wakes it from Thread.sleep in beginLevelAndMonitor, which
            // turns the interrupt into a CancellationException.
            runnerThread.interrupt();
            isRunning = false;
        }
    }

    /**
     * Resets every list and counter, then runs each configured section as its own start-to-finish
     * wave of up to three levels, in the fixed order below. totalWork and workDone add up across
     * all waves, so the final comparison covers the whole batch.
     */
    private void setupTransactions() {
        firstLevel      = new ArrayList<Transaction>();
        secondLevel     = new ArrayList<Transaction>();
        thirdLevel      = new ArrayList<Transaction>();
        // Only running is synchronized, because it alone is changed from both the download thread
        // and the feed callbacks at the same moment.
        running         = Collections.synchronizedList(new ArrayList<Transaction>());
        retries         = new ArrayList<Transaction>();
        totalWork       = 0;
        workDone        = 0;

        // Category feeds come from the tab configuration, so the wave is skipped when no tab maps
        // to a section.
        prepareCategories();
        if (!firstLevel.isEmpty()) {
            startTransactions();
        }

        // Each section below fills the now-empty level lists and then blocks in startTransactions
        // until all of its levels finish, before the next section is checked.
        if (confMan.hasSection("SpeakersViewController")) {
            prepareItems(5);
            startTransactions();
        }

        if (confMan.hasSection("DirectoryViewController")) {
            prepareItems(6);
            startTransactions();
        }

        if (confMan.hasSection("ItemsViewController")) {
            prepareItems(1);
            startTransactions();
        }

        // Either section name triggers the same tour wave, and it runs only once even when both
        // are configured.
        if (confMan.hasSection("TourBusViewController") || confMan.hasSection("SessionsViewController")) {
            prepareTour();
            startTransactions();
        }

        if (confMan.hasSection("AttendeesViewController")) {
            prepareAttendees();
            startTransactions();
        }

        if (confMan.hasSection("DiscViewController")) {
            prepareDiscography();
            startTransactions();
        }

        if (confMan.hasSection("FavoritesViewController")) {
            prepareFavorites();
            startTransactions();
        }

        if (confMan.hasSection("FeaturesViewController")) {
            prepareFeatures();
            startTransactions();
        }

        if (confMan.hasSection("MusicViewController")) {
            prepareMusic();
            startTransactions();
        }

        if (confMan.hasSection("NewsViewController")) {
            prepareNews();
            startTransactions();
        }

        if (confMan.hasSection("PhotosViewController")) {
            preparePhotos();
            startTransactions();
        }

        if (confMan.hasSection("LocationsViewController")) {
            prepareLocations();
            startTransactions();
        }

        // The logo and theme backgrounds are queued on every run, whatever sections are
        // configured.
        prepareMiscellaneous();
        startTransactions();

        // A feed that failed twice, or an image whose download threw, is marked complete without
        // adding to workDone. After any such failure the counts differ, and the
        // batchDownloadFinished preference stays unset.
        if (workDone == totalWork) {
            // We finished, so lets mark this download done
            PreferenceManager.get().setBoolean("batchDownloadFinished", true);
        }

        // Example: 125000 ms gives 2 minutes and 125000 % 60000 = 5000 ms, logged as 5 seconds.
        long elapsed = System.currentTimeMillis() - startTimeMs;
        long minutesElapsed = elapsed / 60000;
        long secElapsed = elapsed % 60000;

        L.i(TAG, Strings.build("Batch download has finished in -> ", String.valueOf(minutesElapsed), " minutes, ", String.valueOf(secElapsed / 1000), " seconds"));

        // Pending progress updates are dropped first so that a late one cannot replace the
        // FINISHED notification; isRunning is cleared on the main thread together with that
        // notification.
        handler.removeCallbacks(updateProgress);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendNotification(DOWNLOAD_FINISHED);
                isRunning = false;
            }
        });
    }

    /**
     * Runs the levels strictly in order. activeLevel is switched before each level starts because
     * the feed callbacks index into it. The lists are cleared at the end so that the next section
     * starts from empty levels.
     */
    private void startTransactions() {
        activeLevel = firstLevel;
        beginLevelAndMonitor(activeLevel);
        activeLevel = secondLevel;
        beginLevelAndMonitor(activeLevel);
        activeLevel = thirdLevel;
        beginLevelAndMonitor(activeLevel);
        clearTransactions();
    }

    private void clearTransactions() {
        firstLevel.clear();
        secondLevel.clear();
        thirdLevel.clear();
    }

    /**
     * Blocks the runner thread, checking every 3 seconds, until every transaction in the list is
     * complete. A level containing a feed that never completes keeps this loop polling. An
     * interrupt (stop() or checkNetwork()) ends the whole batch.
     */
    private void beginLevelAndMonitor(List<Transaction> list) {
        runTransactions(list);

        while (!isLevelFinished(list)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                L.w(TAG, "Batch download manager interrupted", e);
                throw new CancellationException();
            }
        }
    }

    /**
     * An empty level counts as finished, so sections whose feeds queued no follow-up work skip
     * straight through their later levels.
     */
    private boolean isLevelFinished(List<Transaction> list) {
        for (Transaction trx : list) {
            if (!trx.isComplete()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts one download thread per level, which walks the list in order and then exits;
     * completion is tracked through the transactions' complete flags, not by joining this thread.
     */
    private void runTransactions(final List<Transaction> list) {
        // Called before each level is downloaded; the callbacks rely on a transaction's id being
        // its index in the active level.
        Factory.resetIdGenerator();
        downloadThread = ThreadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                for (Transaction trx : list) {
                    // Checks the interrupt flag on each step so that stop() or checkNetwork()
                    // stops new requests between transactions.
                    if (downloadThread.isInterrupted()) {
                        return;
                    }

                    // Wait while too many feed requests are in flight
                    while (running.size() > 5) {
                        Utils.sleep(250);
                    }

                    // The loop above only moves on when five or fewer feeds are outstanding, so at
                    // most six feed requests are in flight. Image transactions are not added to
                    // running and finish synchronously inside this call.
                    executeTransaction(trx);
                    checkNetwork();
                }
            }
        }, Strings.build(TAG, "-> runTransactions().downloadThread"));

        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();
    }

    /**
     * Synchronized because both the download thread and the error callback's retry call it. Feeds
     * finish later through onDataReady/onDataError; images finish before this method returns.
     */
    private synchronized void executeTransaction(Transaction transaction) {
        String url = transaction.getUrl();

        switch (transaction.getType()) {
        case DataFeed:
            // Added to running before the request is made so that the throttle in runTransactions
            // counts the request at once.
            running.add(transaction);

            DataAccess da = DataAccess.newInstance();
            da.setSuspendTimeoutNotifications(true);
            da.extendTimeout(TRANSACTION_TIMEOUT);
            // The transaction id is passed as the request state and comes back in
            // onDataReady/onDataError, where it indexes activeLevel.
            da.getFreshData(url, transaction.getFeedType(), this, transaction.getId());

            break;
        case Image:
            // Images already on disk are not downloaded again but still count toward workDone.
            if (!DataAccess.isOnDisk(transaction.getUrl())) {
                try {
                    downloadManager.loadImage(transaction.getUrl());
                    // Only counted if loadImage returns normally; an exception is logged and the
                    // transaction is still completed, so one bad image never stalls its level.
                    workDone ++;

                } catch (Exception e) {
                    L.e(TAG, e.getMessage());
                }

                transaction.setComplete(true);
            } else {
                transaction.setComplete(true);
                workDone ++;

                // Posts a progress update on every fifth completion, for example at workDone 5, 10
                // and 15, to limit notification refreshes.
                if (workDone % 5 == 0) {
                    handler.post(updateProgress);
                }
            }

            break;
        }
    }

    /**
     * Allows a five-second grace period for a dropped connection; if the network is still down
     * after it, the batch is abandoned.
     */
    private void checkNetwork() {
        if (!Utils.isNetworkUp()) {
            Utils.sleep(5000);
        }

        if (!Utils.isNetworkUp()) {
            handler.removeCallbacks(updateProgress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendNotification(DOWNLOAD_INTERRUPTED);
                    isRunning = false;
                }
            });

            // Interrupting both threads ends the download loop at its next check and makes the
            // runner throw CancellationException out of its sleep.
            downloadThread.interrupt();
            runnerThread.interrupt();
        }
    }

    @SuppressLint("InlinedApi")
    private void sendNotification(int notificationState) {
        Context context = App.get();

        // A new builder is created for every state and stored in mBuilder, so updateProgress works
        // on the notification most recently shown.
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_download);

        // The app icon is scaled to the platform's large-icon width.
        int large = (int)context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        mBuilder.setLargeIcon(GraphicsHelper.getScaledBitmap(R.drawable.icon, large));

        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentTitle(context.getString(R.string.content_download));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(CHANNEL_ID);
        }

        String tickerText = context.getString(R.string.downloading_all_content);

        // STARTING shows an ongoing, non-dismissable notification with an indeterminate bar;
        // FINISHED and INTERRUPTED remove the bar and let a tap dismiss the notification.
        if (notificationState == DOWNLOAD_STARTING) {
            mBuilder.setOngoing(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH); // Set the priority to HIGH
            mBuilder.setProgress(100, 0, true); // Put in an indeterminate progress bar
        } else if (notificationState == DOWNLOAD_FINISHED) {
            tickerText = context.getString(R.string.downloading_content_finished);
            mBuilder.setAutoCancel(true);
            mBuilder.setProgress(0, 0, false); // Take away the indeterminate progress bar
        } else if (notificationState == DOWNLOAD_INTERRUPTED) {
            tickerText = context.getString(R.string.downloading_content_interrupted);
            mBuilder.setAutoCancel(true);
            mBuilder.setProgress(0, 0, false); // Take away the indeterminate progress bar
        }

        mBuilder.setTicker(tickerText);
        mBuilder.setContentText(tickerText);

        // Tapping the notification brings HomeActivity to the front; with CLEAR_TOP and
        // SINGLE_TOP, an existing instance is reused and the activities above it are closed.
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        mBuilder.setContentIntent(intent);

        // The fixed id TAG.hashCode() makes each state and each progress update replace the same
        // notification instead of stacking new ones.
        notificationMan.notify(TAG.hashCode(), mBuilder.build());
    }

    /**
     * Maps each tab's controller to a section name and queues one categories feed per section.
     * Tabs whose controller maps to an empty name are left out.
     */
    private void prepareCategories() {
        List<DataRow> tabs = confMan.getTabData();
        ArrayList<String> vcNames = new ArrayList<String>();
        for (DataRow tab : tabs) {
            String vcName = ConfigManager.getSectionForCategory(tab.getValue(R.string.K_TAB_CONTROLLER));

            if (!Utils.isEmpty(vcName)) {
                vcNames.add(vcName);
            }
        }

        // Each category's finished runnable queues its featured image when present, its row image
        // always, and an items feed when both the category id and the items URL are non-empty.
        for (final String vcName : vcNames) {
            final Transaction trx = Factory.newTransaction(confMan.getCategoriesUrl(vcName), AppSections.CATEGORIES);
            firstLevel.add(trx);
            totalWork ++;

            trx.setFinishedRunnable(new Runnable() {
                @Override
                public void run() {
                    for (DataRow dr : trx.getResults()) {
                        String img = dr.getValue(R.string.K_FEATURED_IMAGE);

                        if (!Utils.isEmpty(img)) {
                            secondLevel.add(Factory.newTransaction(img, Type.Image));
                            totalWork ++;
                        }

                        secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_ROW_IMAGE), Type.Image));
                        totalWork ++;

                        String categoryId = dr.getValue(R.string.K_ID);
                        String itemsUrl = confMan.getCategorizedSectionUrl(vcName, categoryId);

                        if (!Utils.isEmpty(categoryId) && !Utils.isEmpty(itemsUrl)) {
                            Transaction t = Factory.newTransaction(itemsUrl, "Items");
                            secondLevel.add(t);
                            totalWork ++;
                        }
                    }
                }
            });
        }
    }

    /**
     * A single attendees feed; each row adds its list image and, when the row has a country, that
     * country's flag image.
     */
    private void prepareAttendees() {
        final Transaction trx = Factory.newTransaction(confMan.getAttendeesUrl("0"), AppSections.ATTENDEES);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(UrlUtils.getListImageUrl(dr), Type.Image));
                    totalWork ++;

                    String country = dr.getValue(R.string.K_COUNTRY);
                    if (!Utils.isEmpty(country)) {
                        String flag = confMan.getFlagUrl(country);
                        secondLevel.add(Factory.newTransaction(flag, Type.Image));
                        totalWork ++;
                    }
                }
            }
        });
    }

    /**
     * The finished runnable reads the NewsModel stored by onDataReady, so it depends on
     * setDataModel being called before the runnable runs.
     */
    private void prepareNews() {
        final Transaction trx = Factory.newTransaction(confMan.getNewsUrl(1, "0"), AppSections.NEWS);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                NewsModel model = (NewsModel) trx.getDataModel();

                for (DataRow dr : trx.getResults()) {
                    // news feed featured image
                    String featured = model.getFeaturedImageUrl();
                    if (!Utils.isEmpty(featured)) {
                        secondLevel.add(Factory.newTransaction(featured, Type.Image));
                        totalWork ++;
                    }

                    // news feed image
                    boolean twitter = NewsModel.NewsTypes.twitter.toString().equals(model.getType(dr));
                    // Twitter rows take the detail image URL here; all other rows take the list
                    // image URL.
                    secondLevel.add(Factory.newTransaction(!twitter ? UrlUtils.getListImageUrl(dr) : UrlUtils.getDetailImageUrl(dr), Type.Image));
                    totalWork ++;

                    // news feed detail
                    final Transaction detail = Factory.newTransaction(confMan.getNewsDetailUrl(dr.getValue(R.string.K_GUID)), AppSections.NEWS_DETAIL);
                    secondLevel.add(detail);
                    totalWork ++;

                    // Only twitter rows get a third-level image, read as the list image of the
                    // detail feed's first result row.
                    if (twitter) {
                        detail.setFinishedRunnable(new Runnable() {
                            @Override
                            public void run() {
                                String img = UrlUtils.getListImageUrl(detail.getResults().get(0));
                                thirdLevel.add(Factory.newTransaction(img, Type.Image));
                                totalWork ++;
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Rows without a detail image URL are skipped entirely, so their list image is not queued
     * either.
     */
    private void preparePhotos() {
        final Transaction trx = Factory.newTransaction(confMan.getPhotosUrl("0"), AppSections.PHOTOS);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    String img = UrlUtils.getDetailImageUrl(dr);
                    if (Utils.isEmpty(img)) {
                        continue;
                    }

                    secondLevel.add(Factory.newTransaction(img, Type.Image));
                    totalWork ++;

                    secondLevel.add(Factory.newTransaction(UrlUtils.getListImageUrl(dr), Type.Image));
                    totalWork ++;
                }
            }
        });
    }

    /**
     * One image per feature row, queued without an emptiness check.
     */
    private void prepareFeatures() {
        final Transaction trx = Factory.newTransaction(confMan.getFeaturesUrl("0"), AppSections.FEATURES);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_IMGURL), Type.Image));
                    totalWork ++;
                }
            }
        });
    }

    /**
     * Each location adds its icon image and a detail feed; the detail's first row then supplies a
     * third-level image.
     */
    private void prepareLocations() {
        final Transaction trx = Factory.newTransaction(confMan.getLocationsUrl(null, null, "0", null), AppSections.LOCATIONS);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_ICON_IMGURL), Type.Image));
                    totalWork ++;

                    final Transaction detail = Factory.newTransaction(confMan.getLocationsDetailUrl(dr.getValue(R.string.K_ID)), AppSections.LOCATIONS_DETAIL);
                    secondLevel.add(detail);
                    totalWork ++;

                    detail.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            String img = detail.getResults().get(0).getValue(R.string.K_IMGURL);

                            thirdLevel.add(Factory.newTransaction(img, Type.Image));
                            totalWork ++;
                        }
                    });
                }
            }
        });
    }

    /**
     * One image per favourite row, taken from its image URL field.
     */
    private void prepareFavorites() {
        final Transaction trx = Factory.newTransaction(confMan.getFavoritesUrl("index", null), AppSections.FAVORITES);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_IMGURL), Type.Image));
                    totalWork ++;
                }
            }
        });
    }

    /**
     * The tour list queues no images of its own; each tour's detail feed supplies its flyer image
     * on the third level.
     */
    private void prepareTour() {
        final Transaction trx = Factory.newTransaction(confMan.getToursUrl("0", 1, "", ""), AppSections.TOUR);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    final String guid = dr.getValue(R.string.K_GUID);
                    final Transaction preview = Factory.newTransaction(confMan.getToursDetailUrl(guid), AppSections.TOUR_DETAIL);
                    secondLevel.add(preview);
                    totalWork ++;

                    preview.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            final String img = preview.getResults().get(0).getValue(R.string.K_FLYER_IMAGE);
                            thirdLevel.add(Factory.newTransaction(img, Type.Image));
                            totalWork ++;
                        }
                    });
                }
            }
        });
    }

    /**
     * Queues the roster feed and, once it completes, one headshot image per row.
     */
    private void prepareRoster() {
        final Transaction trx = Factory.newTransaction(confMan.getRosterUrl("0"), AppSections.ROSTER);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_HEADSHOT), Type.Image));
                    totalWork ++;
                }
            }
        });
    }

    /**
     * Each album queues its cover image and a detail feed whose first row supplies another cover
     * image on the third level.
     */
    private void prepareDiscography() {
        final Transaction trx = Factory.newTransaction(confMan.getDiscographyUrl("0"), AppSections.DISCOGRAPHY);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_CFIMAGE), Type.Image));
                    totalWork ++;

                    // The feed type is given as a literal string here, where the other detail
                    // feeds use an AppSections constant.
                    final Transaction detail = Factory.newTransaction(confMan.getDiscographyDetailUrl(dr.getValue(R.string.K_GUID)), "DiscographyDetailActivity");
                    secondLevel.add(detail);
                    totalWork ++;

                    detail.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            String img = detail.getResults().get(0).getValue(R.string.K_CFIMAGE);

                            thirdLevel.add(Factory.newTransaction(img, Type.Image));
                            totalWork ++;
                        }
                    });
                }
            }
        });
    }

    /**
     * Shared by the speakers (5), directory (6) and items (1) sections; itemType picks the list
     * URL, and everything else in the chain is the same.
     */
    private void prepareItems(int itemType) {
        final Transaction trx = Factory.newTransaction(confMan.getItemsUrl(itemType, "0"), "Items");
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_IMG), Type.Image));
                    totalWork ++;

                    final Transaction detail = Factory.newTransaction(confMan.getItemsDetailUrl(dr.getValue(R.string.K_GUID)), AppSections.ITEMS_DETAIL);
                    secondLevel.add(detail);
                    totalWork ++;

                    detail.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            String img = detail.getResults().get(0).getValue(R.string.K_IMG);
                            thirdLevel.add(Factory.newTransaction(img, Type.Image));
                            totalWork ++;

                            String desc = detail.getResults().get(0).getValue(R.string.K_DESCRIPTION);

                            if(!TextUtils.isEmpty(desc)) {
                                // Collect the sources of images embedded in the HTML description
                                Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*(?:>.*?</img>|>)");
                                // The pattern captures the src value of each img tag, whether
                                // quoted with single or double quotes. For example, <img class="a"
                                // src='p.png'> yields p.png, and each non-empty match becomes
                                // another third-level image.
                                Matcher matcher = pattern.matcher(desc);

                                while (matcher.find()) {
                                    if (!TextUtils.isEmpty(matcher.group(1))) {
                                        thirdLevel.add(Factory.newTransaction(matcher.group(1), Type.Image));
                                        totalWork++;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Queues the menu index and, from its callbacks, section and item-detail feeds, all added to
     * firstLevel rather than to a later level.
     */
    private void prepareMenus() {
        final Transaction trx = Factory.newTransaction(confMan.getMenusUrl("index", null), AppSections.MENUS);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    final Transaction section = Factory.newTransaction(confMan.getMenusUrl("section", dr.getValue(R.string.K_GUID)), AppSections.MENUS_SECTION);
                    firstLevel.add(section);
                    totalWork ++;

                    section.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            for (DataRow dr : trx.getResults()) {
                                Transaction detail = new Transaction();
                                detail.setFeedType(AppSections.MENUS_ITEM_DETAIL);
                                detail.setUrl(confMan.getMenusUrl("itemDetail", dr.getValue(R.string.K_GUID)));
                                firstLevel.add(detail);
                                totalWork ++;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Queues one top-users feed for each of the four filters: all, monthly, weekly and daily.
     */
    private void prepareTopUsers() {
        prepareTopUserFiltered(R.string.ALL);
        prepareTopUserFiltered(R.string.MONTHLY);
        prepareTopUserFiltered(R.string.WEEKLY);
        prepareTopUserFiltered(R.string.DAILY);
    }

    /**
     * Keys.get turns the filter resource id into the value used to build the URL; each row then
     * queues its profile image.
     */
    private void prepareTopUserFiltered(int filterStrId) {
        final Transaction trx = Factory.newTransaction(confMan.getTopUsersUrl(Keys.get(filterStrId), 1), AppSections.TOP_USERS);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow dr : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(dr.getValue(R.string.K_PROFILE_IMAGE), Type.Image));
                    totalWork ++;
                }
            }
        });
    }

    /**
     * The header image is queued only when the MusicModel stored by onDataReady exists and has a
     * non-empty header. Each track then adds a detail feed whose first row supplies a list image.
     */
    private void prepareMusic() {
        final Transaction trx = Factory.newTransaction(confMan.getMusicUrl("0"), AppSections.MUSIC);
        firstLevel.add(trx);
        totalWork ++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                MusicModel model = (MusicModel) trx.getDataModel();

                if (model != null && !Utils.isEmpty(model.getHeader())) {
                    secondLevel.add(Factory.newTransaction(model.getHeader(), Type.Image));
                    totalWork ++;
                }

                for (DataRow dr : trx.getResults()) {
                    final Transaction detail = Factory.newTransaction(confMan.getMusicDetailUrl(dr.getValue(R.string.K_GUID)), AppSections.MUSIC_DETAIL);
                    secondLevel.add(detail);
                    totalWork ++;

                    detail.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            String img = UrlUtils.getListImageUrl(detail.getResults().get(0));
                            thirdLevel.add(Factory.newTransaction(img, Type.Image));
                            totalWork ++;
                        }
                    });
                }
            }
        });
    }

    /**
     * All entries here are images with no finished runnables, so only the first level of this
     * final wave has any work.
     */
    private void prepareMiscellaneous() {
        String logoUrl = confMan.getApplicationImageUrl(IMG_WIDTH, IMG_HEIGHT);
        firstLevel.add(Factory.newTransaction(logoUrl, Type.Image));
        totalWork ++;

        ThemeManager themeMan = ThemeManager.get();
        // One image transaction for each theme background URL.
        for (String img : themeMan.getBackgroundUrls()) {
            firstLevel.add(Factory.newTransaction(img, Type.Image));
            totalWork ++;
        }
    }

    /**
     * Runs on the main thread and turns the counters into a percentage. For example, 37 of 120
     * gives 0.3083, rounded half-up to 0.31, then 31.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            int progress = new BigDecimal(workDone).divide(new BigDecimal(totalWork), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();

            // Values above 95 are not shown, leaving the bar to the FINISHED notification, which
            // removes it.
            if (progress > 95) return;
            if (mBuilder != null) {
                mBuilder.setProgress(100, progress, false);
                notificationMan.notify(TAG.hashCode(), mBuilder.build());
            }
        }
    };

    /**
     * Compares by reference, so it reports the level being run; after the last level it still
     * reports the third level.
     */
    private String buildLevelLogString() {
        StringBuilder builder = new StringBuilder("Active Level: ");
        if (activeLevel == firstLevel) {
            builder.append("1st level");
        } else if (activeLevel == secondLevel) {
            builder.append("2nd level");
        } else if (activeLevel == thirdLevel) {
            builder.append("3rd level");
        }

        return builder.toString();
    }

    private void logWork() {
        L.d(TAG, Strings.build("Batch work done: ", String.valueOf(workDone), " of ", String.valueOf(totalWork)));
    }

    @Override
    public void onDataError(Exception e, String feedType, Object state) {
        try {
            // The request state is the transaction id, used as an index into the level being
            // downloaded.
            int id = (Integer)state;
            Transaction trx = activeLevel.get(id);
            running.remove(trx);

            // Each feed is retried once: the first failure re-runs it right away on this
            // callback's thread; the second marks it complete, without counting it in workDone, so
            // its level can still finish.
            if (!retries.contains(trx)) {
                L.w(TAG, "Retrying batch transaction: " + trx.getUrl());
                retries.add(trx);
                executeTransaction(trx);
            } else {
                L.e(TAG, "Batch transaction failed: " + trx.getUrl());
                logWork();
                trx.setComplete(true);
                L.e(TAG, buildLevelLogString(), e);

                if (workDone % 5 == 0) {
                    handler.post(updateProgress);
                }
            }
        } catch (Exception ee) {
            // Any failure here, such as a state id outside activeLevel, is only logged, so that
            // transaction may never be marked complete.
            L.e(TAG, buildLevelLogString(), ee);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDataReady(Object data, String feedType, Object state) {
        try {
            // Counted before any lookup, so a response still counts as done even if a later step
            // throws.
            workDone ++;
            logWork();

            int id = (Integer)state;
            // Taken off running right away so that the download thread's throttle can admit the
            // next feed.
            Transaction trx = activeLevel.get(id);
            running.remove(trx);

            // Only data-row models add rows to the results that the finished runnables iterate;
            // other data leaves the results empty, and those runnables then queue nothing.
            if (data instanceof AbstractDataRowModel<?>) {
                AbstractDataRowModel<DataRow> model = (AbstractDataRowModel<DataRow>)data;

                trx.getResults().addAll(model.getData());

                L.v(TAG, Strings.build("Model count: type=", feedType, ", count=", String.valueOf(trx.getResults().size())));
            }

            // Stored before the runnable runs, because the news and music runnables read the model
            // back through getDataModel.
            trx.setDataModel(data);

            Runnable runnable = trx.getFinishedRunnable();

            if (runnable != null) {
                // The finished runnable runs before setComplete so that the next level is filled
                // with this feed's images and details before the monitor can see this level as
                // finished. Moving setComplete above it would let the next level start while still
                // empty or half filled. A runnable that throws (a detail feed with no rows) is
                // logged, and the feed is still marked complete.
                try {
                    runnable.run();
                } catch (Exception e) {
                    L.e(TAG, buildLevelLogString(), e);
                }
            }

            trx.setComplete(true);

            if (workDone % 5 == 0) {
                handler.post(updateProgress);
            }
        } catch(Exception e) {
            L.e(TAG, buildLevelLogString(), e);
        }
    }
}
