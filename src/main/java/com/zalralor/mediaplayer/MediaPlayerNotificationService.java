/*
 * Keeps an ongoing foreground notification with playback controls in step with a
 * MediaPlayerHelper. In onCreate the service registers an observer on the helper, and each state
 * the helper reports creates, rebuilds, restyles or clears the notification. Taps on the
 * notification's buttons come back to onStartCommand as intents carrying one of the action
 * strings, and onStartCommand forwards them to the helper. The builder, one shared RemoteViews and
 * the notification field are shared state: a non-null notification means it is posted, and the
 * first PLAYING state is what creates it. A Wi-Fi lock is held from creation until removal.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalralor.app_4904.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.framework.AbstractService;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class MediaPlayerNotificationService extends AbstractService {

    /**
     * TAG's hashCode also serves as the notification id for startForeground, notify and cancel, so
     * all three act on the same notification.
     */
    public static final String TAG = MediaPlayerNotificationService.class.getName();

    private static final String CHANNEL_ID = "channel_audio";

    /**
     * Each action string is set on an intent that a notification button sends back to this
     * service, and onStartCommand matches it there.
     */
    public static final String ACTION_PLAY="com.zalralor.devpackage.ACTION_PLAY";

    public static final String ACTION_PAUSE="com.zalralor.devpackage.ACTION_PAUSE";

    public static final String ACTION_NEXT="com.zalralor.devpackage.ACTION_NEXT";

    public static final String ACTION_CANCEL="com.zalralor.devpackage.ACTION_CANCEL";

    public static final String ACTION_REWIND_PLUS = "com.zalralor.devpackage.ACTION_PLUS";

    public static final String ACTION_REWIND_MINUS = "com.zalralor.devpackage.ACTION_MINUS";

    /**
     * Created only in createNotification and reused for every rebuild, so the ticker, content
     * views and content intent set earlier carry over until they are replaced.
     */
    private NotificationCompat.Builder mBuilder;

    private NotificationManager notificationMan;

    private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();

    private MediaPlayerHelper mediaPlayerHelper;

    /**
     * Null whenever no notification is posted; updateNotification and the observer's handlers
     * check it to skip work.
     */
    private Notification notification;

    /**
     * One RemoteViews is created lazily and changed in place. Visibility or text changes only
     * reach the screen once updateNotification builds and posts again.
     */
    private RemoteViews notificationPlayer;

    /**
     * Acquired in createNotification and released in removeNotification.
     */
    private WifiManager.WifiLock wifiLock;


    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayerHelper = new MediaPlayerHelper();
        // The same observer instance is unregistered in onDestroy, which is why it is created when
        // the field is initialised.
        mediaPlayerHelper.registerObserver(observer);
        notificationMan = (NotificationManager) App.get().getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and above, notifications need a channel. This one gets a single-zero vibration
        // pattern and no sound.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setVibrationPattern(new long[] {0});
            channel.enableVibration(true);
            channel.setSound(null, null);
            notificationMan.createNotificationChannel(channel);
        }

        L.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        // Removing the notification first also releases the Wi-Fi lock before the observer is
        // detached.
        removeNotification();
        mediaPlayerHelper.unRegisterObserver(observer);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A sticky service that is restarted can receive a null intent, so nothing is dispatched
        // in that case.
        if (intent != null) {
            String action = intent.getAction();

            // The play and pause actions only call togglePlay when the state differs, so a stale
            // button tap can't flip playback the wrong way. The play event is tracked only when
            // playback actually starts.
            if (ACTION_PLAY.equals(action)) {
                if (!mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                    GATrackingHelper.trackPlayTrack();
                }

            } else if (ACTION_PAUSE.equals(action)) {
                if (mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                }

            } else if (ACTION_NEXT.equals(action)) {
                mediaPlayerHelper.playNextItem();

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel pauses and takes the notification down, clearing the notification field.
                // The next PLAYING state therefore creates a fresh one.
                mediaPlayerHelper.pause();
                removeNotification();

            } else if (ACTION_REWIND_PLUS.equals(action)) {
                mediaPlayerHelper.rewindPlus();

            } else if (ACTION_REWIND_MINUS.equals(action)) {
                mediaPlayerHelper.rewindMinus();
            }
        }
        return START_STICKY;
    }

    /**
     * Swaps the visible play and pause buttons. It does nothing before the RemoteViews exists, and
     * the caller must still post the change.
     */
    private void showPlay() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
        }
    }

    private void showPause() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
        }
    }

    /**
     * Returns early when nothing is playing, leaving the notification field as it was. Otherwise
     * it sets the ticker and the expanded view and stores a freshly built notification. The
     * content intent opens MusicDetailActivity when the "has_music_section" preference is true and
     * HomeActivity otherwise, with the track's guid, artist and title as extras.
     */
    private void buildNotification() {
        DataRow item = mediaPlayerHelper.getCurrentPlayingItem();

        if (item == null) {
            return;
        }

        String guid = item.getValue(R.string.K_GUID);
        String title = item.getValue(R.string.K_TITLE);
        String artist = item.getValue(R.string.K_ARTIST);

        String imageUrl = UrlUtils.getListImageUrl(item);

        CharSequence text = buildTickerText(artist, title);
        mBuilder.setTicker(text);
        mBuilder.setCustomBigContentView(buildNotificationPlayer(artist, title, imageUrl));

        Class<?> cls = prefMan.getBoolean("has_music_section") ? MusicDetailActivity.class : HomeActivity.class;
        Intent i = new Intent(MediaPlayerNotificationService.this, cls);
        i.putExtra("guid", guid);
        i.putExtra("artist", artist);
        i.putExtra("song", title);
        // SINGLE_TOP reuses the activity if it is already on top, and the extras then arrive
        // through onNewIntent.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent but replaces its
        // extras, so a tap opens the track shown now, not an earlier one.
        PendingIntent pending = PendingIntent.getActivity(MediaPlayerNotificationService.this, 0,
                i, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pending);
        notification = mBuilder.build();
    }

    /**
     * Shows a blank artist and the loading label. This sets the collapsed content view, but it is
     * the shared RemoteViews instance, so the expanded view shows the loading text too.
     */
    private void clearNotification() {
        String artist = "";
        String track = getString(R.string.loading);

        mBuilder.setContent(buildNotificationPlayer(artist, track, null));
        notification = mBuilder.build();
        updateNotification();
    }

    /**
     * The pieces are the now_playing string, the title, a dash and the artist, with spaces between
     * them, for example "<now_playing> Song - Artist".
     */
    private String buildTickerText(String artist, String title ) {
        return Strings.build(
                getResources().getString(R.string.now_playing), " ",
                title, " ",
                "-", " ",
                artist);
    }

    private RemoteViews buildNotificationPlayer(String artist, String title, String image){
        if(notificationPlayer == null){
            notificationPlayer = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_player);
        }

        notificationPlayer.setTextViewText(R.id.track, title);
        notificationPlayer.setTextViewText(R.id.artist, artist);
        // The thumbnail is reset to the default icon first, so the previous track's artwork isn't
        // left showing while a new image loads or when there is no image.
        notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);

        if(!Utils.isEmpty(image)){
            // Glide loads the image asynchronously, so this method returns before the bitmap
            // arrives. The callback writes the bitmap into the shared RemoteViews and reposts, and
            // the repost only happens while a notification is showing.
            Glide.with(getApplicationContext())
                    .load(image)
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .error(Utils.getPlaceholderId())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            notificationPlayer.setImageViewBitmap(R.id.thumbnail, resource);
                            updateNotification();
                        }
                    });
        }

        if (mediaPlayerHelper.isPlaying()) {
            showPause();
        } else {
            showPlay();
        }

        // The next button appears only when the playlist has more than one item: a count of 1
        // hides it, a count of 2 shows it.
        if (mediaPlayerHelper.getPlaylistCount() > 1) {
            notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
        } else {
            notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
        }

        // Every PendingIntent here uses request code 0 and flags 0. They differ only by action,
        // and that is enough for the system to keep them apart, so each button keeps its own
        // action.
        Intent intentPlay = new Intent(this, MediaPlayerNotificationService.class);
        intentPlay.setAction(ACTION_PLAY);
        PendingIntent pendingIntentPlay = PendingIntent.getService(this, 0, intentPlay, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.play_button, pendingIntentPlay);

        Intent intentPause = new Intent(this, MediaPlayerNotificationService.class);
        intentPause.setAction(ACTION_PAUSE);
        PendingIntent pendingIntentPause = PendingIntent.getService(this, 0, intentPause, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pendingIntentPause);

        Intent intentNext = new Intent(this, MediaPlayerNotificationService.class);
        intentNext.setAction(ACTION_NEXT);
        PendingIntent pendingIntentNext = PendingIntent.getService(this, 0, intentNext, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.next_button, pendingIntentNext);

        Intent intentCancel = new Intent(this, MediaPlayerNotificationService.class);
        intentCancel.setAction(ACTION_CANCEL);
        PendingIntent pendingIntentCancel = PendingIntent.getService(this, 0, intentCancel, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.cancel_button, pendingIntentCancel);

        Intent intentRewindPlus = new Intent(this, MediaPlayerNotificationService.class);
        intentRewindPlus.setAction(ACTION_REWIND_PLUS);
        PendingIntent pendingIntentRewindPlus = PendingIntent.getService(this, 0, intentRewindPlus, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_plus, pendingIntentRewindPlus);

        Intent intentRewindMinus = new Intent(this, MediaPlayerNotificationService.class);
        intentRewindMinus.setAction(ACTION_REWIND_MINUS);
        PendingIntent pendingIntentRewindMinus = PendingIntent.getService(this, 0, intentRewindMinus, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_minus, pendingIntentRewindMinus);

        return notificationPlayer;
    }

    /**
     * The order matters. The builder is configured, buildNotification fills it and sets the
     * notification field, then startForeground posts it, and only then is the Wi-Fi lock taken.
     * Any exception is logged and swallowed, so a failure partway leaves whatever state was set up
     * to that point.
     */
    private void createNotification() {
        try {
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.notification_icon);
            mBuilder.setWhen(System.currentTimeMillis());
            // An ongoing notification can't be swiped away, so the cancel button is the way to
            // dismiss it.
            mBuilder.setOngoing(true);
            mBuilder.setVibrate(new long[] {0});

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(CHANNEL_ID);
            }

            buildNotification();

            startForeground(TAG.hashCode(), notification);

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps Wi-Fi active while the screen is off. The isHeld check avoids
            // acquiring the lock a second time when it is already held.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            L.e(TAG, "Error in createNotification", e);
        }
    }

    /**
     * This can run before createNotification has ever run, for example from onDestroy or a cancel
     * tap, hence the null check on the lock. Clearing the notification field stops later updates
     * until PLAYING recreates the notification.
     */
    private void removeNotification() {
        stopForeground(true);
        notificationMan.cancel(TAG.hashCode());
        notification = null;
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    // Update existing notification
    private void updateNotification() {
        if (notification != null) {
            notification = mBuilder.build();
            notificationMan.notify(TAG.hashCode(), notification);
        }
    }

    /**
     * Turns helper states into notification changes. Apart from PLAYING, every handler checks the
     * notification field and does nothing when no notification is showing.
     */
    private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {

        @Override
        public void handleStateChanged(MediaPlayerStates state) {
            L.d(TAG, "********* New Play State " + state.toString());
            switch(state) {
                case PLAYING:
                    makeControlsForPlayingState();
                    break;
                // LOADING, DESTROYED and any unlisted state all end in clearNotification through
                // updatePlayerContent(true), so each shows the loading text. REFRESH_TITLE instead
                // rebuilds from the current item.
                case LOADING:
                    makeControlsForLoadingState();
                    break;
                case COMPLETED:
                case PAUSED:
                case IDLE:
                    makeControlsForPausedState();
                    break;
                case REFRESH_TITLE:
                    updatePlayerContent(false);
                    break;
                case DESTROYED:
                    updatePlayerContent(true);
                    break;
                case SHOW_NEXT:
                    showNextControls();
                    break;
                case HIDE_NEXT:
                    hideNextControls();
                    break;
                case REWIND_PLUS:
                    rewindPlus();
                    break;
                case REWIND_MINUS:
                    rewindMinus();
                    break;
                default:
                    makeControlsForLoadingState();
            }
        }

        @Override
        public void handleNetworkStateChanged(boolean connected) {
            // Whatever the connected value is, the notification is restyled with the play button
            // and then removed.
            makeControlsForPausedState();
            removeNotification();
        }

        public void rewindPlus() {
        }

        public void rewindMinus() {
        }

        private void hideNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
                updateNotification();
            }
        }

        private void showNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
                updateNotification();
            }
        }

        /**
         * Without a posted notification this does nothing. With one, isCancel chooses between the
         * loading text and a rebuild from the current item.
         */
        private void updatePlayerContent(boolean isCancel) {
            if(notification != null) {
                if(isCancel) {
                    clearNotification();
                } else {
                    buildNotification();
                    updateNotification();
                }
            }
        }

        private void makeControlsForLoadingState() {
            updatePlayerContent(true);
        }

        private void makeControlsForPausedState() {
            if(notification != null) {
                showPlay();
                updateNotification();
            }
        }

        /**
         * The first PLAYING state creates and posts the notification in foreground. Later ones
         * show the pause button and rebuild the content, which picks up a track change.
         */
        private void makeControlsForPlayingState() {
            if(notification == null) {
                createNotification();
            } else {
                showPause();
                updatePlayerContent(false);
            }
        }
    }

}
