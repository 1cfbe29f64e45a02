/*
 * Plays a looping music track with MediaPlayer and lets bound clients control it through
 * MusicBinder, which hands back the service itself. onCreate builds the player and starts a timer
 * thread. onStartCommand starts playback only when the QuizItalia.audio flag is set, and onDestroy
 * stops and releases the player.
 */
package com.evrinix.utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.evrinix.quizitalia.QuizItalia;
import com.evrinix.quizitalia.R;

public class BackgroundMusicService extends Service {
    MediaPlayer player = null;
    private final MusicBinder musicBinder = new MusicBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return musicBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onLoad();
    }

    public void onLoad() {
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.start_game); //select music file
            player.setLooping(true); //set looping
            player.setVolume(100, 100);
        }
        startMusicThread();
    }

    public void startMusicThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    super.run();
                    // After five seconds stopSelf asks the system to stop the service; Android
                    // destroys it only once no client is still bound.
                    sleep(5 * 1000);
                } catch (Exception e) {
                }
                stopSelf();
            }
        };
        t.start();
    }

    @Override
    public void onStart(Intent intent, int startid) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (QuizItalia.audio) {
            player.start(); //start
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * The same scalar is applied to the left and right channels; MediaPlayer expects values from
     * 0.0 to 1.0.
     */
    public void setVolume(float volume) {
        player.setVolume(volume, volume); //set volume
    }

    public void onStop() {

        try {
            player.stop();
            player.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onPause() {
        player.pause();
    }

    @Override
    public void onDestroy() {
        player.stop();
        player.release();
    }

    @Override
    public void onLowMemory() {

    }

    public class MusicBinder extends Binder {
        public BackgroundMusicService getService() {
            return BackgroundMusicService.this;
        }
    }
}
