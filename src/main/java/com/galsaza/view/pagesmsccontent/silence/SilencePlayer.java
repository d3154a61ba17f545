/*
 * Plays a looping silent audio asset while at least one named source has asked for it. A static
 * list records distinct source names. startMute records the source; when nothing is playing and
 * the list was empty, it starts a worker thread that opens the asset and starts a looping
 * MediaPlayer. stopMute removes the source and stops and releases the player only once the list is
 * empty. startMute, stopMute and the worker all take the instance lock.
 */
package com.galsaza.view.pagesmsccontent.silence;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;

import java.util.ArrayList;
import java.util.List;

public class SilencePlayer {

    // 路径名称
    private static List<String> playlist = new ArrayList<>();

    private static SilencePlayer instance;
    private MediaPlayer mediaPlayer = null;

    /**
     * The existing thread is reused only while it is still NEW; otherwise startMute creates a new
     * one.
     */
    Thread playThread = null;

    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (SilencePlayer.this) {
                // stopMute may have emptied the list before this worker got the lock.
                if (!hasPlaylist()) {
                    return;
                }
                AssetFileDescriptor afd = null;
                try {

                    // The asset is opened on every run, and the finally block closes the
                    // descriptor whatever happens.
                    afd = WAApplication.instance.getAssets().openFd("mmpsilence.wav");

                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }

                    // A player that is already playing is left alone, so a second worker does not
                    // reset its data source.
                    if (mediaPlayer.isPlaying()) {
                        return;
                    }
                    DebugLog.logTagged("MARSHALL-UI mediaplayer", "playmedia");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // Looping keeps the silence going until stopMute stops it.
                    mediaPlayer.setLooping(true);//设置循环播放
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    };

    // 增加到播放路径
    private void addToPlaylist(String path) {
        if (playlist == null) {
            playlist = new ArrayList<String>();
        }

        int count = playlist.size();
        boolean isSame = false;
        // Duplicates are skipped, so each source counts once: startMute("a") twice followed by
        // stopMute("a") once empties the list.
        for (int i = 0; i < count; i++) {
            if (playlist.get(i).equals(path)) {
                isSame = true;
                break;
            }
        }

        if (count <= 0 || !isSame) {
            DebugLog.logTagged("MARSHALL-UI mediaplayer", "add " + path);
            playlist.add(path);
        }
    }

    // 从播放列表移除
    private void removeFromPlaylist(String path) {
        if (playlist == null) {
            return;
        }

        int count = playlist.size();
        for (int i = 0; i < count; i++) {
            if (playlist.get(i).equals(path)) {
                // Removes the first equal entry. Since additions skip duplicates, there is at most
                // one.
                playlist.remove(path);
                DebugLog.logTagged("MARSHALL-UI mediaplayer", "delete " + path);
                break;
            }
        }
    }

    // 单例模式
    public static SilencePlayer getInstance() {
        if (instance == null) {
            instance = new SilencePlayer();
        }
        return instance;
    }

    private boolean hasPlaylist() {
        if (playlist == null)
            return false;

        return playlist.size() > 0;
    }

    /**
     * Every source is recorded. A call that finds the list non-empty but the player idle records the
     * source without starting another worker.
     */
    public synchronized void startMute(String source) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // 正在静音播放
            addToPlaylist(source);
            return;
        }

        if (hasPlaylist()) {
            // 正在播放音乐
            DebugLog.logTagged("MARSHALL-UI mediaplayer", "playMuteMusic hasMusicPlay");
            addToPlaylist(source);
            return;
        }

        addToPlaylist(source);
        // a thread can only be started once
        if (playThread == null || playThread.getState() != Thread.State.NEW) {
            playThread = new Thread(playRunnable);
        }
        playThread.start();
    }

    public synchronized void stopMute(String source) {
        removeFromPlaylist(source);
        if (hasPlaylist()) {
            // 有正在播放音乐
            DebugLog.logTagged("MARSHALL-UI mediaplayer", "hasMusicPlay");
            return;
        }

        if (mediaPlayer == null) {
            return;
        }

        try {
            // stop sits in a try because it can throw in some player states; the release below
            // runs either way.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
        }

        DebugLog.logTagged("MARSHALL-UI mediaplayer", "stopmedia");

        if (mediaPlayer != null) {
            // A released MediaPlayer cannot be reused, so the field is set to null and the next
            // worker creates a fresh player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
