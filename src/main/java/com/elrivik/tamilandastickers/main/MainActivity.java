/*
 * Hosts a two-tab pager under a toolbar and drives the Play Core in-app update flow alongside it.
 * onCreate registers an install-state listener and asks for update info; when an update is
 * available, a single Firebase read of settings/update_type/isUpdateMandatory is handed, together
 * with that info, to UpdateTypeListener. onResume restarts an immediate update already in progress
 * under request code 100, and onActivityResult turns a failed result into a retry snackbar. A
 * DOWNLOADED state, reported by the listener or found in onResume, shows a restart snackbar that
 * calls completeUpdate. The activity also requests storage permissions on create, shares an invite
 * text, and needs a second back press to leave when it is the task root.
 */
package com.elrivik.tamilandastickers.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.database.FirebaseDatabase;
import com.elrivik.tamilandastickers.R;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Icons for tab 0 and tab 1, in that order; onCreate indexes both directly, so the pager must
     * supply at least two tabs or requireNonNull throws.
     */
    final int[] tabIcons = {R.drawable.ic_round_stickers_24_px,
            R.drawable.ic_round_whatsapp_white_24_px};
    /**
     * Stays false unless the launching intent carries a DO_REFRESH extra; the final value is
     * passed to the pager adapter.
     */
    boolean doRefresh = false;
    AppUpdateManager appUpdateManager;
    InstallStateUpdatedListener installStateListener;
    public Toolbar toolbar;
    /**
     * Time in milliseconds of the last back press that showed the exit snackbar; it starts at 0,
     * so the first press always shows the snackbar.
     */
    private long lastBackPressTime;
    boolean updateInProgress = false;
    private ViewPager viewPager;

    /**
     * Update info is fetched asynchronously and only a success listener is attached, so a failed
     * lookup does nothing. Only UPDATE_AVAILABLE triggers the one-time database read; what to do
     * with the mandatory flag is left to UpdateTypeListener, which receives this activity and the
     * update info.
     */
    private void checkMandatoryUpdate() {
        if (appUpdateManager != null) {
            appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(
                            appUpdateInfo -> {
                                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                                    FirebaseDatabase.getInstance()
                                            .getReference("settings/update_type/")
                                            .child("isUpdateMandatory")
                                            .addListenerForSingleValueEvent(
                                                    new UpdateTypeListener(this, appUpdateInfo));
                                }
                            });
        }
    }

    /**
     * The snackbar stays up until the user taps RESTART, which calls completeUpdate to install the
     * update already downloaded.
     */
    private void showUpdateDownloadedSnackbar() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.coordinatorLayout),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * RETRY runs the whole check again, including a fresh database read, rather than resuming the
     * failed flow.
     */
    private void showUpdateFailedSnackbar() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.coordinatorLayout),
                        "App update failed, please try again.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RETRY", view -> {
            if (appUpdateManager != null) {
                checkMandatoryUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * The intent is bound to a single package with no chooser, so if that package is not installed
     * startActivity throws ActivityNotFoundException and a toast is shown instead.
     */
    private void shareToWhatsApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "WhatsApp'ல காமெடி Sticker use பண்ண இந்த Tamilanda Sticker App install பண்ணு\n\nhttps://play.google.com/store/apps/details?id=com.elrivik.tamilandastickers");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Write and read are requested together under code 123, which onRequestPermissionsResult
     * matches. Only the write permission is checked first, so nothing is asked once write is
     * granted.
     */
    public void requestStoragePermissions() {
        if (isWriteStoragePermissionMissing()) {
            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            requestPermissions(
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    123);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 100 is the in-app update flow started in onResume
        if (resultCode != RESULT_OK && requestCode == 100 && !updateInProgress) {
            showUpdateFailedSnackbar();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs a second press within 3000 ms. For example, a press at 10000 stores 10000;
        // a press at 12000 gives 13000 <= 12000, which is false, so the activity exits; a press at
        // 14000 would show the snackbar again. An activity that is not the task root exits on the
        // first press.
        if (isTaskRoot()
                && lastBackPressTime + 3000L <= System.currentTimeMillis()) {
            Snackbar.make(
                    findViewById(R.id.coordinatorLayout), R.string.press_once_again_to_exit,
                            Snackbar.LENGTH_SHORT)
                    .show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Registered here and unregistered in onDestroy, so download states are heard for the
        // activity's whole lifetime, including downloads started from the check that follows.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        installStateListener =
                state -> {
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        showUpdateDownloadedSnackbar();
                    }
                };
        appUpdateManager.registerListener(installStateListener);
        checkMandatoryUpdate();
        requestStoragePermissions();
        // getExtras returns null when the activity is launched without extras; doRefresh then
        // keeps its false default.
        if (getIntent().getExtras() != null) {
            doRefresh = getIntent().getExtras().getBoolean("DO_REFRESH", doRefresh);
        }
        MainPagerAdapter adapter = new MainPagerAdapter(this, getSupportFragmentManager(), doRefresh);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps the pages of both tabs alive next to the current one, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Icons must be set before their alpha is changed. The selected tab 0 is fully opaque at
        // 255, and the unselected tab is dimmed to 178, about 70 percent.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(tabIcons[0]);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(tabIcons[1]);
        Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon().setAlpha(255);
        Objects.requireNonNull(tabLayout.getTabAt(1)).getIcon().setAlpha(178);
        // Keeps the same alpha rule as selection moves: 255 for the selected tab, 178 for the one
        // left.
        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        tab.getIcon().setAlpha(255);
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        tab.getIcon().setAlpha(255);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        tab.getIcon().setAlpha(178);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops Play Core from calling back into this destroyed activity through the listener
        // registered in onCreate.
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the share item is handled here; every other item falls through to the superclass.
        if (id == R.id.share) {
            shareToWhatsApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the write permission, decides the message. An empty array (an
        // interrupted request) counts as denied.
        if (requestCode == 123) {
            Toast.makeText(
                            this,
                            grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                                    ? "Permission granted"
                                    : "Oops you just denied the permission",
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appUpdateManager != null) {
            appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(
                            appUpdateInfo -> {
                                // This state means an immediate update was started earlier and
                                // left unfinished; starting the flow again brings its full-screen
                                // UI back, and the outcome returns to onActivityResult under code
                                // 100. A failure to send the intent is only logged.
                                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                    try {
                                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 100);
                                    } catch (IntentSender.SendIntentException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Checked on every resume, so the restart snackbar reappears while
                                // a downloaded update is still waiting to be installed.
                                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                    showUpdateDownloadedSnackbar();
                                }
                            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Returns true while write storage permission is still missing.
    public boolean isWriteStoragePermissionMissing() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }
}
