/*
 * Shows one wallpaper passed in the "key_content" intent extra, either as an image loaded by Glide
 * or as a looping video on a SurfaceView. It offers favorite, share, download and set-as-wallpaper
 * actions. Image wallpapers are applied directly from the bitmap already shown in ivWallpaper.
 * Non-image wallpapers are copied into app storage by downloadImage and handed to the system live
 * wallpaper picker with the matching service component. Storage work goes through
 * runActionWithPermission, which keeps the pending action in a field so onRequestPermissionsResult
 * can run it after the prompt. Background work runs in AsyncTask subclasses that share
 * fileOutputDownload, filePathOnAssets and wallpaperFileName with downloadImage, while favorites
 * are keyed by category and id in DatabaseHandler and announced by a local broadcast.
 */
package com.evrenex.lightborderlivewallpaper.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.SpinKitView;
import com.evrenex.lightborderlivewallpaper.R;
import com.evrenex.lightborderlivewallpaper.action.ActionClickItem;
import com.evrenex.lightborderlivewallpaper.config.Constant;
import com.evrenex.lightborderlivewallpaper.entity.Content;
import com.evrenex.lightborderlivewallpaper.services.MaterialLiveWallpaperService;
import com.evrenex.lightborderlivewallpaper.services.VideoLiveWallpaper;
import com.evrenex.lightborderlivewallpaper.util.DatabaseHandler;
import com.evrenex.lightborderlivewallpaper.util.HelperPref;
import com.evrenex.lightborderlivewallpaper.util.ItemAnimation;
import com.evrenex.lightborderlivewallpaper.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * The launching intent must carry a Content under "key_content", since onCreate and every action
 * read wallpaperSelected.
 */
public class WallpaperActivity extends BaseActivity {

    /**
     * Destination of the last downloadImage call: the public app_name folder when saving, the
     * cache copy otherwise. SaveTask reads it after downloadImage returns true, to scan the file.
     */
    private File fileOutputDownload;
    private ImageView ivFav;
    /**
     * Request code shared by requestPermissions in runActionWithPermission and the check in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    private final int writeStorageRequest = 2;

    /**
     * Favorite key "<category>_<id>", built in checkIsFav during onCreate; actionFavorite and
     * RemoveFav need it set first. Example: category 3 and id 7 give "3_7".
     */
    private String titleContent;

    private LocalBroadcastManager localBroadcastManager;
    private DatabaseHandler db;

    private RelativeLayout layoutMain;
    private ImageView ivWallpaper;
    private View linearProgress;
    private ProgressDialog progressDialog;

    private SurfaceView surfaceView;
    private SpinKitView spinkitProgress;

    /**
     * Created in VideoAsynTask on a background thread, and released either before a new task
     * builds one or in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceHolderCallback;
    private MediaPlayer.OnPreparedListener mediaPlayerCallback;

    private Content wallpaperSelected;

    private boolean hasActiveHolder;
    private String wallpaperURL;
    /**
     * Internal files directory. initWallpaperSetter looks for the persisted wallpaper copy here,
     * and downloadImage writes it here.
     */
    private File mainDirectory;

    private ProgressDialog pDialogClickSetWallpaper;
    /**
     * Set by initWallpaperSetter to "<category>_<last URL segment>". downloadImage(false) writes
     * the persisted copy under this name, so it must be set before that call.
     */
    private String wallpaperFileName;

    /**
     * Action waiting on the storage permission result; each runActionWithPermission call replaces
     * it.
     */
    private ActionGrantedPermission actionGrantedPermission;

    /**
     * Button bar that is faded in shortly after onCreate and animated out by onBackPressed.
     */
    private View layoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        db = new DatabaseHandler(this);

        Intent i = getIntent();
        wallpaperSelected = i.getParcelableExtra("key_content");
        // wallpaperURL keeps the raw path with spaces unencoded. downloadImage and
        // initWallpaperSetter use it, while getClearPath gives Glide, share and save the encoded
        // form.
        wallpaperURL = wallpaperSelected.getPath();

