/*
 * Runs the real MainActivity under Robolectric and checks it from the outside: the two tabs, both
 * grids, opening a status, refresh on resume, the invite, the double back press and the storage
 * permission. The helpers find, writeStatus and grid are public and static so that UpdateFlowTest
 * and PlayStatusActivityTest can reuse them. Status files written here stay on the emulated
 * external storage within a test, and Glide is torn down after each test.
 */
package com.elrivik.tamilandastickers.main;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.elrivik.tamilandastickers.R;
import com.elrivik.tamilandastickers.status.PlayStatusActivity;
import com.elrivik.tamilandastickers.status.StatusFragment;
import com.google.android.material.tabs.TabLayout;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The view under root that shows text, or null. */
    public static View find(View root, String text) {
        // contentEquals compares the whole text as a CharSequence, so styled text also matches,
        // but only when the entire text is equal.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The search is depth-first in child order, and the instanceof check ends the loop at once
        // for views that have no children.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes a status, its name as its bytes, where WhatsApp keeps them. */
    public static File writeStatus(String name) throws IOException {
        // This path matches the folder StatusFragment reads. Because each file's bytes are its
        // name, every status has distinct content, which copy checks depend on.
        File file = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses/" + name);
        FileUtils.writeStringToFile(file, name, UTF_8);
        return file;
    }

    /**
     * This returns the page's root view, which is the grid, or null if that page's fragment has
     * not been created.
     */
    public static GridView grid(MainActivity activity, Class<? extends Fragment> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (GridView) fragment.getView();
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        // Glide keeps one instance for the process, so tearing it down keeps one test's requests
        // out of the next.
        Glide.tearDown();
    }

    @Test
    public void startsWithTwoTabsWhoseIconsFollowTheSelection() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(255, tabs.getTabAt(0).getIcon().getAlpha());
        // 178 out of 255 is about 70 percent opacity for the unselected icon, and 255 is full
        // opacity for the selected one.
        assertEquals(178, tabs.getTabAt(1).getIcon().getAlpha());
        tabs.getTabAt(1).select();
        assertEquals(178, tabs.getTabAt(0).getIcon().getAlpha());
        assertEquals(255, tabs.getTabAt(1).getIcon().getAlpha());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void stickersTabShowsTheShippedStickers() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // This expects three files in the stickers assets folder.
        assertEquals(3, grid(activity, StickersFragment.class).getAdapter().getCount());
    }

    @Test
    public void whatsAppTabListsStatusesAndATapOpensOne() throws IOException {
        writeStatus("a.jpg");
        File video = writeStatus("b.mp4");
        // This file is filtered out by its suffix, so the grid below counts two statuses.
        writeStatus("c.txt");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = grid(activity, StatusFragment.class);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is b.mp4 because the statuses are sorted by name after a.jpg.
        grid.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayStatusActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(video).toString(), opened.getStringExtra("VIDEO_URI"));
    }

    @Test
    public void statusesAreReadAgainOnResumeOnlyWithDoRefresh() throws IOException {
        // Both cases share the storage, so false.jpg from the first pass is already listed in the
        // second, which is why the count is measured first rather than fixed.
        for (boolean doRefresh : new boolean[] {false, true}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(
                    MainActivity.class, new Intent().putExtra("DO_REFRESH", doRefresh)).setup();
            GridView grid = grid(controller.get(), StatusFragment.class);
            int before = grid.getAdapter().getCount();
            writeStatus(doRefresh + ".jpg");
            // Pausing and resuming runs StatusFragment.onResume again. For example, with
            // DO_REFRESH set, a count of 1 before becomes 2 after.
            controller.pause().resume();
            assertEquals(doRefresh ? before + 1 : before, grid.getAdapter().getCount());
        }
    }

    @Test
    public void inviteGoesToWhatsAppOrToastsWithoutIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.elrivik.tamilandastickers"));
        // After this, startActivity throws for an intent that no activity resolves, so the second
        // tap takes the path without WhatsApp.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackPressWithinThreeSecondsExits() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        // Idling lets the posted snackbar attach before the view tree is searched.
        shadowOf(getMainLooper()).idle();
        assertNotNull(find(activity.findViewById(R.id.coordinatorLayout),
                activity.getString(R.string.press_once_again_to_exit)));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedWhileMissingAndItsResultToasted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, and 123 matches the request code
        // checked above.
        activity.onRequestPermissionsResult(123, new String[0], new int[] {0});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(123, new String[0], new int[] {-1});
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new activity started with the permission already granted requests nothing.
        assertNull(shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission());
    }
}
