/*
 * Runs a live wallpaper engine that loads a GIF with Glide and repaints the surface for each
 * frame. onSurfaceCreated keeps the holder, reads the stored path and loads it into one shared
 * target. When ready, the target sizes the drawable to the last known surface size and makes the
 * engine its callback. onSurfaceChanged resizes and redraws, and onSurfaceDestroyed clears the
 * load, which reaches onLoadCleared and stops the GIF.
 */
package com.evrenex.lightborderlivewallpaper.services;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evrenex.lightborderlivewallpaper.util.HelperPref;

import java.io.File;

/**
 * Live wallpaper that draws, frame after frame and scaled to the surface, the GIF at the path
 * stored with HelperPref.setWallpaperName.
 */
public class MaterialLiveWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new GifEngine();
    }

    private class GifEngine extends Engine implements Drawable.Callback {

        private SurfaceHolder holder;
        private GifDrawable gif;
        /**
         * Last surface size from onSurfaceChanged, zero until it first runs. A GIF that becomes
         * ready later takes these values as its bounds.
         */
        private int width;
        private int height;

        private final CustomTarget<GifDrawable> target = new CustomTarget<GifDrawable>() {
            @Override
            public void onResourceReady(@NonNull GifDrawable resource,
                                        @Nullable Transition<? super GifDrawable> transition) {
                gif = resource;
                gif.setBounds(0, 0, width, height);
                gif.setLoopCount(GifDrawable.LOOP_FOREVER);
                // Each new frame calls invalidateDrawable, which draws it on the surface.
                gif.setCallback(GifEngine.this);
                gif.start();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Dropping the callback keeps frames from reaching drawFrame once Glide has
                // released the resource.
                if (gif != null) {
                    gif.stop();
                    gif.setCallback(null);
                    gif = null;
                }
            }
        };

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            this.holder = holder;
            String path = HelperPref.getWallpaperName(MaterialLiveWallpaperService.this);
            // With no stored path nothing is loaded, and the surface is never drawn.
            if (path != null) {
                Glide.with(MaterialLiveWallpaperService.this).asGif().load(new File(path)).into(target);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.width = width;
            this.height = height;
            if (gif != null) {
                gif.setBounds(0, 0, width, height);
                drawFrame();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Glide.with(MaterialLiveWallpaperService.this).clear(target);
            // With the holder cleared, any frame arriving later makes drawFrame return early
            // instead of locking a destroyed surface.
            this.holder = null;
            super.onSurfaceDestroyed(holder);
        }

        private void drawFrame() {
            // Frames can arrive after the surface is destroyed or after the GIF is cleared; both
            // cases are skipped.
            if (holder == null || gif == null) {
                return;
            }
            // lockCanvas can return null when the surface is not ready, so only a locked canvas is
            // painted and posted. Black is painted first so earlier frames and areas outside the
            // GIF bounds do not show through.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                gif.draw(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public void invalidateDrawable(@NonNull Drawable who) {
            drawFrame();
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        }
    }
}