        mainDirectory = getFilesDir();

        layoutMain = findViewById(R.id.layout_main);
        ivWallpaper = findViewById(R.id.iv_wallpaper);
        linearProgress = findViewById(R.id.linear_progress);
        surfaceView = findViewById(R.id.surface_view);
        spinkitProgress = findViewById(R.id.spinkit_progress);
        ivFav = findViewById(R.id.iv_fav);

        // Video setup waits for surfaceCreated, because MediaPlayer.setDisplay needs a live
        // surface holder.
        if (wallpaperSelected.getWpType() == Constant.WP_TYPE_VIDEO) {
            linearProgress.setVisibility(View.VISIBLE);
            ivWallpaper.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            spinkitProgress.setVisibility(View.VISIBLE);
            initCallback();
            surfaceHolder = surfaceView.getHolder();
            // Registering this callback is what eventually starts VideoAsynTask; onCreate itself
            // does no playback work.
            surfaceHolder.addCallback(surfaceHolderCallback);
        } else {
            surfaceView.setVisibility(View.GONE);
            spinkitProgress.setVisibility(View.GONE);
            linearProgress.setVisibility(View.VISIBLE);
            ivWallpaper.setVisibility(View.VISIBLE);

            // Glide loads asynchronously, so ivWallpaper can still be empty when a set-wallpaper
            // button is pressed.
            String path = getClearPath();
            Glide.with(this)
                    .load(path)
                    .into(ivWallpaper);
        }

        // Sharing re-encodes a decoded bitmap as JPEG, which does not apply to video, so the share
        // button is hidden.
        if (wallpaperSelected.getWpType() == Constant.WP_TYPE_VIDEO) {
            findViewById(R.id.layout_share).setVisibility(View.GONE);
        }

        // Besides choosing the star icon, this builds titleContent, which the favorite actions
        // depend on.
        checkIsFav();

