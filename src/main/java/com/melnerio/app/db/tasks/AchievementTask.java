/*
 * Stores achievements through the award provider, inserting in one batch only those whose id isn't
 * already in the Achievement table.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.melnerio.app.db.providers.AwardProvider;
import com.melnerio.app.model.Achievements;

import java.util.ArrayList;

public class AchievementTask extends DatabaseTask<Achievements, Void, Void> {

    @Override
    protected String getTag() {
        return AchievementTask.class.getSimpleName();
    }

    @Override
    protected Void doInBackground(Achievements... params) {
        // With no achievements there is nothing to compare, so the provider isn't queried.
        if (params == null || params.length == 0) {
            return null;
        }
        // Only the _id column is read, so that every stored id is collected before deciding which
        // inserts are needed.
        Cursor cursor = query(AwardProvider.Achievement.CONTENT_URI,
                new String[]{"_id"},
                null,
                null,
                null
        );

        ArrayList<Integer> achievementIds = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            achievementIds.add(cursor.getInt(0));
        }
        cursor.close();

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The stored-id list isn't extended inside this loop, so two new achievements with the
        // same id each get an insert operation.
        for (Achievements achievement : params) {
            if (!achievementIds.contains(achievement.getId())) {
                ContentValues values = new ContentValues();
                values.put("_id", achievement.getId());
                values.put("ImageURL", achievement.getImageUrl());
                values.put("title", achievement.getTitle());
                values.put("description", achievement.getDescription());
                values.put("type", achievement.getType());
                ops.add(ContentProviderOperation
                        .newInsert(AwardProvider.Achievement.CONTENT_URI)
                        .withValues(values)
                        .build());
            }
        }

        // The batch is applied even when every achievement already existed and the list is empty.
        applyBatch("com.melnerio.provider.AwardProvider", ops);
        return null;
    }
}
