/*
 * Compares the local exercise database version with the server's. When the server's is higher, it
 * records in the app that an update is needed, with the forced flag, and hails an event carrying
 * the new version and that flag. When no local version row exists, the server is not asked.
 */
package com.melnerio.app.db.tasks;

import android.database.Cursor;
import android.util.Log;

import com.melnerio.app.FitApp;
import com.melnerio.app.api.response.ExerciseDatabaseVersionResponse;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.event.ExerciseDatabaseVersionCheckEvent;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;

import retrofit.RetrofitError;

public class CheckExerciseDatabaseVersionTask extends DatabaseTask<Void, Void, Void>
{

    public CheckExerciseDatabaseVersionTask()
    {
        setAsync(true);
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        Cursor cursor = query(ExerciseProvider.ExerciseVersion.CONTENT_URI, new String[]{"Version"}, null, null, null);
        // -1 marks a missing version row, which skips the server check below.
        int curVersion = -1;
        if (cursor.moveToFirst())
        {
            curVersion = cursor.getInt(0);
        }
        cursor.close();

        if (curVersion != -1)
        {
            // Built up front so that a failed API call, which is only logged, still leaves a
            // response object to read. Its version then decides the comparison below.
            ExerciseDatabaseVersionResponse apiResponse = new ExerciseDatabaseVersionResponse();
            try
            {
                apiResponse = FitApp.getApi().getExerciseDatabaseVersion();
            } catch (RetrofitError e)
            {
                Logger.log(Log.DEBUG, "CheckExerciseDatabaseVersionTask", "doInBackground(): ", e);
            }

            int newVersion = apiResponse.getVersionIdentifier();
            // Only a strictly higher server version triggers an update; an equal or lower one
            // leaves everything unchanged.
            if (newVersion > curVersion)
            {
                FitApp.setExerciseDatabaseUpdateNeeded(true, apiResponse.isUpgradeForced());
                SpaceShip.hail(new ExerciseDatabaseVersionCheckEvent(newVersion, apiResponse.isUpgradeForced()));
            }
        }

        return null;
    }
}
