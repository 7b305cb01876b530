/*
 * Exercises PlayStatusActivity as it is opened in the app, by writing one status, tapping it in
 * MainActivity's WhatsApp grid and starting the viewer from the intent that the tap produced. The
 * click helper presses a button, idles the looper and returns the next started intent, and copyIn
 * checks that a saved copy matches the status byte for byte. AsyncTasks run inline, so copies and
 * saves are done by the time a click returns. Tests check the image or video display, sending to
 * WhatsApp directly or through the chooser, saving a copy, and closing.
 */
package com.elrivik.tamilandastickers.status;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.bumptech.glide.Glide;
import com.elrivik.tamilandastickers.R;
import com.elrivik.tamilandastickers.main.MainActivity;
import com.elrivik.tamilandastickers.main.MainActivityTest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayStatusActivityTest {

    /**
     * Shared files are expected under this FileProvider authority, with paths relative to external
     * storage after the external segment.
     */
    private static final String PROVIDER = "content://com.elrivik.tamilandastickers.fileprovider/external/";
    private File status;

    /**
     * Writes the one status, taps it on the WhatsApp tab and opens the viewer the tap starts. External
     * storage stays in one folder, since FileProvider keeps the first root it resolves.
     */
    private PlayStatusActivity open(String name) throws IOException {
        // The path is made absolute so that the root FileProvider resolves once stays valid in
        // every test.
        File external = new File("target/external").getAbsoluteFile();
        // Emptying the folder leaves this test's status as the only one, at grid position 0.
        FileUtils.deleteDirectory(external);
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        status = MainActivityTest.writeStatus(name);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        MainActivityTest.grid(main, StatusFragment.class).performItemClick(null, 0, 0);
        // This must come before the viewer is set up, so that AsyncTasks it starts run on the
        // calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(PlayStatusActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static Intent click(PlayStatusActivity activity, int button) {
        activity.findViewById(button).performClick();
        // Idling runs work the click posted, such as a toast or the startActivity call.
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The one file ending in extension under the folder, after checking it holds the status's bytes. */
    private File copyIn(String folder, String extension) throws IOException {
        File[] copies = new File(Environment.getExternalStorageDirectory(), folder)
                .listFiles((dir, name) -> name.endsWith(extension));
        // Exactly one match is required, so a test that saves twice into the same folder would
        // fail here.
        assertEquals(1, copies.length);
        assertArrayEquals(FileUtils.readFileToByteArray(status), FileUtils.readFileToByteArray(copies[0]));
        return copies[0];
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void imageShowsAndGoesStraightToWhatsAppOrToastsWithoutIt() throws IOException {
        PlayStatusActivity activity = open("a.jpg");
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertEquals(View.GONE, activity.videoView.getVisibility());
        // Glide tags the view when a load into it starts, so a non-null tag shows the image was
        // requested.
        assertNotNull(activity.imageView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        Intent sent = click(activity, R.id.ivWA);
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("image/*", sent.getType());
        // Images are sent as a FileProvider content URI, not the file URI the viewer received.
        assertEquals(Uri.parse(PROVIDER + "WhatsApp/Media/.Statuses/a.jpg"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.ivWA);
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoPlaysLoopedAndIsSharedViaTheChooser() throws IOException {
        PlayStatusActivity activity = open("b.mp4");
        assertEquals(View.GONE, activity.imageView.getVisibility());
        ShadowVideoView video = shadowOf(activity.videoView);
        assertEquals(Uri.fromFile(status).toString(), video.getVideoURIString());
        // Stopping and then firing the completion callback must leave the video in START, which
        // shows that completion restarts playback.
        activity.videoView.stopPlayback();
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        Intent chooser = click(activity, R.id.ivShare);
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(Uri.parse(PROVIDER + "WhatsApp/Media/.Statuses/b.mp4"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videoIsCopiedScannedAndTheCopySentToWhatsApp() throws IOException {
        PlayStatusActivity activity = open("c.mp4");
        Intent sent = click(activity, R.id.ivWA);
        File copy = copyIn(activity.getString(R.string.sub_name), ".mp4");
        // The first broadcast must be the media scan of the copy.
        assertEquals(Uri.fromFile(copy), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
        assertEquals("com.whatsapp", sent.getPackage());
        // The folder name is encoded because it comes from a string resource that may hold
        // characters such as spaces.
        assertEquals(Uri.parse(PROVIDER + Uri.encode(copy.getParentFile().getName()) + "/" + copy.getName()),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadSavesACopyUnderStatusesAndBackCloses() throws IOException {
        PlayStatusActivity activity = open("d.jpg");
        click(activity, R.id.ivDownload);
        copyIn(activity.getString(R.string.app_name) + "/Statuses", ".jpg");
        assertEquals("Saved to " + activity.getString(R.string.app_name) + " -> Statuses",
                ShadowToast.getTextOfLatestToast());
        // With the source deleted, the second save has nothing to copy and must report failure.
        assertTrue(status.delete());
        click(activity, R.id.ivDownload);
        assertEquals("Could not save the status", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.ivBack);
        assertTrue(activity.isFinishing());
    }
}
