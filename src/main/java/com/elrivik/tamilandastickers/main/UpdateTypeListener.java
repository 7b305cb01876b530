package com.elrivik.tamilandastickers.main;

import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Reads settings/update_type/isUpdateMandatory: true starts Play's immediate update flow, any
 * other value the flexible one. Both use request code 100, matched in onActivityResult.
 */
public class UpdateTypeListener implements ValueEventListener {

    private final MainActivity activity;
    private final AppUpdateInfo appUpdateInfo;

    public UpdateTypeListener(MainActivity activity, AppUpdateInfo appUpdateInfo) {
        this.activity = activity;
        this.appUpdateInfo = appUpdateInfo;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        try {
            if (Boolean.TRUE.equals(snapshot.getValue(Boolean.class))) {
                activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 100);
            } else {
                // Declining an optional update is no failure, so onActivityResult shows no snackbar.
                activity.updateInProgress = true;
                activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, 100);
            }
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }
}
