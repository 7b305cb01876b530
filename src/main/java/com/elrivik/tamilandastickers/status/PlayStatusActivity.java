/*
 * Shows one saved status passed as the VIDEO_URI extra, playing it in a looping VideoView when the
 * string ends in .mp4 and loading it with Glide otherwise. The same suffix test chooses the MIME
 * type and the file extension for the share, send and save buttons. Sharing uses the path from the
 * URI directly, while sending a video first copies it into a folder named by sub_name through
 * CopyAndShareTask. SaveStatusTask copies into app_name/Statuses instead. Both tasks show a
 * progress dialog, copy on a background thread, and return a null path on failure so the UI thread
 * shows a toast.
 */
package com.elrivik.tamilandastickers.status;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.elrivik.tamilandastickers.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class PlayStatusActivity extends AppCompatActivity {

    ImageView imageView;
    /**
     * Set once in setupViews from the intent and read by every later method and task, so
     * setupViews must run before any button or task; its .mp4 suffix decides video versus image
     * everywhere.
     */
    private String videoUri;
    VideoView videoView;

    /**
     * From Android N on, a FileProvider content URI is attached, because file URIs handed to other
     * apps are rejected there; older versions get a plain file URI. If building the URI throws,
     * the error is logged and the chooser opens without a stream.
     */
    private void shareMedia(String mediaPath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // Lets the receiving app open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            share.putExtra(Intent.EXTRA_STREAM,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                    FileProvider.getUriForFile(this,
                                            getResources().getString(R.string.file_provider_authority),
                                            new File(mediaPath))
                                    :
                                    Uri.fromFile(new File(mediaPath)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The type follows the suffix of videoUri, not of mediaPath; for a copy made by
        // CopyAndShareTask both end in .mp4.
        share.setType(videoUri.endsWith(".mp4") ? "video/*" : "image/*");
        startActivity(Intent.createChooser(share, "Share via"));
    }

    /**
     * Builds the same stream URI as shareMedia but targets one package with no chooser; a missing
     * package ends in a toast.
     */
    private void shareToWhatsApp(String mediaPath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            share.putExtra(Intent.EXTRA_STREAM,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                    FileProvider.getUriForFile(this,
                                            getResources().getString(R.string.file_provider_authority),
                                            new File(mediaPath))
                                    :
                                    Uri.fromFile(new File(mediaPath)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        share.setType(videoUri.endsWith(".mp4") ? "video/*" : "image/*");
        share.setPackage("com.whatsapp");
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupClickListeners() {
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.ivShare).setOnClickListener(v -> {
            String mediaPath = Uri.parse(videoUri).getPath();
            shareMedia(mediaPath);
        });
        findViewById(R.id.ivWA).setOnClickListener(v -> {
            // Videos are sent from a fresh copy made off the UI thread; images are sent straight
            // from their own path.
            if (videoUri.endsWith(".mp4")) {
                new CopyAndShareTask().execute(".mp4");
            } else {
                String imgPath = Uri.parse(videoUri).getPath();
                shareToWhatsApp(imgPath);
            }
        });
        findViewById(R.id.ivDownload).setOnClickListener(v -> {
            // The extension only names the saved copy; the source file is copied as is.
            if (videoUri.endsWith(".mp4")) {
                downloadMedia(".mp4");
            } else {
                downloadMedia(".jpg");
            }
        });
    }

    private void setupViews() {
        // Hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        this.imageView = findViewById(R.id.ivImage);
        this.videoView = findViewById(R.id.videoView);
        videoUri = getIntent().getExtras().getString("VIDEO_URI");
        Uri video = Uri.parse(videoUri);
        if (videoUri.endsWith(".mp4")) {
            this.videoView.setVisibility(View.VISIBLE);
            this.imageView.setVisibility(View.GONE);
            this.videoView.setVideoURI(video);
            this.videoView.requestFocus();
            // Restarting on completion makes the video loop until the activity is left.
            this.videoView.setOnCompletionListener(mp -> videoView.start());
            this.videoView.start();
        } else {
            this.videoView.setVisibility(View.GONE);
            this.imageView.setVisibility(View.VISIBLE);
            // Glide loads the image asynchronously, so the view may be empty briefly.
            Glide.with(this).load(video).into(this.imageView);
        }
        setupClickListeners();
    }

    public void downloadMedia(String extension) {
        new SaveStatusTask().execute(extension);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_status);
        this.setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback is set up again on every resume, so the video restarts after the user returns;
        // images need nothing here.
        if (videoUri != null && videoUri.endsWith(".mp4")) {
            Uri video = Uri.parse(videoUri);
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(video);
                videoView.requestFocus();
                videoView.setOnCompletionListener(mp -> videoView.start());
                videoView.start();
            }
        }
    }

    /**
     * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it, so
     * the dialog is shown before the copy and dismissed after it. The extension arrives as the
     * first argument.
     */
    class CopyAndShareTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... extensions) {
            File source = new File(Uri.parse(videoUri).getPath());
            String ext = extensions[0];
            // The copy is named by the current time in milliseconds plus the extension, for
            // example 12345.mp4 under the sub_name folder.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + getResources().getString(R.string.sub_name)
                    + File.separator + System.currentTimeMillis() + ext;
            File target = new File(path);
            try {
                FileUtils.copyFile(source, target);
            } catch (IOException e) {
                e.printStackTrace();
                // No path when the copy throws, so nothing is scanned or shared.
                return null;
            }
            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            progressDialog.dismiss();
            if (path == null) {
                Toast.makeText(PlayStatusActivity.this, "Could not share the status", Toast.LENGTH_SHORT).show();
                return;
            }
            // Scanning the new file makes it visible to the media store before it is sent.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            shareToWhatsApp(path);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlayStatusActivity.this,
                    "Loading",
                    "Please wait...", true);
        }
    }

    /**
     * Same flow as CopyAndShareTask, but the copy is kept and a toast reports where it went, with
     * no sending afterwards.
     */
    class SaveStatusTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... extensions) {
            File source = new File(Uri.parse(videoUri).getPath());
            String ext = extensions[0];
            // The folder is app_name/Statuses, matching the location named in the success toast.
            String path =  Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + getResources().getString(R.string.app_name)
                    + File.separator + "Statuses" + File.separator + System.currentTimeMillis() + ext;
            File target = new File(path);
            try {
                FileUtils.copyFile(source, target);
                sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse(videoUri)));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            progressDialog.dismiss();
            if (path == null) {
                Toast.makeText(PlayStatusActivity.this, "Could not save the status", Toast.LENGTH_SHORT).show();
                return;
            }
            // Scanning the new copy makes the saved status appear in galleries.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            Toast.makeText(PlayStatusActivity.this,
                    "Saved to " + getResources().getString(R.string.app_name) + " -> Statuses",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlayStatusActivity.this,
                    "Downloading",
                    "Please wait...", true);
        }
    }
}
