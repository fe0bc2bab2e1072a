/*
 * Plays a looping video on the wallpaper surface. Each created surface gets a new MediaPlayer, and
 * onSurfaceDestroyed releases it.
 */
package com.evrenex.lightborderlivewallpaper.services;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.evrenex.lightborderlivewallpaper.R;

import java.io.File;
import java.io.IOException;

/**
 * Live wallpaper that plays, looping, the video that WallpaperActivity copied to
 * "<cache>/<app_name>/video_wp.mp4".
 */
public class VideoLiveWallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    private class VideoEngine extends Engine {

        private MediaPlayer mediaPlayer;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The path is rebuilt each time a surface is created, so a video copied here later is
            // used the next time the surface appears.
            File video = new File(getCacheDir() + "/" + getString(R.string.app_name), "video_wp.mp4");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(holder.getSurface());
            try {
                mediaPlayer.setDataSource(video.getAbsolutePath());
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
