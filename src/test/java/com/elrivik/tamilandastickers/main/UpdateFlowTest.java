/*
 * Tests the Play in-app update flow that MainActivity starts from the database's isUpdateMandatory
 * value. Each launch writes a JSON file and names it in the firebase.database property for the
 * database stub to read. It also installs a FakeAppUpdateManager that the shadowed
 * AppUpdateManagerFactory.create returns. Tests then act as the user or the download through the
 * fake, call onActivityResult with request code 100, and look for snackbars in the coordinator
 * layout.
 */
package com.elrivik.tamilandastickers.main;

import static android.os.Looper.getMainLooper;
import static com.elrivik.tamilandastickers.main.MainActivityTest.find;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.elrivik.tamilandastickers.R;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Job 7, with Play Store's own fake in place of the real AppUpdateManagerFactory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateFlowTest.ShadowAppUpdateManagerFactory.class)
public class UpdateFlowTest {

    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * The field is static because Robolectric calls the shadowed static create. launch must
         * set it before the activity starts.
         */
        static FakeAppUpdateManager fake;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return fake;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FakeAppUpdateManager fake;

    /** Starts the app with an update available and the database's isUpdateMandatory as given. */
    private MainActivity launch(String isUpdateMandatory) throws IOException {
        // TemporaryFolder deletes this file after the test, so each launch gets a fresh database.
        File database = folder.newFile();
        Files.writeString(database.toPath(),
                "{\"settings\": {\"update_type\": {\"isUpdateMandatory\": " + isUpdateMandatory + "}}}");
        // The system property is global to the JVM and is overwritten on every launch.
        System.setProperty("firebase.database", database.getPath());
        fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // This makes an update with version code 2 available, so the check finds one to offer.
        fake.setUpdateAvailable(2);
        ShadowAppUpdateManagerFactory.fake = fake;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the pending callbacks for the update info and the database read, so a flow
        // is already visible when launch returns.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static View snackbar(MainActivity activity, String text) {
        // Snackbars are shown through posted work, so the looper is idled before searching.
        shadowOf(getMainLooper()).idle();
        return find(activity.findViewById(R.id.coordinatorLayout), text);
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void mandatoryUpdateStartsTheImmediateFlow() throws IOException {
        launch("true");
        assertTrue(fake.isImmediateFlowVisible());
    }

    @Test
    public void optionalUpdateStartsTheFlexibleFlowAndDecliningItIsNoFailure() throws IOException {
        MainActivity activity = launch("false");
        assertTrue(fake.isConfirmationDialogVisible());
        fake.userRejectsUpdate();
        // This is what Play returns when a flexible update is declined. Because the flexible path
        // set updateInProgress, no failure snackbar may appear.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertNull(snackbar(activity, "App update failed, please try again."));
    }

    @Test
    public void downloadedUpdateIsInstalledOnRestart() throws IOException {
        MainActivity activity = launch("false");
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        assertNotNull(snackbar(activity, "An update has just been downloaded."));
        snackbar(activity, "RESTART").performClick();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    public void cancelledImmediateFlowOffersARetryThatChecksAgain() throws IOException {
        MainActivity activity = launch("true");
        // Rejecting closes the immediate flow, so the retry below must reopen it for the final
        // check to pass.
        fake.userRejectsUpdate();
        assertFalse(fake.isImmediateFlowVisible());
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        snackbar(activity, "RETRY").performClick();
        // Retry checks for updates again, and idling lets that check finish and start the flow.
        shadowOf(getMainLooper()).idle();
        assertTrue(fake.isImmediateFlowVisible());
    }

    @Test
    public void unreadableDatabaseStartsNoFlow() throws IOException {
        launch("not json");
        // Text that is not JSON makes the stub call onCancelled, which UpdateTypeListener ignores,
        // so neither flow may show.
        assertFalse(fake.isImmediateFlowVisible() || fake.isConfirmationDialogVisible());
    }
}
