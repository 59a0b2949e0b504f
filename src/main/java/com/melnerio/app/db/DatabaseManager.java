/*
 * Stores and reads the app's workout, exercise catalogue, quest and API-cache data in one writable
 * SQLite database, shared through a lazily created instance. Most reads query the database handle
 * directly, map cursor columns by position into plain result objects, and close the cursor before
 * returning. Two lookups go through the ContentResolver and the workout provider's URIs instead.
 * Inserts go through dbInsert, which retries while the database is locked. Callers that batch
 * writes pair beginTransacation with endTransaction on one thread, which always commits. Cached
 * API responses are stored gzip-compressed and decompressed on read.
 */
package com.melnerio.app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.model.oldapi.QuestDatabaseChecklistItemInfoDict;
import com.melnerio.app.model.oldapi.QuestDatabaseCreatorInfoDict;
import com.melnerio.app.model.oldapi.QuestDatabaseEntryInfoDict;
import com.melnerio.app.utils.BuildHelper;
import com.melnerio.app.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

@Deprecated
 public class DatabaseManager {
     /**
      * The one shared instance, created on demand by getSharedInstance and replaced whenever it or
      * its database handle is null.
      */
     private static DatabaseManager _instance = null;
 
     /**
      * Writable handle opened once in the constructor and used by every direct query and write.
      */
     private SQLiteDatabase db;
     private DatabaseHelper dbHelper;
 
     /**
      * The helper is built from the application instance returned by FitApp.getInstance(), not
      * from ctx, so the database is tied to the application's lifetime rather than the caller's.
      */
     protected DatabaseManager(Context ctx) {
         dbHelper = new DatabaseHelper(FitApp.getInstance());
         db = dbHelper.getWritableDatabase();
     }
 
    /**
     * Synchronized on the class so two threads asking at once cannot each build an instance. An
     * existing instance is reused only while its db field is set.
     */
    public static synchronized DatabaseManager getSharedInstance(Context ctx) {
         if (_instance == null || _instance.db == null) {
             _instance = new DatabaseManager(ctx);
         }
         return _instance;
     }
 
     public boolean isOpen() {
         return db.isOpen();
     }
 
     /**
      * Returns the helper of the shared static instance, not of the receiver; both are the same
      * object once getSharedInstance has run.
      */
     public DatabaseHelper getDb() {
         return DatabaseManager._instance.dbHelper;
     }
 
     /**
      * Deletes every row from the five workout, group and cache tables but leaves the exercise and
      * quest tables untouched. The statements run one by one, so without an open transaction a
      * failure part-way leaves the earlier tables emptied.
      */
     public void truncateDatabase() {
         db.execSQL("DELETE FROM Workout");
         db.execSQL("DELETE FROM WorkoutAction");
         db.execSQL("DELETE FROM WorkoutActionEffort");
         db.execSQL("DELETE FROM WorkoutGroup");
         db.execSQL("DELETE FROM ApiCache");
     }
 
     /**
      * Clears only the three workout tables; WorkoutGroup and ApiCache keep their rows.
      */
     public void truncateWorkoutAndQuests() {
         db.execSQL("DELETE FROM Workout");
         db.execSQL("DELETE FROM WorkoutAction");
         db.execSQL("DELETE FROM WorkoutActionEffort");
     }
 
     public void truncateAPICache() {
         db.execSQL("DELETE FROM ApiCache");
     }
 
     /**
      * Starts a transaction on the calling thread; endTransaction must later be called on the same
      * thread to close it.
      */
     public void beginTransacation() {
         db.beginTransaction();
     }
 
     /**
      * Every transaction closed here is marked successful first, so all writes since
      * beginTransacation are committed; nothing in this class rolls one back. endTransaction sits
      * in finally so the transaction is closed even when marking it fails.
      */
     public void endTransaction() {
         try {
             db.setTransactionSuccessful();
         } catch (SQLException e) {
             Logger.log(Log.ERROR, Constants.TAG, "Unable to finish database transacation!");
         } finally {
             db.endTransaction();
         }
     }
 
     /**
      * Returns the decompressed text cached for type, or "" when no row exists or decompression
      * fails. SQLite table names are case-insensitive, so APICache and ApiCache name the same
      * table.
      */
     public String getCachedAPIResponse(String type) {
         Cursor c = db.query(
             "APICache",
             new String[] {
                 "CachedValue"
             },
             "type = ?",
             new String[] {
                 type
             },
             null, null, null
         );
 
         byte[] cachedValue = null;
         String result = "";
         // Only the first matching row is read; putCachedAPIResponse keeps at most one row per
         // type.
         if (c.getCount() > 0) {
             if (c.getColumnIndex("CachedValue") != -1) {
                 c.moveToFirst();
                 // Index 0 is CachedValue, the only projected column.
                 cachedValue = c.getBlob(0);
             }
         }
 
         c.close();
 
         if (cachedValue != null) {
             result = gzipStreamToString(cachedValue);
         }
 
         return result;
     }
 
     /**
      * Replaces the cache entry for type: the old row is deleted first so a type never gets a
      * second row from this method. If the delete throws, the method returns and nothing new is
      * stored.
      */
     public void putCachedAPIResponse(String type, String data) {
         try {
             db.delete("APICache", "type = ?", new String[] {type});
         } catch (SQLiteException sqle) {
             return;
         }
 
         // Compressed with stringToGzip so getCachedAPIResponse can reverse it with
         // gzipStreamToString.
         byte[] zippedData = stringToGzip(data);
 
         ContentValues values = new ContentValues();
         values.put("type", type);
         values.put("CachedValue", zippedData);
         dbInsert(db, "APICache", null, values);
     }
 
     /**
      * True when at least one Action row has this ActionId.
      */
     public boolean doesActionExist(int actionId) {
    	            Cursor c = db.query(
             "Action",
             new String[] {
                 "_id"
             },
             "ActionId = ?",
             new String[] {
                 String.valueOf(actionId)
             },
             null, null, null
         );
 
         boolean result = false;
         if (c.getCount() > 0) {
             result = true;
         }
         c.close();
 
         return result;
     }
 
     /**
      * True when the action already has an ActionEffort row for this effort slot.
      */
     public boolean doesActionEffortExist(int actionId, int effort) {
         Cursor c = db.query(
             "ActionEffort",
             new String[] {
                 "_id"
             },
             "ActionId = ? AND Effort = ?",
             new String[] {
                 String.valueOf(actionId),
                 String.valueOf(effort)
             },
             null, null, null
         );
 
         boolean result = false;
         if (c.getCount() > 0) {
             result = true;
         }
         c.close();
 
         return result;
     }
 
     /**
      * Returns the row _id of the first ActionEffort for the action and slot, or -1 when there is
      * none. insertActionsFromExercises uses it to link units to the effort it has just inserted.
      */
     public int getActionEffortId(int actionId, int effort) {
         Cursor c = db.query(
             "ActionEffort",
             new String[] {
                 "_id"
             },
             "ActionId = ? AND Effort = ?",
             new String[] {
                 String.valueOf(actionId),
                 String.valueOf(effort)
             },
             null, null, null
         );
 
         int result = -1;
         if (c.getCount() != 0) {
             c.moveToFirst();
             result = c.getInt(0);
         }
         c.close();
 
         return result;
     }
 
     /**
      * Returns null when no Action has this id. Fields are read by position in the projection:
      * ActionId, Name, Description, SetName.
      */
     public DbAction getActionById(int actionId) {
         Cursor c = db.query(
             "Action",
             new String[] {
                 "ActionId",
                 "Name",
                 "Description",
                 "SetName"
             },
             "ActionId = ?",
             new String[] {
                 String.valueOf(actionId)
             },
             null, null, null
         );
         DbAction result = null;
         if (c.getCount() != 0) {
             c.moveToFirst();
             result = new DbAction();
             result.action_id = c.getInt(0);
             result.name = c.getString(1);
             result.description = c.getString(2);
             result.set_name = c.getString(3);
         }
         c.close();
 
         return result;
     }
 
     /**
      * Same mapping as getActionById, matched on the exact Name; when names repeat, the first row
      * returned wins.
      */
     public DbAction getActionByName(String actionName) {
         Cursor c = db.query(
             "Action",
             new String[] {
                 "ActionId",
                 "Name",
                 "Description",
                 "SetName"
             },
             "Name = ?",
             new String[] {
                 actionName
             },
             null, null, null
         );
         DbAction result = null;
         if (c.getCount() != 0) {
             c.moveToFirst();
             result = new DbAction();
             result.action_id = c.getInt(0);
             result.name = c.getString(1);
             result.description = c.getString(2);
             result.set_name = c.getString(3);
         }
         c.close();
 
         return result;
     }
 
     /**
      * Returns null rather than an empty array when the table is empty. Each action lands at its
      * cursor position, so the array order is the query order.
      */
     public DbAction[] getAllActions() {
         Cursor c = db.query(
             "Action",
             new String[] {
                 "ActionId",
                 "Name",
                 "Description",
                 "SetName"
             },
             null, null, null, null, null
         );
         DbAction[] actions = null;
         if (c.getCount() != 0) {
             actions = new DbAction[c.getCount()];
             c.moveToFirst();
             while(!c.isAfterLast()) {
                 DbAction thisAction = new DbAction();
                 thisAction.action_id = c.getInt(0);
                 thisAction.name = c.getString(1);
                 thisAction.description = c.getString(2);
                 thisAction.set_name = c.getString(3);
                 actions[c.getPosition()] = thisAction;
                 c.moveToNext();
             }
         }
         c.close();
 
         return actions;
     }
 
     /**
      * Same as getAllActions but ordered by Name ascending.
      */
     public DbAction[] getAllActionsSortedByName() {
         Cursor c = db.query(
             "Action",
             new String[] {
                 "ActionId",
                 "Name",
                 "Description",
                 "SetName"
             },
             null, null, null, null, "Name ASC"
         );
         DbAction[] actions = null;
         if (c.getCount() != 0) {
             actions = new DbAction[c.getCount()];
             c.moveToFirst();
             while(!c.isAfterLast()) {
                 DbAction thisAction = new DbAction();
                 thisAction.action_id = c.getInt(0);
                 thisAction.name = c.getString(1);
                 thisAction.description = c.getString(2);
                 thisAction.set_name = c.getString(3);
                 actions[c.getPosition()] = thisAction;
                 c.moveToNext();
             }
         }
         c.close();
 
         return actions;
     }
 
     /**
      * Counts quests by fetching every QuestId row and reading the cursor count.
      */
     public int getAllQuestsCount() {
         Cursor c = db.query("Quest", new String[] {"QuestId"}, null, null, null, null, null);
         int count = c.getCount();
         c.close();
         return count;
     }
 
     /**
      * Returns every quest ordered by Name, or null when there are none. With justBasic set,
      * creator and checklist stay unfilled, which skips the extra queries each quest would
      * otherwise cost (one for the creator, and one for the checklist plus two per checklist
      * item).
      */
     public QuestDatabaseEntryInfoDict[] getAllQuests(boolean justBasic) {
         Cursor c = db.query(
             "Quest",
             new String[] {
                 "QuestId",
                 "Name",
                 "Description",
                 "ShortText",
                 "LongText",
                 "Points",
                 "Male",
                 "Female",
                 "Obsolete",
                 "Difficulty",
                 "CreatorUserId"
             },
             null, null, null, null, "Name ASC"
         );
         QuestDatabaseEntryInfoDict[] quests = null;
         if (c.getCount() != 0) {
             quests = new QuestDatabaseEntryInfoDict[c.getCount()];
             c.moveToFirst();
             while(!c.isAfterLast()) {
                 QuestDatabaseEntryInfoDict thisQuest = new QuestDatabaseEntryInfoDict();
                 thisQuest.id = c.getInt(0);
                 thisQuest.name = c.getString(1);
                 thisQuest.description = c.getString(2);
                 thisQuest.shorttext = c.getString(3);
                 thisQuest.longtext = c.getString(4);
                 thisQuest.points = c.getInt(5);
                 // Male, Female and Obsolete are stored as integers; only the value 1 reads as
                 // true.
                 thisQuest.isMale = c.getInt(6) == 1;
                 thisQuest.isFemale = c.getInt(7) == 1;
                 thisQuest.isObsolete = c.getInt(8) == 1;
                 // Difficulty is stored as an enum position, so it must lie within
                 // QuestDifficultyEnum.values(); for example, 0 gives the first constant.
                 thisQuest.difficulty = QuestDatabaseEntryInfoDict.QuestDifficultyEnum.values()[c.getInt(9)];
                 if (!justBasic) {
                     // Column 10 is CreatorUserId; the creator is null when no QuestCreator row
                     // has that user id.
                     thisQuest.creator = getQuestCreatorById(c.getInt(10));
                     thisQuest.checklist = getQuestCheckListItemsByQuestId(thisQuest.id);
                 }
                 quests[c.getPosition()] = thisQuest;
                 c.moveToNext();
             }
         }
         c.close();
 
         return quests;
     }
 
     /**
      * The parameter is always "0". With forFemale true the filter is Male = 0, so quests not
      * flagged male are returned. With it false the filter is Female = 0. Unlike getAllQuests, no
      * sort order is given and creator and checklist are always filled.
      */
     public QuestDatabaseEntryInfoDict[] getAllQuestsByGender(boolean forFemale) {
         String query = "Male = ?";
         String queryParam = "0";
 
         if(!forFemale) {
             query = "Female = ?";
         }
 
         Cursor c = db.query(
             "Quest",
             new String[] {
                 "QuestId",
                 "Name",
                 "Description",
                 "ShortText",
                 "LongText",
                 "Points",
                 "Male",
                 "Female",
                 "Obsolete",
                 "Difficulty",
                 "CreatorUserId"
             },
             query,
             new String[] {
                 queryParam
             },
             null, null, null
         );
         QuestDatabaseEntryInfoDict[] quests = null;
         if (c.getCount() != 0) {
             quests = new QuestDatabaseEntryInfoDict[c.getCount()];
             c.moveToFirst();
             while(!c.isAfterLast()) {
                 QuestDatabaseEntryInfoDict thisQuest = new QuestDatabaseEntryInfoDict();
                 thisQuest.id = c.getInt(0);
                 thisQuest.name = c.getString(1);
                 thisQuest.description = c.getString(2);
                 thisQuest.shorttext = c.getString(3);
                 thisQuest.longtext = c.getString(4);
                 thisQuest.points = c.getInt(5);
                 thisQuest.isMale = c.getInt(6) == 1;
                 thisQuest.isFemale = c.getInt(7) == 1;
                 thisQuest.isObsolete = c.getInt(8) == 1;
                 thisQuest.difficulty = QuestDatabaseEntryInfoDict.QuestDifficultyEnum.values()[c.getInt(9)];
                 thisQuest.creator = getQuestCreatorById(c.getInt(10));
                 thisQuest.checklist = getQuestCheckListItemsByQuestId(thisQuest.id);
                 quests[c.getPosition()] = thisQuest;
                 c.moveToNext();
             }
         }
         c.close();
 
         return quests;
     }
 
     /**
      * Returns null when no quest has this id; otherwise one fully populated quest, including
      * creator and checklist.
      */
     public QuestDatabaseEntryInfoDict getQuestById(int questId) {
         Cursor c = db.query(
             "Quest",
             new String[] {
                 "QuestId",
                 "Name",
                 "Description",
                 "ShortText",
                 "LongText",
                 "Points",
                 "Male",
                 "Female",
                 "Obsolete",
                 "Difficulty",
                 "CreatorUserId"
             },
             "QuestId = ?",
             new String[] {
                 String.valueOf(questId)
             },
             null, null, null
         );
         if (c.getCount() == 0) {
             c.close();
             return null;
         }
         c.moveToFirst();
         QuestDatabaseEntryInfoDict thisQuest = new QuestDatabaseEntryInfoDict();
         thisQuest.id = c.getInt(0);
         thisQuest.name = c.getString(1);
         thisQuest.description = c.getString(2);
         thisQuest.shorttext = c.getString(3);
         thisQuest.longtext = c.getString(4);
         thisQuest.points = c.getInt(5);
         thisQuest.isMale = c.getInt(6) == 1;
         thisQuest.isFemale = c.getInt(7) == 1;
         thisQuest.isObsolete = c.getInt(8) == 1;
         thisQuest.difficulty = QuestDatabaseEntryInfoDict.QuestDifficultyEnum.values()[c.getInt(9)];
         thisQuest.creator = getQuestCreatorById(c.getInt(10));
         thisQuest.checklist = getQuestCheckListItemsByQuestId(thisQuest.id);
         c.close();
 
         return thisQuest;
     }
 
     /**
      * Returns null when no creator row matches. user_id is copied from the argument because the
      * query does not project UserId.
      */
     public QuestDatabaseCreatorInfoDict getQuestCreatorById(int userId) {
         Cursor c = db.query(
             "QuestCreator",
             new String[] {
                 "Name",
                 "Pic",
                 "Summary"
             },
             "UserId = ?",
             new String[] {
                 String.valueOf(userId)
             },
             null, null, null
         );
         QuestDatabaseCreatorInfoDict result = null;
         if (c.getCount() != 0) {
             c.moveToFirst();
             result = new QuestDatabaseCreatorInfoDict();
             result.name = c.getString(0);
             result.pic = c.getString(1);
             result.summary = c.getString(2);
             result.user_id = userId;
         }
         c.close();
 
         return result;
     }
 
     /**
      * Returns null when the quest has no checklist items. Each item gets two action lists, built
      * from separate queries on the Contribute flag: 0 for actions and 1 for actions_contribute.
      */
     public QuestDatabaseChecklistItemInfoDict[] getQuestCheckListItemsByQuestId(int questId) {
         Cursor c = db.query(
             "QuestChecklistItem",
             new String[] {
                 "_id",
                 "Summary",
                 "Subtext"
             },
             "QuestId = ?",
             new String[] {
                 String.valueOf(questId)
             },
             null, null, null
         );
         QuestDatabaseChecklistItemInfoDict[] checklistItems = null;
         if (c.getCount() != 0) {
             checklistItems = new QuestDatabaseChecklistItemInfoDict[c.getCount()];
             c.moveToFirst();
             while(!c.isAfterLast()) {
                 QuestDatabaseChecklistItemInfoDict thisItem = new QuestDatabaseChecklistItemInfoDict();
                 // The row id links the item to its QuestChecklistItemAction rows; it is not
                 // stored on the result.
                 int checklistItemId = c.getInt(0);
                 thisItem.summary = c.getString(1);
                 thisItem.subtext = c.getString(2);
                 // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
                 // callers can modify.
                 thisItem.actions = new ArrayList<Integer>(Arrays.asList(getQuestChecklistItemActionsByChecklistId(checklistItemId, false)));
                 thisItem.actions_contribute = new ArrayList<Integer>(Arrays.asList(getQuestChecklistItemActionsByChecklistId(checklistItemId, true)));
                 checklistItems[c.getPosition()] = thisItem;
                 c.moveToNext();
             }
         }
         c.close();
 
         return checklistItems;
     }
 
     /**
      * Returns an empty array instead of null when nothing matches, so the Arrays.asList calls in
      * getQuestCheckListItemsByQuestId never receive null. Contribute is matched against "1" or
      * "0", the integers that a boolean put into ContentValues is stored as.
      */
     private Integer[] getQuestChecklistItemActionsByChecklistId(int checklistItemId, boolean contributingOnly) {
         Cursor c = db.query(
             "QuestChecklistItemAction",
             new String[] {
                 "ActionId"
             },
             "QuestChecklistItemId = ? AND Contribute = ?",
             new String[] {
                 String.valueOf(checklistItemId),
                 contributingOnly ? "1" : "0"
             },
             null, null, null
         );
         Integer[] actionIds;
         if (c.getCount() != 0) {
             actionIds = new Integer[c.getCount()];
             c.moveToFirst();
             while(!c.isAfterLast()) {
                 actionIds[c.getPosition()] = c.getInt(0);
                 c.moveToNext();
             }
         } else {
             actionIds = new Integer[] {};
         }
         c.close();
         return actionIds;
     }
 
 
 
     /**
      * Returns null when the action has no efforts. For each effort a second query loads its
      * units; units stays null when the effort has none.
      */
     public DbEffort[] getEffortsForAction(int actionId) {
         Cursor c = db.query(
             "ActionEffort",
             new String[] {
                 "_id",
                 "Effort",
                 "Name",
                 "Required",
                 "Advanced",
                 "DropdownOnly"
             },
             "ActionId = ?",
             new String[] {
                 String.valueOf(actionId)
             }, null, null, null
         );
         DbEffort[] efforts = null;
         if (c.getCount() != 0) {
             efforts = new DbEffort[c.getCount()];
             c.moveToFirst();
             while (!c.isAfterLast()) {
                 DbEffort thisEffort = new DbEffort();
                 thisEffort._id = c.getInt(0);
                 thisEffort.effortId = c.getInt(1);
                 thisEffort.name = c.getString(2);
                 thisEffort.required = c.getInt(3) == 1;
                 thisEffort.advanced = c.getInt(4) == 1;
                 thisEffort.dropdownOnly = c.getInt(5) == 1;
 
                 // A null projection returns all columns, so the reads below depend on the table's
                 // column order. Index 0 is taken as the row id, index 1 is skipped, and indexes 2
                 // to 16 map in order to the unit fields.
                 Cursor unitC = db.query(
                     "ActionEffortUnit",
                     null,
                     "ActionEffortId = ?",
                     new String[] {
                         String.valueOf(thisEffort._id)
                     },
                     null, null, null
                 );
                 DbUnit[] units = null;
                 if (unitC.getCount() == 0) {
                     // Effort rows without units keep a null units field, not an empty array.
                     units = null;
                 } else {
                     units = new DbUnit[unitC.getCount()];
                     unitC.moveToFirst();
                     while (!unitC.isAfterLast()) {
                         DbUnit thisUnit = new DbUnit();
                         thisUnit._id = unitC.getInt(0);
                         thisUnit.unitId = unitC.getInt(2);
                         thisUnit.name = unitC.getString(3);
                         thisUnit.abbr = unitC.getString(4);
                         thisUnit.conv = unitC.getString(5);
                         thisUnit.inputMin = unitC.getDouble(6);
                         thisUnit.inputMax = unitC.getDouble(7);
                         thisUnit.resolution = unitC.getDouble(8);
                         thisUnit.isDefault = unitC.getInt(9) == 1;
                         thisUnit.isDefaultImperial = unitC.getInt(10) == 1;
                         thisUnit.isDefaultMetric = unitC.getInt(11) == 1;
                         thisUnit.isFeet = unitC.getInt(12) == 1;
                         thisUnit.isHours = unitC.getInt(13) == 1;
                         thisUnit.isInches = unitC.getInt(14) == 1;
                         thisUnit.isMinutes = unitC.getInt(15) == 1;
                         thisUnit.isSeconds = unitC.getInt(16) == 1;
                         units[unitC.getPosition()] = thisUnit;
                         unitC.moveToNext();
                     }
                 }
                 unitC.close();
                 thisEffort.units = units;
                 efforts[c.getPosition()] = thisEffort;
                 c.moveToNext();
             }
         }
         c.close();
 
         return efforts;
     }
 
     /**
      * Returns false and logs when the insert fails, for example when dbInsert reports -1.
      */
     public boolean insertAction(int id, String name, String description, String setName) {
         ContentValues values = new ContentValues();
         values.put("ActionId", id);
         values.put("Name", name);
         values.put("Description", description);
         values.put("SetName", setName);
         boolean result = true;
         if(dbInsert(db, "Action", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to save action to db: " + name);
         	result = false;
         }
         return result;
     }

     /**
      * Flags are written only when true, so a false flag leaves the column at whatever default the
      * table gives it.
      */
     public boolean insertEffort(int actionId, int effortId, String name, boolean required, boolean advanced, boolean dropdownOnly) {
         boolean result = true;
     	ContentValues values = new ContentValues();
         values.put("ActionId", actionId);
         values.put("Effort", effortId);
         values.put("Name", name);
         if(required)
             values.put("Required", 1);
         if(advanced)
             values.put("Advanced", 1);
         if(dropdownOnly)
             values.put("DropdownOnly", 1);
         if(dbInsert(db, "ActionEffort", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to save effort to db: action #" + actionId + ", effort" + effortId);
         	result = false;
         }
         return result;
     }

     /**
      * Booleans are stored as 1 or 0. A type of feet, hours, inches, minutes or seconds sets the
      * matching flag. A null or empty type sets none. Any other type is logged and returns false
      * without inserting anything.
      */
     public boolean insertEffortUnit(int effortId, int unitId, String name, String abbr, String conv, double inputMin, double inputMax, double resolution, boolean isDefault, boolean isDefaultImperial, boolean isDefaultMetric, String type) {
     	ContentValues values = new ContentValues();
         values.put("ActionEffortId", effortId);
         values.put("UnitId", unitId);
         values.put("Name", name);
         values.put("Abbr", abbr);
         values.put("Conv", conv);
         values.put("InputMin", inputMin);
         values.put("InputMax", inputMax);
         values.put("Resolution", resolution);
         values.put("IsDefault", isDefault);
         values.put("IsDefaultImperial", isDefaultImperial);
         values.put("IsDefaultMetric", isDefaultMetric);
         if (type != null) {
             if (type.equals("feet")) {
                 values.put("IsFeet", 1);
             } else if (type.equals("hours")) {
                 values.put("IsHours", 1);
             } else if (type.equals("inches")) {
                 values.put("IsInches", 1);
             } else if (type.equals("minutes")) {
                 values.put("IsMinutes", 1);
             } else if (type.equals("seconds")) {
                 values.put("IsSeconds", 1);
             } else if (!type.equals("")){
                 Logger.log(Log.WARN, "DatabaseManager", "Got unknown effort unit type: " + type);
                 return false;
             }
         }
         boolean result = true;
         if(dbInsert(db, "ActionEffortUnit", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to save unit to db, effort id: " + effortId);
         	result = false;
         }
         return result;
     }
 
     /**
      * Effort ids by slot: the input type of the exercise that fills each slot. A weightassist
      * input fills two slots, its assisted/weighted choice (2) and its weight (3).
      */
     private static final String[] EFFORT_INPUT_TYPES = { "weight", "reps", "weightassist", "weightassist", "distance", "time" };

     /**
      * Refills Action, ActionEffort and ActionEffortUnit from the exercise tables: one action per
      * exercise (ActionId = ExerciseId), its instructions as the description, and an effort per
      * input in slot order. A unit's id is its place, from 1, among the input's units; the
      * assisted/weighted choice is a dropdown whose units are the input's options, 39 + OptionId.
      */
     public boolean insertActionsFromExercises() {
         // Starts true and is ANDed with every insert result, so one failed insert makes the whole
         // call return false, while the remaining rows are still written and committed.
         boolean result = true;
         // The deletes and all inserts share one transaction; the table is rebuilt in a single
         // commit at endTransaction.
         beginTransacation();
         // Units are cleared before efforts and efforts before actions, the reverse of the order
         // they reference each other.
         db.delete("ActionEffortUnit", null, null);
         db.delete("ActionEffort", null, null);
         db.delete("Action", null, null);
         Cursor c = db.query("ExerciseExercises", new String[] { "ExerciseId", "ExerciseName" }, null, null, null, null, null);
         // moveToNext on a fresh cursor moves to the first row, so this loop visits every
         // exercise, including the first.
         while (c.moveToNext()) {
             int actionId = c.getInt(0);
             String description = "";
             Cursor steps = db.query("ExerciseInstructions", new String[] { "Instruction" }, "ExerciseId = ?",
                     new String[] { String.valueOf(actionId) }, null, null, "StepId ASC");
             while (steps.moveToNext()) {
                 // Steps are joined with newlines in StepId order; for steps "Stand" and "Lift"
                 // the description is "Stand\nLift". An exercise with no steps gets "".
                 description += (description.length() > 0 ? "\n" : "") + steps.getString(0);
             }
             steps.close();
             // Exercises have no set name, so SetName is stored as null.
             result &= insertAction(actionId, c.getString(1), description, null);

             // The slot index doubles as the stored Effort value, so slot 4 (distance) becomes
             // effort 4. A slot whose type the exercise lacks produces no effort row.
             for (int effort = 0; effort < EFFORT_INPUT_TYPES.length; effort++) {
                 Cursor input = db.query("ExerciseInputs",
                         new String[] { "inputId", "DisplayName", "HiddenByDefault", "InputMin", "InputMax", "ImperialUnit", "MetricUnit" },
                         "ExerciseId = ? AND Type = ?", new String[] { String.valueOf(actionId), EFFORT_INPUT_TYPES[effort] }, null, null, null);
                 // Only the first input of a type is used when an exercise has several.
                 if (input.moveToFirst()) {
                     String[] inputArgs = new String[] { String.valueOf(actionId), input.getString(0) };
                     // A hidden input becomes an advanced effort that is not required; a visible
                     // one becomes required and not advanced.
                     boolean hidden = input.getInt(2) == 1;
                     if (effort == 2) {
                         // Slot 2 takes the fixed name "Type" and is flagged dropdown-only, since
                         // its units are the choices.
                         result &= insertEffort(actionId, effort, "Type", !hidden, hidden, true);
                         // Read back after the insert because insertEffort does not return the row
                         // id. If that insert failed, the lookup gives -1 and the units below are
                         // stored under effort id -1.
                         int effortId = getActionEffortId(actionId, effort);
                         Cursor options = db.query("ExerciseOptions", new String[] { "OptionId", "option" },
                                 "ExerciseId = ? AND inputId = ?", inputArgs, null, null, "OptionId ASC");
                         while (options.moveToNext()) {
                             // Options map to units with conversion "1", range 0 to 0 and
                             // resolution 1. Only the first option in OptionId order is marked
                             // default for all three defaults; for example OptionId 2 gets unit id
                             // 41.
                             result &= insertEffortUnit(effortId, 39 + options.getInt(0), options.getString(1), options.getString(1), "1",
                                     0, 0, 1, options.isFirst(), options.isFirst(), options.isFirst(), null);
                         }
                         options.close();
                     } else {
                         result &= insertEffort(actionId, effort, input.getString(1), !hidden, hidden, false);
                         int effortId = getActionEffortId(actionId, effort);
                         // Resolution by slot: reps (1) and time (5) step by 1, distance (4) by
                         // 0.1, and weight (0) and the weight part of weightassist (3) by 0.5.
                         double resolution = effort == 1 || effort == 5 ? 1 : effort == 4 ? 0.1 : 0.5;
                         Cursor units = db.query("ExerciseUnits", new String[] { "ConversionFactor", "UnitName" },
                                 "ExerciseId = ? AND inputId = ?", inputArgs, null, null, "_id ASC");
                         while (units.moveToNext()) {
                             double factor = units.getDouble(0);
                             String name = units.getString(1);
                             // Only sec, min and hr get a time type; other names pass null, which
                             // sets no unit-type flag.
                             String type = name.equals("sec") ? "seconds" : name.equals("min") ? "minutes" : name.equals("hr") ? "hours" : null;
                             // Unit ids are the unit's place from 1 in _id order, so the third
                             // unit gets id 3. The input's range is scaled by the conversion
                             // factor; for example InputMin 5 with factor 2 stores 10. IsDefault
                             // and IsDefaultImperial both come from a match with ImperialUnit, and
                             // IsDefaultMetric from a match with MetricUnit.
                             result &= insertEffortUnit(effortId, units.getPosition() + 1, name, name, String.valueOf(factor),
                                     input.getDouble(3) * factor, input.getDouble(4) * factor, resolution,
                                     name.equals(input.getString(5)), name.equals(input.getString(5)), name.equals(input.getString(6)), type);
                         }
                         units.close();
                     }
                 }
                 input.close();
             }
         }
         c.close();
         // Commits even when some inserts failed; the return value is the only sign of failure.
         endTransaction();
         return result;
     }

     /**
      * Booleans are stored as 1 or 0, and difficulty as the enum position read back in
      * getAllQuests.
      */
     public boolean insertQuest(long id, String name, String description, String shorttext, String longtext, int points, boolean male, boolean female, boolean obsolete, int difficulty, long creatorUserId) {
         ContentValues values = new ContentValues();
         values.put("QuestId", id);
         values.put("Name", name);
         values.put("Description", description);
         values.put("ShortText", shorttext);
         values.put("LongText", longtext);
         values.put("Points", points);
         values.put("Male", male);
         values.put("Female", female);
         values.put("Obsolete", obsolete);
         values.put("Difficulty", difficulty);
         values.put("CreatorUserId", creatorUserId);
         boolean result = true;
         if(dbInsert(db, "Quest", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to save quest to db: " + name);
         	result = false;
         }
         return result;
     }
 
     /**
      * Inserts a creator only when no row has this UserId; an existing creator is left unchanged,
      * even if name, pic or summary differ.
      */
     public void insertQuestCreator(String name, String pic, String summary, long userId) {
         Cursor c = db.query(
             "QuestCreator",
             new String[] {
                 "_id"
             },
             "UserId = ?",
             new String[] {
                 String.valueOf(userId)
             },
             null, null, null
         );
         boolean alreadyExists = false;
         if (c.getCount() > 0) {
             alreadyExists = true;
         }
         c.close();
 
         if (!alreadyExists) {
             ContentValues values = new ContentValues();
             values.put("Name", name);
             values.put("Pic", pic);
             values.put("Summary", summary);
             values.put("UserId", userId);
             if(dbInsert(db, "QuestCreator", null, values) == -1) {
             	Logger.log(Log.WARN, "DatabaseManager", "Unable to save quest creator to db: " + name);
             }
         }
     }
 
     /**
      * Returns the new row id, or -1 on failure. That id is what insertQuestChecklistItemAction
      * expects as questChecklistItemId.
      */
     public long insertQuestChecklistItem(long questId, String summary, String subtext) {
         ContentValues values = new ContentValues();
         values.put("QuestId", questId);
         values.put("Summary", summary);
         values.put("Subtext", subtext);
         long res = dbInsert(db, "QuestChecklistItem", null, values);
         if (res == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to save QuestChecklistItem to db: " + summary);
         }
         return res;
     }
 
     /**
      * The Contribute flag stores 1 for contributing actions and 0 otherwise, matching the lookup
      * in getQuestChecklistItemActionsByChecklistId.
      */
     public boolean insertQuestChecklistItemAction(long questChecklistItemId, int actionId, boolean isContributingAction) {
         ContentValues values = new ContentValues();
         values.put("QuestChecklistItemId", questChecklistItemId);
         values.put("ActionId", actionId);
         values.put("Contribute", isContributingAction);
         boolean result = true;
         if (dbInsert(db, "QuestChecklistItemAction", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to save QuestChecklistItem to db: " + questChecklistItemId + "-" + actionId);
         	result = false;
         }
         return result;
     }
 
     /**
      * The date is today's in the device's default time zone, formatted yyyy-MM-dd, the same key
      * getWorkoutIdForToday searches for. No check is made for an existing workout on that date.
      */
     public boolean createWorkoutForToday() {
         boolean result = false;
         java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
         Calendar cal = Calendar.getInstance();
         ContentValues values = new ContentValues();
         values.put("Submitted", 0);
         values.put("Points", 0);
         values.put("WorkoutDate", dateFormat.format(cal.getTime()));
         if(dbInsert(db, "Workout", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to create a workout for today");
         } else
             result = true;
         return result;
     }
 
     /**
      * Same as createWorkoutForToday but for the given date; only the day part is stored.
      */
     public boolean createWorkoutForDate(Date dateTime) {
         boolean result = false;
         java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
         ContentValues values = new ContentValues();
         values.put("Submitted", 0);
         values.put("Points", 0);
         values.put("WorkoutDate", dateFormat.format(dateTime));
         if(dbInsert(db, "Workout", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to create a workout for today");
         } else
             result = true;
         return result;
     }
 
     /**
      * Returns the _id of the first workout dated today in the default time zone, or -1 when there
      * is none. With several rows for one date, whichever SQLite returns first wins.
      */
     public int getWorkoutIdForToday() {
         java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
         Calendar cal = Calendar.getInstance();
         Cursor c = db.query(
             "Workout",
             new String[] {
                 "_id"
             },
             "WorkoutDate = ?",
             new String[] {
                 dateFormat.format(cal.getTime())
             },
             null, null, null
         );
         int workoutId;
         if(c.getCount() == 0) {
             c.close();
             workoutId = -1;
         } else {
             c.moveToFirst();
             workoutId = c.getInt(0);
             c.close();
         }
         return workoutId;
     }
 
     /**
      * Matches on the yyyy-MM-dd form of dateTime, so any time of day on the same date finds the
      * same workout; -1 when none exists.
      */
     public int getWorkoutIdForDate(Date dateTime) {
         java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
         Cursor c = db.query(
             "Workout",
             new String[] {
                 "_id"
             },
             "WorkoutDate = ?",
             new String[] {
                 dateFormat.format(dateTime)
             },
             null, null, null
         );
         int workoutId;
         if(c.getCount() == 0) {
             c.close();
             workoutId = -1;
         } else {
             c.moveToFirst();
             workoutId = c.getInt(0);
             c.close();
         }
         return workoutId;
     }
 
     /**
      * Actions come back in WorkoutAction _id order, which is the order addActionToWorkout
      * inserted them. An entry is null when its ActionId has no Action row. Returns null for a
      * workout with no actions.
      */
     public DbAction[] getActionsForWorkout(long workoutId) {
 
         Cursor c = db.query(
             "WorkoutAction",
             new String[] {
                 "ActionId"
             },
             "WorkoutId = ?",
             new String[] {
                 String.valueOf(workoutId)
             },
             null, null, "_id ASC"
         );
         DbAction[] actions = null;
         if (c.getCount() != 0) {
             actions = new DbAction[c.getCount()];
             c.moveToFirst();
             while(!c.isAfterLast()) {
                 DbAction thisAction = getActionById(c.getInt(0));
                 actions[c.getPosition()] = thisAction;
                 c.moveToNext();
             }
             c.close();
             return actions;
         } else {
             c.close();
             return null;
         }
     }
 
     /**
      * Counts WorkoutAction rows, so an action added twice counts twice.
      */
     public int getNumActionsForWorkout(int workoutId) {
         Cursor c = db.query(
             "WorkoutAction",
             new String[] {
                 "ActionId"
             },
             "WorkoutId = ?",
             new String[] {
                 String.valueOf(workoutId)
             },
             null, null, null
         );
         int count = c.getCount();
         c.close();
         return count;
     }
 
     /**
      * Returns the position, in _id order, of the first row with this action, or -1 when absent.
      * With actions 12, 30, 12, asking for 30 returns 1 and asking for 12 returns 0.
      */
     public int getIndexForActionInWorkout(int workoutId, int actionId) {
         Cursor c = db.query(
             "WorkoutAction",
             new String[] {
                 "ActionId"
             },
             "WorkoutId = ?",
             new String[] {
                 String.valueOf(workoutId)
             },
             null, null, "_id ASC"
         );
         if (c.getCount() != 0) {
             c.moveToFirst();
             int currentCursorIndex = 0;
             boolean found = false;
             while(!c.isAfterLast()) {
                 int thisActionId = c.getInt(0);
                 if(thisActionId == actionId) {
                     found = true;
                     break;
                 }
                 c.moveToNext();
                 currentCursorIndex++;
             }
             c.close();
             if(!found)
                 currentCursorIndex = -1;
             return currentCursorIndex;
         } else {
             c.close();
             return -1;
         }
     }
 
     /**
      * Uses the same _id order as getIndexForActionInWorkout, so the two are inverses. An index
      * past the end returns null early; a negative index never matches in the loop and also gives
      * null.
      */
     public DbAction getActionForWorkoutByIndex(int workoutId, int workoutIndex) {
         Cursor c = db.query(
             "WorkoutAction",
             new String[] {
                 "ActionId"
             },
             "WorkoutId = ?",
             new String[] {
                 String.valueOf(workoutId)
             },
             null, null, "_id ASC"
         );
         DbAction action;
         if (c.getCount() == 0 || workoutIndex > c.getCount() - 1) {
             c.close();
             return null;
         } else {
             action = null;
             c.moveToFirst();
             int currentCursorIndex = 0;
             while(!c.isAfterLast()) {
                 if(currentCursorIndex == workoutIndex) {
                     // The loop does not stop at the match and walks the remaining rows.
                     action = getActionById(c.getInt(0));
                 }
                 c.moveToNext();
                 currentCursorIndex++;
             }
             c.close();
             return action;
         }
     }
 
     /**
      * The new row's _id fixes the action's position within the workout for the index-based
      * methods above.
      */
     public boolean addActionToWorkout(long workoutId, int actionId) {
         ContentValues values = new ContentValues();
         values.put("WorkoutId", workoutId);
         values.put("ActionId", actionId);
         boolean result = true;
         if(dbInsert(db, "WorkoutAction", null, values) == -1) {
         	Logger.log(Log.WARN, "DatabaseManager", "Unable to add action"+ actionId + " to workout " + workoutId);
         	result = false;
         }
         return result;
     }
 
     /**
      * Queries through the ContentResolver and WorkoutProvider rather than the database handle.
      * Returns the first matching row's _id, or -1 when the action is not in the workout.
      */
     public int getWorkoutActionId(long workoutId, int actionId) {
         Cursor c = query(
             WorkoutProvider.WorkoutAction.CONTENT_URI,
             new String[] {
                 "_id"
             },
             "WorkoutId = ? AND ActionId = ?",
             new String[] {
                 Long.toString(workoutId),
                 Integer.toString(actionId)
             },
             null
         );
         int workoutActionId;
         if (c.getCount() == 0) {
             workoutActionId = -1;
             c.close();
         } else {
             c.moveToFirst();
             workoutActionId = c.getInt(0);
             c.close();
         }
         return workoutActionId;
     }
 
     /**
      * Returns "" both when the row is missing and when its Notes are null, so callers never get
      * null.
      */
     public String getWorkoutActionNotes(int workoutActionId) {
         Cursor c = db.query(
             "WorkoutAction",
             new String[] {
                 "Notes"
             },
             "_id = ?",
             new String[] {
                 String.valueOf(workoutActionId)
             },
             null, null, null
         );
         String res;
         if (c.getCount() == 0) {
             res = "";
             c.close();
         } else {
             c.moveToFirst();
             res = c.getString(0);
             c.close();
             if(res == null) {
                 res = "";
             }
         }
 
         return res;
     }
 
     /**
      * Overwrites any existing notes; updating an id with no row changes nothing.
      */
     public void addNotesToWorkoutAction(int workoutActionId, String notes) {
         ContentValues values = new ContentValues();
         values.put("Notes", notes);
         db.update(
             "WorkoutAction",
             values,
             "_id = ?",
             new String[] {
                 String.valueOf(workoutActionId)
             }
         );
     }
 
     /**
      * Returns 0 when the row is missing. Otherwise LastUpdated is parsed as yyyy-mm-dd hh:mm:ss
      * in the default time zone; for example "1970-01-01 00:00:00" gives 0 in UTC.
      */
     public long getWorkoutActionLastUpdatedTime(int workoutActionId) {
         Cursor c = db.query(
             "WorkoutAction",
             new String[] {
                 "LastUpdated"
             },
             "_id = ?",
             new String[] {
                 String.valueOf(workoutActionId)
             },
             null, null, null
         );
         long time;
         if (c.getCount() == 0) {
             time = 0;
             c.close();
         } else {
             c.moveToFirst();
             String lastUpdated = c.getString(0);
             c.close();
             time = Timestamp.valueOf(lastUpdated).getTime();
         }
         return time;
     }
 
     /**
      * Inserts one value for a set, effort slot and unit. With fromWeb, the action's LastUpdated
      * is also reset to the epoch string, whether or not the insert succeeded.
      */
     public boolean addActionEffortToWorkout(int workoutActionId, int setNumber, int effort, int effortUnit, double value, boolean fromWeb) {
      	ContentValues values = new ContentValues();
      	values.put("WorkoutActionId", workoutActionId);
      	values.put("SetNumber", setNumber);
      	values.put("Effort", effort);
      	values.put("EffortUnit", effortUnit);
      	values.put("Value", value);
      	long res = dbInsert(db, "WorkoutActionEffort", null, values);
      	if (fromWeb) {
      		ContentValues values1 = new ContentValues();
      		values1.put("LastUpdated", "1970-01-01 00:00:00");
      		db.update(
      				"WorkoutAction",
      				values1,
      				"_id = ?",
      				new String[] {
      						String.valueOf(workoutActionId)
      				}
      		);
      	}
      	boolean result = true;
      	if(res == -1) {
      		Logger.log(Log.WARN, "DatabaseManager", "Unable to add action effort to workout: WorkoutAction Id " + workoutActionId + " effort" + effort + " effortUnitId " + effortUnit + " value " + value);
      		result = false;
      	}
      	return result;
    }
 
     /**
      * Efforts are removed before their WorkoutAction row. When the action is not in the workout
      * the id is -1, and both deletes target id -1.
      */
     public void purgeActionFromWorkout(long workoutId, int actionId) {
         int workoutActionId = getWorkoutActionId(workoutId, actionId);
         purgeActionEffortForWorkout(workoutActionId);
         db.execSQL("DELETE FROM WorkoutAction WHERE _id = " + workoutActionId);
     }
 
     public void purgeActionEffortForWorkout(int workoutActionId) {
         // workoutActionId is an int, so concatenating it into the SQL needs no quoting.
         db.execSQL("DELETE FROM WorkoutActionEffort WHERE WorkoutActionId = " + workoutActionId);
     }
 
     /**
      * Reads through the workout provider. Returns null when there are no rows, otherwise one
      * entry per row at its cursor position. setId holds the raw SetNumber column.
      */
     public DbWorkoutEffort[] getWorkoutEffortsForAction(int workoutActionId) {
         Cursor c = query(
             WorkoutProvider.WorkoutActionEffort.CONTENT_URI,
             new String[] {
                 "SetNumber",
                 "Effort",
                 "Value",
                 "EffortUnit",
                 "_id"
             },
             "WorkoutActionId = ?",
             new String[] {
                     String.valueOf(workoutActionId)
             },
             null
         );
         DbWorkoutEffort[] workoutEfforts;
         if (c.getCount() != 0) {
             workoutEfforts = new DbWorkoutEffort[c.getCount()];
             Set<Long> setIds = new HashSet<Long>();
             while (c.moveToNext()) {
                 DbWorkoutEffort thisEffort = new DbWorkoutEffort();
                 long setId = c.getLong(0);
                 setIds.add(setId);
                 thisEffort.setId = setId;
                 // setNumber is the count of distinct SetNumber values seen so far, minus one. Rows
                 // with SetNumber 7, 7, 9 get 0, 0, 1. It follows sets only when rows of one set are
                 // adjacent, since 7, 9, 7 gives 0, 1, 1, and no sort order is requested.
                 thisEffort.setNumber = setIds.size() - 1;
                 thisEffort.effort = c.getInt(1);
                 thisEffort.value = c.getDouble(2);
                 thisEffort.unitId = c.getInt(3);
                 // The row id is looked up by name; column index 4 holds the same value.
                 thisEffort.id = c.getLong(c.getColumnIndex("_id"));
                 workoutEfforts[c.getPosition()] = thisEffort;
             }
             c.close();
         } else {
             workoutEfforts = null;
             c.close();
         }
         return workoutEfforts;
     }
 
     /**
      * String.getBytes uses the default charset, which on Android is UTF-8, matching the UTF-8
      * decoding in gzipStreamToString. Closing the gzip stream writes its trailer, so the byte
      * array must be taken after close. Returns null on IOException.
      */
     public static byte[] stringToGzip(String inputStr) {
         byte[] bytes;
         try {
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             GZIPOutputStream gzos = new GZIPOutputStream(baos);
             gzos.write(inputStr.getBytes());
             gzos.close();
             bytes = baos.toByteArray();
         } catch (IOException e) {
             Logger.log(Log.ERROR, Constants.TAG, "IOException in stringToGzip");
             e.printStackTrace();
             bytes = null;
         }
 
         return bytes;
     }
 
     /**
      * Decompresses and decodes as UTF-8 with Commons IO. Bytes that are not valid gzip raise
      * IOException, which returns "", the same value getCachedAPIResponse gives for a missing
      * entry.
      */
     public static String gzipStreamToString(byte[] inputBytes) {
         String text;
         try {
             ByteArrayInputStream bais = new ByteArrayInputStream(inputBytes);
             GZIPInputStream gzis = new GZIPInputStream(bais);
             StringWriter writer = new StringWriter();
             IOUtils.copy(gzis, writer, "UTF-8");
             text = writer.toString();
         } catch (IOException e) {
             Logger.log(Log.ERROR, Constants.TAG, "IOException in gzipStreamToString");
             e.printStackTrace();
             text = "";
         }
         return text;
     }

    /**
     * Sends a query through the application's ContentResolver; used for the provider-backed
     * lookups of workout actions and their efforts.
     */
    protected Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentResolver cr = FitApp.getInstance().getContentResolver();
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Synchronized on the instance, so inserts through one manager run one at a time. A retried
     * insert sleeps 10 ms and calls itself again, repeating until db.insert returns or an
     * exception that is not retried is thrown. Before Honeycomb every SQLiteException is retried.
     */
    private synchronized long dbInsert(SQLiteDatabase db, String table,
            String nullColumnHack, ContentValues values) {
        // db.insert itself reports failure as -1, so -1 comes back both from it and from the
        // non-retried exception branch below.
        long insert = 0;
        try {
            insert = db.insert(table, nullColumnHack, values);
        } catch (SQLiteException e) {
            // On Honeycomb and later only a locked database is retried
            if (BuildHelper.HAS_HONEY_COMB && !(e instanceof SQLiteDatabaseLockedException)) {
                e.printStackTrace();
                insert = -1;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                insert = dbInsert(db, table, nullColumnHack, values);
            }
        }
        return insert;
    }
}
