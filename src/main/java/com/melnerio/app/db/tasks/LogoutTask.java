package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;

import com.melnerio.app.FitApp;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.providers.AwardProvider;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.utils.LocalCache;

import java.util.ArrayList;

/**
 * This task clears the local cache and all user workout data from the database.
 * It is meant to be used on log out.
 */
public class LogoutTask extends DatabaseTask<Integer, Void, Void> {
  
  @Override
  protected Void doInBackground(Integer... params) {
    
    // The cache is cleared in every case. Only the database wipe below depends on the argument.
    LocalCache.clearCache();
    
    // parameter of value "1" means only clear cache, not database
    if (params == null || params.length != 1 || params[0] != 1) {
      
      // Workout database
      final ArrayList<ContentProviderOperation> workoutDeleteOps = new ArrayList<ContentProviderOperation>();
      
      // This runs for no arguments, more than one argument, or a single value other than 1. Each
      // delete has no selection, so every row of these four workout tables is removed.
      workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.Workout.CONTENT_URI).build());
      workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutAction.CONTENT_URI).build());
      workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutGroup.CONTENT_URI).build());
      workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutActionEffort.CONTENT_URI).build());
      
      applyBatch("com.melnerio.provider.WorkoutProvider", workoutDeleteOps);
      
      // Achievement database
      final ArrayList<ContentProviderOperation> achievementDeleteOps = new ArrayList<ContentProviderOperation>();
      
      achievementDeleteOps.add(ContentProviderOperation.newDelete(AwardProvider.Achievement.CONTENT_URI).build());
      
      applyBatch("com.melnerio.provider.AwardProvider", achievementDeleteOps);
      
      // Clear the API cache
      DatabaseManager.getSharedInstance(FitApp.getInstance()).truncateAPICache();
      
    }
    
    return null;
  }
}
