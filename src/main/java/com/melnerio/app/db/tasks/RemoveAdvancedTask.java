/*
 * Deletes the effort rows of one set in a workout action whose input is hidden by default. It
 * looks up the matching effort ids through the input-joined URI, then deletes each row by _id in a
 * single batch on the workout provider.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.melnerio.app.db.providers.WorkoutProvider;

import java.util.ArrayList;

public class RemoveAdvancedTask extends DatabaseTask<Long, Void, Void> {

  @Override
  protected Void doInBackground(Long... params) {
    
    // input format: (workoutActionId, setId)
    long workoutActionId = params[0];
    long setId = params[1];
    
    final String query = "WorkoutActionId=? AND "
                       + "SetId=? AND "
                       + "HiddenByDefault=?";

    final String[] args = new String[] {
      Long.toString(workoutActionId),
      Long.toString(setId),
      "1"
    };
    
    // The HiddenByDefault filter runs against the input URI, but the deletes below target the
    // plain effort URI by _id.
    Cursor hiddenIds = query(WorkoutProvider.WorkoutActionEffort.CONTENT_URI_INPUT, 
      new String[] { "WorkoutActionEffort._id" }, 
      query, args, null
    );
    
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    
    while (hiddenIds.moveToNext()) {
      String id = hiddenIds.getString(hiddenIds.getColumnIndex("_id"));
      ops.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
          .withSelection("_id=?", new String[] { id })
          .build());
      
    }
    
    hiddenIds.close();
    
    applyBatch("com.melnerio.provider.WorkoutProvider", ops);
    
    return null;
  }
  
}