        layoutButton = findViewById(R.id.layout_button);
        // The bar starts invisible; after 1200 ms it is handed to ItemAnimation.animate.
        layoutButton.setAlpha(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ItemAnimation.animate(layoutButton, -1, 1);
            }
        }, 1200);

        // The on-screen back view takes the same animated exit as the hardware back key.
        findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private String getClearPath() {
        // Encode spaces in remote URLs
        return wallpaperSelected.getPath().startsWith("http") ? wallpaperSelected.getPath().replace(" ", "%20") : wallpaperSelected.getPath();
    }

    private void initCallback() {

        // Playback starts from the prepared event rather than after prepare() returns, so start()
        // only runs once preparation has succeeded.
        mediaPlayerCallback = new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer.start();
            }
        };

        surfaceHolderCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // A new task is started on every surface creation, so a recreated surface gets its
                // own player bound to the new holder.
                VideoAsynTask videoAsync = new VideoAsynTask();
                videoAsync.execute("");

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
    }

    /**
     * Builds the player off the main thread. For non-remote paths it also stores filePathOnAssets,
     * which downloadImage then reuses instead of deriving it again.
     */
    private class VideoAsynTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            // A recreated surface starts a new task; the player made for the old surface goes.
            releaseMediaPlayer();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(surfaceHolder);
            try {
                //Check if asset is in path..
                String wpPath = wallpaperSelected.getPath();
                if (wpPath.startsWith("http://") || wpPath.startsWith("https://")) {
                    mMediaPlayer.setDataSource(wallpaperSelected.getPath());
                } else {
                    filePathOnAssets = wpPath.replace("file:///android_asset/", "");
                    // openFd works only for assets stored uncompressed in the APK; otherwise it
                    // throws IOException, caught below, and no playback starts.
                    AssetFileDescriptor descriptor = getAssets().openFd(filePathOnAssets);
                    long start = descriptor.getStartOffset();
                    // getLength is a byte count, passed as the length argument of setDataSource
                    // rather than as an end offset.
                    long end = descriptor.getLength();
                    mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), start, end);
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed here.
                    descriptor.close();
                }
                // prepare() is synchronous and raises the prepared event that starts playback, so
                // the listener is registered before it.
                mMediaPlayer.setOnPreparedListener(mediaPlayerCallback);
                // Looping keeps the preview playing indefinitely, so no completion handling is
                // needed.
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();

            } catch (IOException e) {
                // A failed source or prepare only prints the trace; the spinner is still hidden in
                // onPostExecute, and the surface stays blank.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            //hide progress bar
            spinkitProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only video wallpapers ever create a player.
        if (wallpaperSelected.getWpType() == Constant.WP_TYPE_VIDEO) {
            releaseMediaPlayer();
        }
    }

    /**
     * Nulling the field makes a second call do nothing, for example onDestroy after a task already
     * released the player.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // public click

    public void onFavoriteClicked(View view) {
        // Adds or removes the favorite depending on the database state; see actionFavorite.
        actionFavorite();
    }

    public void onShareClicked(View view) {

        // Write access is needed because ShareTask writes its JPEG into the external app_name
        // folder.
        runActionWithPermission(new ActionGrantedPermission() {
            @Override
            public void run() {
                new ShareTask(WallpaperActivity.this).execute(getClearPath());
            }
        });
    }

    public void onSetAsWallpaperClicked(View view) throws IOException {

        // The choice between setting a bitmap directly and going through the live wallpaper picker
        // runs inside the ActionClickItem given to actionItemClicked.
        actionItemClicked(new ActionClickItem() {

            @Override
            public void runClick() {

                if (wallpaperSelected.getWpType() == Constant.WP_TYPE_IMAGE) {

                    // Both dialogs set the bitmap shown in ivWallpaper, which Glide may not have
                    // loaded yet.
                    if (ivWallpaper.getDrawable() == null) {
                        Toast.makeText(WallpaperActivity.this, R.string.msg_failed, Toast.LENGTH_SHORT).show();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // API 24 added per-screen targets to WallpaperManager, so only there is
                        // the home, lock or both dialog offered; older versions get a single
                        // confirmation.
                        dialogSetWallpaperOption();
                    } else {
                        dialogSetWallpaper();
                    }

                } else {

                    // Non-image types are first copied into storage, then passed to the live
                    // wallpaper picker.
                    runActionWithPermission(new ActionGrantedPermission() {
                        @Override
                        public void run() {
                            initWallpaperSetter();
                        }
                    });
                }
            }
        });
    }

    //Set Live Wallpaper
    private void initWallpaperSetter() {

        wallpaperFileName = wallpaperSelected.getCategory() + "_" + wallpaperURL
                .substring(wallpaperURL.lastIndexOf('/') + 1,
                        wallpaperURL.length());
        final String wallpaperPath = mainDirectory + "/" + wallpaperFileName;
        // The full target path is stored through HelperPref before any file exists at it.
        HelperPref.setWallpaperName(this, wallpaperPath);

        File file = new File(wallpaperPath);
        // A copy from an earlier run lets the picker open without downloading. If
        // Utils.readFileToByte returns null, the screen stays as it is, with no toast.
        if (file.exists()) {

            byte[] bytes = Utils.readFileToByte(this, file);
            if (bytes != null) {

                actionItemClicked(new ActionClickItem() {
                    @Override
                    public void runClick() {
                        openIntentWallpaper();
                    }
                });
            }

        } else {

            // A dialog is shown while downloadImage(false) copies the source into the cache and,
            // for non-video types, into mainDirectory.
            pDialogClickSetWallpaper = new ProgressDialog(this);
            pDialogClickSetWallpaper.setMessage("Please wait...");
            pDialogClickSetWallpaper.setIndeterminate(false);
            pDialogClickSetWallpaper.show();

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return downloadImage(false);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (pDialogClickSetWallpaper != null) {
                        pDialogClickSetWallpaper.dismiss();
                        pDialogClickSetWallpaper = null;
                    }
                    // For non-video types, the second initWallpaperSetter pass finds the new copy
                    // in mainDirectory and opens the picker through actionItemClicked. Video is
                    // never copied there, so it opens the picker directly instead of downloading
                    // again.
                    if (result == true) {

                        if (wallpaperSelected.getWpType() == Constant.WP_TYPE_VIDEO) {
                            openIntentWallpaper();
                        } else {
                            initWallpaperSetter();
                        }
                    } else {
                        // A false result covers both URL and I/O failures, and no detail reaches
                        // the user.
                        Toast.makeText(
                                WallpaperActivity.this,
                                "Sorry, we failed to download the image!",
                                Toast.LENGTH_LONG).show();
                    }
                }

            }.execute();
        }
    }

    /**
     * Clears the current wallpaper, opens the system live wallpaper preview preselected on one of
     * this app's services, then closes this screen.
     */
    private void openIntentWallpaper() {

        WallpaperManager wpManager = WallpaperManager
                .getInstance(getApplicationContext());
        try {
            // A failed clear only prints the trace; the picker still opens.
            wpManager.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(
                WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

        // GIF wallpapers are rendered by MaterialLiveWallpaperService, and every other type
        // reaching here uses VideoLiveWallpaper.
        if (wallpaperSelected.getWpType() == Constant.WP_TYPE_GIF) {
            intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(WallpaperActivity.this,
                            MaterialLiveWallpaperService.class));

        } else {
            intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(WallpaperActivity.this, VideoLiveWallpaper.class));
        }

        startActivity(intent);
        // finish() right after startActivity removes this screen from the stack, so leaving the
        // picker does not come back here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When the storage request returns, this runs the action kept by runActionWithPermission;
        // grantResults is not consulted here.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (actionGrantedPermission != null) {
                actionGrantedPermission.run();
            }
        }
    }

    /**
     * Pre-N flow: one confirmation, then the bitmap in ivWallpaper is set through the one-argument
     * setBitmap.
     */
    public void dialogSetWallpaper() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_title_set_wallpaper)
                .setCancelable(true).setPositiveButton(getResources()
                        .getString(R.string.option_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Expects ivWallpaper to hold a BitmapDrawable;
                            // onSetAsWallpaperClicked rejects an empty view before this dialog
                            // opens.
                            Bitmap bitmap = ((BitmapDrawable) ivWallpaper
                                    .getDrawable()).getBitmap();
                            WallpaperManager wallpaperManager = WallpaperManager
                                    .getInstance(WallpaperActivity.this);
                            wallpaperManager.setBitmap(bitmap);

                            // setBitmap has already returned at this point, so the progress dialog
                            // is only fixed 2000 ms feedback.
                            progressDialog = new ProgressDialog(
                                    WallpaperActivity.this);
                            progressDialog.setMessage(getResources().getString(
                                    R.string.msg_apply_wallpaper));
                            progressDialog.show();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            }, 2000);

                        } catch (IOException e) {
                            // progressDialog is only created after a successful setBitmap, so it
                            // is still null after a failure on first use.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(WallpaperActivity.this,
                                    R.string.msg_failed,
                                    Toast.LENGTH_SHORT).show();
                            Log.v("ERROR", "Wallpaper not set");
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void onDownloadClicked(View view) {
        // Saving writes into external storage, so the write permission is checked first.
        runActionWithPermission(new ActionGrantedPermission() {
            @Override
            public void run() {
                new SaveTask(WallpaperActivity.this).execute(getClearPath());
            }
        });
    }

    /**
     * Each call overwrites the pending action, so only the most recently requested action runs
     * after the permission prompt.
     */
    private void runActionWithPermission(ActionGrantedPermission actionGrantedPermission) {
        this.actionGrantedPermission = actionGrantedPermission;
        if (isStoragePermissionGranted()) {
            this.actionGrantedPermission.run();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    // Class asynctask

    public class ShareTask extends AsyncTask<String, String, String> {
        /**
         * Non-cancelable dialog, created in onPreExecute and dismissed in onPostExecute whatever
         * the outcome.
         */
        private ProgressDialog pDialog;
        Bitmap bmImg = null;
        private Context context;
        /**
         * JPEG target set in doInBackground. onPostExecute builds its content URI only when the
         * write succeeded.
         */
        File file;

        public ShareTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            pDialog.setMessage(getString(R.string.please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {

            // bmImg is a field, so a task that already holds a bitmap skips decoding.
            if (bmImg == null) {
                bmImg = prepareBitmap();
            }

            // If decoding fails, bmImg stays null and no file is written, so null is returned and
            // onPostExecute toasts share_error.
            if (bmImg != null) {
                try {
                    file = prepareImageFile();
                    FileOutputStream stream = new FileOutputStream(file);
                    // Re-encoded as JPEG at quality 75 whatever the source format, to match the
                    // image/jpeg type in the share intent. The file keeps the source name, so
                    // rain.png stays rain.png.
                    bmImg.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    stream.flush();
                    stream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

            }
            // An empty string signals success; null signals any failure.
            return bmImg == null ? null : "";
        }

        protected void onPostExecute(String paramString) {
            pDialog.dismiss();

            if (paramString != null) {

                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws IllegalArgumentException.
                String authority = getPackageName() + ".fileprovider";
                Uri fileUri = FileProvider.getUriForFile(WallpaperActivity.this, authority, file);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // Wrapped in a chooser, so the user picks the receiving app each time.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));

            } else {
                Toast.makeText(WallpaperActivity.this, getString(R.string.share_error), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Decodes the wallpaper in the background and sets it as the system wallpaper. The dialog is
     * dismissed on success and on failure, before the toast.
     */
    public class SetWallpaperTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog pDialog;
        URL myFileUrl;
        Bitmap bmImg = null;
        private Context context;

        public SetWallpaperTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            pDialog.setMessage(getResources().getString(R.string.setting_wallpaper));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Only reports whether prepareBitmap produced a bitmap; the bitmap itself reaches
         * onPostExecute through bmImg.
         */
        protected Boolean doInBackground(String... args) {
            bmImg = prepareBitmap();

            if (bmImg != null) {
                return true;
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
            if (result == true) {
                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                try {
                    myWallpaperManager.setBitmap(bmImg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Toast.makeText(WallpaperActivity.this, getString(R.string.wallpaper_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(WallpaperActivity.this, getString(R.string.wallpaper_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves the original bytes, not a re-encoded bitmap, into the public app_name folder through
     * downloadImage(true), then asks the media scanner to index the file.
     */
    public class SaveTask extends AsyncTask<String, String, Boolean> {
        private Context context;
        private ProgressDialog pDialog;

        public SaveTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            pDialog.setMessage(getString(R.string.download_image));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected Boolean doInBackground(String... args) {

            boolean downResult = downloadImage(true);
            if (downResult) {
                // Scanning lets gallery apps see the new file; the completion callback has nothing
                // to do.
                MediaScannerConnection.scanFile(WallpaperActivity.this, new String[]{fileOutputDownload.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                //Do nothing...
                            }
                        });
            }
            return downResult;
        }

        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
            if (result) {
                // The folder named in the message is the one prepareImageFile creates under
                // external storage.
                String message = getString(R.string.image_save_success) + " " + getString(R.string.app_name) + " folder";
                Toast.makeText(WallpaperActivity.this, message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(WallpaperActivity.this, getString(R.string.download_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Helper method

    public boolean isStoragePermissionGranted() {
        // Before API 23 storage permission is granted at install time, so there is no runtime
        // check and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionStatus = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        InputStream istr = null;
        try {
            istr = assetManager.open(strName.replace("file:///android_asset/", ""));
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Decodes the whole wallpaper into memory: an "http" prefix, which also matches https, means a
     * network fetch, and anything else means an asset. Returns null on I/O failure or undecodable
     * data; ShareTask and SetWallpaperTask both treat null as failure.
     */
    private Bitmap prepareBitmap() {
        Bitmap bmImg = null;
        String file_path = wallpaperSelected.getPath();

        if (file_path.startsWith("http")) {
            try {
                URL myFileUrl = new URL(file_path);
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bmImg = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bmImg = getBitmapFromAsset(this, wallpaperSelected.getPath());
        }
        return bmImg;
    }

    /**
     * Builds <external storage>/<app_name>/<last path segment>, creating the folder if needed.
     * Example: .../wp/rain.jpg gives <external>/<app_name>/rain.jpg; a path without '/' is used
     * whole.
     */
    private File prepareImageFile() {

        String filename = wallpaperSelected.getPath();

        if (filename.contains("/")) {
            filename = filename.substring(filename.lastIndexOf('/') + 1);
        }
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/" + getString(R.string.app_name) + "/");
        dir.mkdirs();
        return new File(dir, filename);
    }

    private String filePathOnAssets;

    /**
     * Copies the wallpaper byte for byte. isDownload true writes to the public folder from
     * prepareImageFile. False writes to cacheDir/<app_name> and, for non-video types, also to
     * mainDirectory under wallpaperFileName. Returns false on URL or I/O failure.
     */
    private boolean downloadImage(boolean isDownload) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        URL url = null;
        HttpURLConnection conn = null;
        try {
            if (wallpaperURL.startsWith("http://")
                    || wallpaperURL.startsWith("https://")) {

                url = new URL(wallpaperURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                inputStream = conn.getInputStream();

            } else {

                if (filePathOnAssets == null) {
                    filePathOnAssets = wallpaperURL.replace("file:///android_asset/", "");
                }

                inputStream = getAssets().open(filePathOnAssets);
            }

            // Chooses the name source: video always gets "video_wp.mp4", a remote file the URL
            // path such as "/dir/rain.gif", and an asset "/" plus its path such as "/wp/rain.gif".
            String contentName = wallpaperSelected.getWpType() == Constant.WP_TYPE_VIDEO ? "video_wp.mp4" :
                    wallpaperURL.startsWith("http://") || wallpaperURL.startsWith("https://") ? url.getPath() : "/" + filePathOnAssets;

            fileOutputDownload = null;
            File tmpDirectory = null;

            if (isDownload) {
                fileOutputDownload = prepareImageFile();

            } else {

                String appname = getResources().getString(R.string.app_name);
                tmpDirectory = new File(getCacheDir() + "/" + appname);
                tmpDirectory.mkdirs();

                // Only the last segment of contentName names the cache file. Example:
                // "/wp/rain%20day.gif" gives "rain%20day.gif", and removing "%2" turns it into
                // "rain0day.gif".
                File f = new File(contentName);
                String name = f.getName();

                fileOutputDownload = new File(tmpDirectory, name.replace("%2", ""));

                if (fileOutputDownload.exists()) {
                    fileOutputDownload.delete();
                    fileOutputDownload = new File(tmpDirectory, name.replace("%2", ""));
                }
            }

            outputStream = new FileOutputStream(fileOutputDownload);
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            final int BUFFER_SIZE = 4096;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = -1;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // For non-video types, the cache folder gets a .nomedia marker so media scanners skip
            // it. The copy is also duplicated into mainDirectory, where initWallpaperSetter finds
            // it on its next pass; video stays only in the cache.
            if (!isDownload && wallpaperSelected.getWpType() != Constant.WP_TYPE_VIDEO) {
                Utils.createFile("", tmpDirectory, ".nomedia");
                byte[] buff = Utils.streamToBytes(new BufferedInputStream(new FileInputStream(fileOutputDownload)));
                Utils.createFile(buff, mainDirectory, wallpaperFileName);
            }

        } catch (MalformedURLException e) {
            System.out.println("xxx downloadImage: " + e.getMessage());
            return false;
        } catch (IOException e) {
            System.out.println("xxx downloadImage IOException: " + e.getMessage());
            return false;
        } finally {
            // Errors while cleaning up are ignored; the return value depends only on the copy
            // above.
            if (inputStream != null) {
                try {
                    inputStream.reset();
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return true;
    }

    /**
     * Base unit for the exit animation; the slide lasts three times this, 600 ms.
     */
    private final long DURATION_IN_BOTTOM_UP = 200;

    /**
     * Back never closes the screen at once: the button bar animates out, and the normal back
     * handling runs when that animation ends.
     */
    @Override
    public void onBackPressed() {
        animationBottomDown(layoutButton);
    }

    private void animationBottomDown(final View view) {
        view.setTranslationY(0);
        view.setAlpha(1.f);

        AnimatorSet set = new AnimatorSet();
        // Slides 800 pixels down over 600 ms while alpha fades from its current value to 0 over
        // the animator's default duration.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", 0, 800);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.f);
        translationY.setStartDelay(0);
        translationY.setDuration(3 * DURATION_IN_BOTTOM_UP);
        set.playTogether(translationY, alpha);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Calling the superclass directly avoids re-entering this override and starting
                // the animation again.
                WallpaperActivity.super.onBackPressed();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public int contentXmlLayout() {
        // Layout resource for this screen; the ids looked up in onCreate come from it.
        return R.layout.activity_wallpaper_detail;
    }

    /**
     * Adds the favorite when no row matches titleContent, and removes it when the first row's
     * "<category>_<id>" equals titleContent; otherwise nothing changes.
     */
    private void actionFavorite() {
        List<Content> listFav = db.getFavRowByName(titleContent);
        if (listFav.size() == 0) {
            addtoFav();
        } else {
            String catid = listFav.get(0).getCategory()
                    + "_" + listFav.get(0).getId();
            if (catid.equals(titleContent)) {
                RemoveFav();
            }
        }
        // Sent in every case. Receivers registered on this LocalBroadcastManager for
        // "refresh_list_fav" get it, and it stays inside the app.
        localBroadcastManager.sendBroadcast(new Intent("refresh_list_fav"));
    }

    private void addtoFav() {
        // The whole Content is stored; later lookups find it by the same "<category>_<id>" key.
        db.addtoFavorite(wallpaperSelected);
        Toast.makeText(getApplicationContext(), "Added to Favorite",
                Toast.LENGTH_SHORT).show();
        ivFav.setImageResource(R.drawable.icon_star_fill);
    }

    private void RemoveFav() {
        db.RemoveFav(titleContent);
        Toast.makeText(getApplicationContext(), "Removed from Favorite",
                Toast.LENGTH_SHORT).show();
        ivFav.setImageResource(R.drawable.icon_star);
    }

    /**
     * Must run before any favorite action, since titleContent is built only here. The star is
     * filled only when the first returned row's key equals titleContent.
     */
    private void checkIsFav() {
        titleContent = wallpaperSelected.getCategory() + "_" + wallpaperSelected.getId();
        List<Content> listFav = db.getFavRowByName(titleContent);

        if (listFav.size() == 0) {
            ivFav.setImageResource(R.drawable.icon_star);
        } else {
            String catid = listFav.get(0).getCategory()
                    + "_" + listFav.get(0).getId();
            if (catid.equals(titleContent)) {
                ivFav.setImageResource(R.drawable.icon_star_fill);
            }
        }
    }

    /**
     * API 24+ flow: the dialog swaps its option list for a progress view, applies the bitmap to
     * the chosen target, and closes after a fixed 2000 ms.
     */
    private void dialogSetWallpaperOption() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_wallpaper, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        MaterialRippleLayout homeScreenOption = view.findViewById(R.id.menu_set_home_screen);
        MaterialRippleLayout lockScreenOption = view.findViewById(R.id.menu_set_lock_screen);
        MaterialRippleLayout bothOption = view.findViewById(R.id.menu_set_both);
        LinearLayout lyt_layout_user_input = view.findViewById(R.id.custom_dialog_layout_design_user_input);
        LinearLayout lyt_option = view.findViewById(R.id.lyt_option);
        LinearLayout lyt_progress = view.findViewById(R.id.lyt_progress);

        final AlertDialog alertDialog = builder.create();

        homeScreenOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is disabled once the work starts, so the dialog cannot be dismissed
                // during the delay.
                alertDialog.setCancelable(false);
                lyt_option.setVisibility(View.GONE);
                lyt_progress.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = ((BitmapDrawable) ivWallpaper.getDrawable()).getBitmap();
                    WallpaperManager wm = WallpaperManager.getInstance(WallpaperActivity.this);
                    // FLAG_SYSTEM targets only the home screen; a null crop hint uses the whole
                    // bitmap, and true allows backup.
                    wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            lyt_progress.setVisibility(View.GONE);
                            Toast.makeText(WallpaperActivity.this, R.string.msg_success, Toast.LENGTH_SHORT).show();
                        }
                    }, 2000);

                } catch (IOException e) {
                    alertDialog.dismiss();
                    lyt_progress.setVisibility(View.GONE);
                    Toast.makeText(WallpaperActivity.this, R.string.msg_failed, Toast.LENGTH_SHORT).show();
                    Log.v("ERROR", "Wallpaper not set");
                }
            }
        });

        lockScreenOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.setCancelable(false);
                lyt_option.setVisibility(View.GONE);
                lyt_progress.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = ((BitmapDrawable) ivWallpaper.getDrawable()).getBitmap();
                    WallpaperManager wm = WallpaperManager.getInstance(WallpaperActivity.this);
                    // FLAG_LOCK targets only the lock screen.
                    wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            lyt_progress.setVisibility(View.GONE);
                            Toast.makeText(WallpaperActivity.this, R.string.msg_success, Toast.LENGTH_SHORT).show();
                        }
                    }, 2000);

                } catch (IOException e) {
                    alertDialog.dismiss();
                    lyt_progress.setVisibility(View.GONE);
                    Toast.makeText(WallpaperActivity.this, R.string.msg_failed, Toast.LENGTH_SHORT).show();
                    Log.v("ERROR", "Wallpaper not set");
                }
            }
        });

        bothOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.setCancelable(false);
                lyt_option.setVisibility(View.GONE);
                lyt_progress.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = ((BitmapDrawable) ivWallpaper.getDrawable()).getBitmap();
                    WallpaperManager wm = WallpaperManager.getInstance(WallpaperActivity.this);
                    // The one-argument setBitmap sets the home and lock screens together.
                    wm.setBitmap(bitmap);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            lyt_progress.setVisibility(View.GONE);
                            Toast.makeText(WallpaperActivity.this, R.string.msg_success, Toast.LENGTH_SHORT).show();
                        }
                    }, 2000);

                } catch (IOException e) {
                    alertDialog.dismiss();
                    lyt_progress.setVisibility(View.GONE);
                    Toast.makeText(WallpaperActivity.this, R.string.msg_failed, Toast.LENGTH_SHORT).show();
                    Log.v("ERROR", "Wallpaper not set");
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Deferred action for runActionWithPermission, run at once when permission is held, or from
     * onRequestPermissionsResult.
     */
    private interface ActionGrantedPermission {

        void run();
    }

    public interface BackPressCallback {
        void done();
    }
}
