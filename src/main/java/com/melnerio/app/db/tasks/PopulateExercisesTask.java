package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.BaseFitActivity;
import com.melnerio.app.api.response.ExerciseDatabaseVersionResponse;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.providers.AwardProvider;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.model.Exercise;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.squareup.otto.Produce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.RetrofitError;

/**
 * Downloads the exercise list when the server version is newer than the stored one and replaces
 * the exercise tables. It then stores the new version and empties workout and achievement data.
 * Progress and errors are posted as events, not returned.
 */
public class PopulateExercisesTask extends DatabaseTask<Exercise, Void, Boolean> {
  
  /**
   * Number of progress steps in a successful run. populateDatabase goes from 0 to 11 one step at a
   * time, and onPostExecute posts 12. Adding a step without raising this makes isFinished true
   * before the work ends.
   */
  private static final int PROGRESS_MAX = 12;
  
  public static class PopulateTaskProgressEvent {
    
    public final int progress;
    public final int progressSteps;
    
    private PopulateTaskProgressEvent(int progress, int max) {
      this.progress = progress;
      this.progressSteps = max;
    }
    
    /**
     * An error posts progress -1, so a failed run never reads as finished.
     */
    public boolean isFinished() {
      return progress >= progressSteps;
    }
  }
  
  public static class PopulateTaskErrorEvent {
    
    public static enum ErrorType {
      DATABASE_ERROR,
      NETWORK_PROBLEM,
      NO_DATA,
      CORRUPTED_DATA,
      ALREADY_IN_PROGRESS
    }
    
    public final ErrorType errorType;
    public final Throwable error;
    
    private PopulateTaskErrorEvent(ErrorType errorType, Throwable error) {
      
      this.errorType = errorType;
      this.error = error;
    }
  }
  
  /**
   * Interface definition for a callback to be invoked when the exercise database 
   * has been updated or, if there was an error, when this task has 
   * completed execution.
   */
  public interface OnPopulateExercisesListener {
    
    /**
     * Invoked when the exercises database updated or the task execution failed.
     * @param success true if update is successful.
     */
    public void onTaskFinished(boolean success);
  }

  /**
   * Static, so every instance shares it: only one population runs in the process at a time.
   */
  private static Lock mLock = new ReentrantLock();

  /**
   * Set from the first popular exercise that has media. It is saved as the popular image URL only
   * after a complete run.
   */
  String mImageUrl = null;
  /**
   * -1 means the server version has not been fetched yet. Once set, later checks on this instance
   * reuse it without another request.
   */
  int mNewVersion = -1;
  
  private int mProgress;
  private int mProgressSteps = PROGRESS_MAX;
  
  private Context mContext;
  private OnPopulateExercisesListener mListener;
  
  /**
   * Constructs new task for populating exercise database.
   * @param context
   */
  public PopulateExercisesTask(Context context) {
    super();
    
    mContext = context.getApplicationContext();
    setAsync(false);
  }
  
  /**
   * Constructs new task for populating exercise database.
   * @param context
   */
  public PopulateExercisesTask(Context context, OnPopulateExercisesListener listener) {
    super();
    
    mContext = context.getApplicationContext();
    mListener = listener;
    setAsync(false);
  }

  @Override
  public Boolean doInBackground(Exercise... exercisesToAdd) {
    
    // Starts true once the lock is held, so a run that finds no newer version still reports
    // success.
    boolean isSuccess = false;
    
    // tryLock does not wait. A second run started while one is active fails at once with
    // ALREADY_IN_PROGRESS.
    if (mLock.tryLock()) {
      isSuccess = true;

      try {
        
        // Boarded only while the lock is held. The finally below releases the lock and disembarks
        // even if populating throws.
        SpaceShip.board(this);
        
        notifyProgress(0);
        
        if (shouldUpdateExercises()) {
          isSuccess = populateDatabase();
        } else if (mNewVersion == -1) {
          isSuccess = false;
        }
      } finally {
        mLock.unlock();
        SpaceShip.disembark(this);
      }
      
    } else {
      notifyError(PopulateTaskErrorEvent.ErrorType.ALREADY_IN_PROGRESS, null);
    }
    
    return isSuccess;
  }
  
  @Override
  protected void onPostExecute(Boolean isSuccess) {
    super.onPostExecute(isSuccess);
    
    // Step 12 is posted only on success, so isFinished becomes true only then.
    if (isSuccess) {
      notifyProgress(PROGRESS_MAX);
    }
    
    if (mListener != null) {
      mListener.onTaskFinished(isSuccess);
    }
  }
  
  @Produce
  public PopulateTaskProgressEvent produceProgressEvent() {
    return new PopulateTaskProgressEvent(mProgress, mProgressSteps);
  }
  
  private void notifyProgress(int progress) {
    mProgress = progress;
    SpaceShip.hail(produceProgressEvent());
  }
  
  private void notifyError(PopulateTaskErrorEvent.ErrorType errorType, Throwable error) {
    notifyProgress(-1);
    SpaceShip.hail(new PopulateTaskErrorEvent(errorType, error));
  }
  
  /**
   * Example: stored 3 and server 4 gives true, while stored 4 and server 4 gives false. An empty
   * version table gives true whatever version the server reports, so an interrupted earlier run
   * starts over; a failed version request gives false.
   */
  public boolean shouldUpdateExercises() {
    
    boolean result = false;
    int version = -1;
    
    // Only the first row's Version is read. A null cursor or an empty table leaves -1.
    Cursor c = query(ExerciseProvider.ExerciseVersion.CONTENT_URI, new String[] { 
        "Version", 
        }, null, null, null);
    
    if (c != null && c.moveToFirst()) {
      version = c.getInt(0);
    }
    
    if (c != null) {
      c.close();
    }
    
    if (mNewVersion == -1) {
      ExerciseDatabaseVersionResponse apiResponse = new ExerciseDatabaseVersionResponse();
      try {
        apiResponse = FitApp.getApi().getExerciseDatabaseVersion();
      } catch (RetrofitError error) {
        if (error.isNetworkError()) {
          notifyError(PopulateTaskErrorEvent.ErrorType.NETWORK_PROBLEM, error);
        } else {
          notifyError(PopulateTaskErrorEvent.ErrorType.CORRUPTED_DATA, error);
        }
        return false;
      }
      mNewVersion = apiResponse.getVersionIdentifier();
    }
    
    result = version == -1 || mNewVersion > version;
    
    return result;
  }
  
  /**
   * Reads the fitted scores raw resource file that contains the exercise 
   * scores.
   * @param initialCapacity Initial mapping capacity. Pass in the known target
   * number of mappings to avoid over-allocation.
   * @return A lookup mapping where the integer key represents the exercise ID 
   * and the value of each key is a double denoting the exercise's fitted score.
   */
  private SparseArrayCompat<Double> getFittedScores(int initialCapacity) {
    
    SparseArrayCompat<Double> fittedScores = new SparseArrayCompat<Double>(initialCapacity);
    
    try {
      
      JsonFactory jsonFactory = new JsonFactory();
      JsonParser parser = jsonFactory.createJsonParser(mContext.getResources().openRawResource(R.raw.fitted_scores));
      
      // opening object
      if (parser.nextToken() == JsonToken.START_OBJECT) {
        
        // parse elements until the object ends
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          
          try {
            // A non-numeric key is logged and skipped instead of ending the parse.
            int id = Integer.parseInt(parser.getCurrentName());
            parser.nextToken();
            double score = parser.getDoubleValue();
            // append is cheapest when the ids in the file ascend. Ids out of order are still
            // placed correctly.
            fittedScores.append(id, score);
            
          } catch (NumberFormatException ex) {
            Logger.log(Log.WARN, "PopulateExercisesTask", "getFittedScores(): ", ex);
          }
        }
      }
      
      parser.close();
      
    } catch (JsonParseException ex) {
      // On a parse or read error, the entries read so far are returned. Exercises missing from the
      // map get a score of 0.0.
      Logger.log(Log.WARN, "PopulateExercisesTask", "getFittedScores(): ", ex);
      
    } catch (IOException ex) {
      Logger.log(Log.WARN, "PopulateExercisesTask", "getFittedScores(): ", ex);
    }
    
    return fittedScores;
  }
  
  private boolean populateDatabase() {
    
    // hasExercises is set false before anything changes and true only at the very end. Any return
    // in between leaves it false.
    notifyProgress(mProgress+1);
    
    // exercise data not downloaded yet
    setExercisePref(false);
    
    Exercise[] exercises;

    try {
      exercises = getExercises();
    } catch (RetrofitError e) {
      if (e.isNetworkError()) {
        notifyError(PopulateTaskErrorEvent.ErrorType.NETWORK_PROBLEM, e);
      } else {
        notifyError(PopulateTaskErrorEvent.ErrorType.CORRUPTED_DATA, e);
      }
      return false;
    }
    
    notifyProgress(mProgress+1);
    
    if (exercises != null) {
      
      final SparseArrayCompat<Double> fittedScores = getFittedScores(exercises.length);
      
      // create empty content value lists for filling with exercise parameters
      final ArrayList<ContentValues> exerciseInsertValues     = new ArrayList<ContentValues>(exercises.length);
      final ArrayList<ContentValues> aliasInsertValues        = new ArrayList<ContentValues>(16 * 2);
      final ArrayList<ContentValues> instructionsInsertValues = new ArrayList<ContentValues>(exercises.length);
      final ArrayList<ContentValues> mediaInsertValues        = new ArrayList<ContentValues>(exercises.length);
      final ArrayList<ContentValues> inputInsertValues        = new ArrayList<ContentValues>(exercises.length);
      final ArrayList<ContentValues> unitInsertValues         = new ArrayList<ContentValues>(exercises.length);
      final ArrayList<ContentValues> optionInsertValues       = new ArrayList<ContentValues>(exercises.length);
      
      // map exercise DTO's to content values
      for (Exercise exercise : exercises) {
        
        // Exercises without a fitted score get 0.0. Aliases, instructions and inputs are iterated
        // without null checks, while media and options may be null.
        final int exerciseId = exercise.getId();
        
        // add regular exercise data
        exerciseInsertValues.add(getExerciseContentValues(exerciseId, exercise, fittedScores.get(exerciseId, 0.0d)));
        
        // add multiple item data
        aliasInsertValues.addAll(getAliasContentValues(exerciseId, exercise));
        instructionsInsertValues.addAll(getInstructionContentValues(exerciseId, exercise));
        
        // add optional media data
        final ContentValues mediaContentValues = getMediaContentValues(exerciseId, exercise);
        
        if (mediaContentValues != null) {
          mediaInsertValues.add(mediaContentValues);
        }
        
        // add inputs and their units
        for (Exercise.Input input : exercise.getInputs()) {
          
          inputInsertValues.add(getInputContentValues(exerciseId, input));
          unitInsertValues.addAll(getUnitContentValues(exerciseId, input));
          
          if (input.getOptions() != null) {
            optionInsertValues.addAll(getOptionContentValues(exerciseId, input));
          }
        }
      }
      
      // Database operations!
      notifyProgress(mProgress+1);
      
      // Old rows and the version row are deleted before any insert, and the new version row is
      // inserted last. If an insert fails in between, the version table stays empty and the next
      // check repopulates from scratch.
      ContentResolver resolver = FitApp.getInstance().getContentResolver();
      
      // Delete the old exercise data
      if (!applyBatch("com.melnerio.provider.ExerciseProvider", deleteExercisesOps())) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      resolver.delete(ExerciseProvider.ExerciseVersion.CONTENT_URI, null, null);
      
      // Add new exercise data
      
      if (!insertValues(resolver, ExerciseProvider.Exercises.CONTENT_URI, exerciseInsertValues)) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      notifyProgress(mProgress+1);
      
      if (!insertValues(resolver, ExerciseProvider.ExerciseAliases.CONTENT_URI, aliasInsertValues)) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      notifyProgress(mProgress+1);
      
      if (!insertValues(resolver, ExerciseProvider.ExerciseInstructions.CONTENT_URI, instructionsInsertValues)) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      notifyProgress(mProgress+1);
      
      if (!insertValues(resolver, ExerciseProvider.ExerciseMedia.CONTENT_URI, mediaInsertValues)) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      notifyProgress(mProgress+1);
      
      if (!insertValues(resolver, ExerciseProvider.ExerciseInputs.CONTENT_URI, inputInsertValues)) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      notifyProgress(mProgress+1);
      
      if (!insertValues(resolver, ExerciseProvider.ExerciseUnits.CONTENT_URI, unitInsertValues)) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      notifyProgress(mProgress+1);
      
      if (!insertValues(resolver, ExerciseProvider.ExerciseOptions.CONTENT_URI, optionInsertValues)) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      // The older tracking screens list these exercises from the legacy Action tables
      if (!DatabaseManager.getSharedInstance(mContext).insertActionsFromExercises()) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      // Update the version table with the retrieved version identifier
      
      notifyProgress(mProgress+1);
      
      ContentValues cv = new ContentValues(1);
      cv.put("Version", mNewVersion);
      // A null URI means the version row was not stored. The run fails even though the exercise
      // tables are already filled.
      Uri uri = resolver.insert(ExerciseProvider.ExerciseVersion.CONTENT_URI, cv);
      if (uri == null) {
        notifyError(PopulateTaskErrorEvent.ErrorType.DATABASE_ERROR, null);
        return false;
      }
      
      // no exercise database update needed any more
      FitApp.setExerciseDatabaseUpdateNeeded(false, false);
      
      // cache the image url
      FitApp.setPopularImageUrl(mImageUrl);
      
      // mark that all workout actions need synchronizing
      FitApp.setNeedsWorkoutSync(true);
      
      // This runs only after the new version row is stored. The delete results are not checked, so
      // a failure here still ends in success.
      deleteWorkouts();
      
      notifyProgress(mProgress+1);

      // exercise data was downloaded
      setExercisePref(true);
      
      SpaceShip.hail(new BaseFitActivity.HideOverlayEvent());
      return true;
      
    } else {
      notifyError(PopulateTaskErrorEvent.ErrorType.NO_DATA, null);
      return false;
    }
  }
  
  /**
   * Succeeds only if the provider reports exactly as many rows as were passed. An empty list
   * passes when the provider reports 0.
   */
  private boolean insertValues(final ContentResolver resolver, final Uri contentUri, final ArrayList<ContentValues> values) {
    final ContentValues[] valueArray = new ContentValues[values.size()];
    values.toArray(valueArray);
    return resolver.bulkInsert(contentUri, valueArray) == valueArray.length;
  }
  
  private void setExercisePref(boolean hasExercises) {
    // commit writes synchronously, so the flag is stored before the next step runs.
    FitApp.getAppPrefs().edit().putBoolean("hasExercises", hasExercises).commit();
  }
  
  private Exercise[] getExercises() throws RetrofitError {
    return FitApp.getApi().getExercisesOnThread().getExerciseList();
  }

  /**
   * Builds the list of exercise delete operations.
   *
   * @return Build list of delete operations.
   */
  private ArrayList<ContentProviderOperation> deleteExercisesOps() {
    final ArrayList<ContentProviderOperation> deletes = new ArrayList<ContentProviderOperation>();

    deletes.add(ContentProviderOperation.newDelete(ExerciseProvider.Exercises.CONTENT_URI).build());
    deletes.add(ContentProviderOperation.newDelete(ExerciseProvider.ExerciseInstructions.CONTENT_URI).build());
    deletes.add(ContentProviderOperation.newDelete(ExerciseProvider.ExerciseInputs.CONTENT_URI).build());
    deletes.add(ContentProviderOperation.newDelete(ExerciseProvider.ExerciseMedia.CONTENT_URI).build());
    deletes.add(ContentProviderOperation.newDelete(ExerciseProvider.ExerciseUnits.CONTENT_URI).build());
    deletes.add(ContentProviderOperation.newDelete(ExerciseProvider.ExerciseAliases.CONTENT_URI).build());
    deletes.add(ContentProviderOperation.newDelete(ExerciseProvider.ExerciseOptions.CONTENT_URI).build());
    return deletes;
  }
  
  /**
   * Creates new {@link ContentValues} object that has the current exercise as 
   * values on SQLite table columns.
   * @param eId The ID of this exercise.
   * @param e The exercise DTO.
   * @param score The exercise's fitted score if it has one in order to determine
   * search ranking, otherwise zero should be passed.
   * @return The newly created {@link ContentValues} object that can be passed 
   * to a {@link ContentProvider} to generate new database row for the current 
   * exercise.
   */
  private ContentValues getExerciseContentValues(final int eId, final Exercise e, final double score) {
    ContentValues cv = new ContentValues();
    cv.put("ExerciseId", eId);
    cv.put("ExerciseName", e.getName());
    cv.put("IsPopular", e.isPopular());
    cv.put("IsHidden", e.isHidden());
    cv.put("SearchScore", score);
    return cv;
  }
  
  /**
   * Creates new list of {@link ContentValues} objects that each has one of the
   * exercise's aliases as values on the SQLite table columns.
   * @param eId The ID of this exercise.
   * @param e The exercise DTO.
   * @return The newly created {@link ContentValues} list that can be passed to 
   * a {@link ContentProvider} to generate new database rows for each alias.
   */
  private ArrayList<ContentValues> getAliasContentValues(final int eId, final Exercise e) {
    
    final ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
    
    for (String alias : e.getAliases()) {
      ContentValues cv = new ContentValues();
      cv.put("alias", alias);
      cv.put("ExerciseId", eId);
      cvList.add(cv);
    }
    
    return cvList;
  }
  
  /**
   * Creates new list of {@link ContentValues} objects that each has one of the
   * exercise's instructions as values on the SQLite table columns.
   * @param eId The ID of this exercise.
   * @param e The exercise DTO.
   * @return The newly created {@link ContentValues} list that can be passed to 
   * a {@link ContentProvider} to generate new database rows for each 
   * instruction.
   */
  private ArrayList<ContentValues> getInstructionContentValues(final int eId, final Exercise e) {
    
    final ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
    
    // StepId starts at 0 and follows the order of the instruction list.
    int stepId = 0;
    for (Exercise.Instructions inst : e.getInstructions()) {
      ContentValues cv = new ContentValues();
      cv.put("Instruction", inst.getValue());
      cv.put("StepId", stepId);
      cv.put("ExerciseId", eId);
      cvList.add(cv);
      
      stepId++;
    }
    
    return cvList;
  }
  
  /**
   * Creates new {@link ContentValues} object that has the current exercise's
   * media related information (video embed and image URLs and their hashes) 
   * as values on the SQLite table columns.
   * @param eId The ID of this exercise.
   * @param e The exercise DTO.
   * @return The newly created {@link ContentValues} object that can be passed 
   * to a {@link ContentProvider} to generate new database row for the current 
   * exercise. Null is returned if the exercise has no media objects.
   */
  private ContentValues getMediaContentValues(final int eId, final Exercise e) {
    
    ContentValues cv = null;
    
    if (e.getMedia() != null) {
      cv = new ContentValues();
      
      // Only the first popular exercise with media sets the URL; later ones leave it unchanged.
      // When media is present, its image and video are read without null checks.
      if (e.isPopular() && mImageUrl == null) {
        mImageUrl = e.getMedia().getImage().getImageMediumUrl();
      }
      
      Exercise.Media.Image images = e.getMedia().getImage();
      Exercise.Media.Video video = e.getMedia().getVideo();
      
      cv.put("ExerciseId", eId);
      cv.put("YoutubeEmbed", video.getYoutubeEmbed());
      cv.put("ImageFullHash", images.getImageFullHash());
      cv.put("ImageFullUrl", images.getImageFullUrl());
      cv.put("ImageMediumHash", images.getImageMediumHash());
      cv.put("ImageMediumUrl", images.getImageMediumUrl());
      cv.put("ImageThumbHash", images.getImageThumbHash());
      cv.put("ImageThumbUrl", images.getImageThumbUrl());
    }
    
    return cv;
  }
  
  /**
   * Creates new {@link ContentValues} object that has the current input's
   * parameters as values on the SQLite table columns.
   * @param eId The ID of this exercise.
   * @param input The exercise's target input.
   * @return The newly created {@link ContentValues} object that can be passed 
   * to a {@link ContentProvider} to generate new database row for the current 
   * input.
   */
  private ContentValues getInputContentValues(final int eId, final Exercise.Input input) {
    
    ContentValues cv = new ContentValues();
      
      cv.put("ExerciseId", eId);
      cv.put("inputId", input.getId());
      cv.put("InputOrdinal", input.getInputOrdinal());
    
      // Without bounds, the InputMin and InputMax columns are left out of the row.
      if (input.getBounds() != null) {
      cv.put("InputMin", input.getBounds().getMinumum());
      cv.put("InputMax", input.getBounds().getMaximum());
      }
      
      cv.put("DisplayName", input.getDisplayName());
      cv.put("HiddenByDefault", input.isHiddenByDefault());
      cv.put("Type", input.getType());
      cv.put("ImperialUnit", input.getImperialUnit());
      cv.put("MetricUnit", input.getMetricUnit());
      
      return cv;
  }
  
  /**
   * Creates new list of {@link ContentValues} objects that each has one of the
   * input's available units as values on the SQLite table columns.
   * @param eId The ID of this exercise.
   * @param input The exercise's target input.
   * @return The newly created {@link ContentValues} list that can be passed to 
   * a {@link ContentProvider} to generate new database rows for each unit.
   */
  private ArrayList<ContentValues> getUnitContentValues(final int eId, final Exercise.Input input) {
    
    final ArrayList<ContentValues> ops = new ArrayList<ContentValues>();
    
    // When there are no allowed units, the result is an empty list, not null.
    if (input.getAllowedUnits() != null) {

      for (Exercise.Input.AllowedUnit unit : input.getAllowedUnits()) {
        ContentValues cv = new ContentValues();
        cv.put("ExerciseId", eId);
        cv.put("inputId", input.getId());
        cv.put("ConversionFactor", unit.getConversionFactor());
        cv.put("UnitName", unit.getName());
        ops.add(cv);
      }
    }
      
    return ops;
  }
  
  /**
   * The caller skips inputs whose options are null. OptionId counts from 0 for each input, in list
   * order.
   */
  private ArrayList<ContentValues> getOptionContentValues(final int eId, final Exercise.Input input) {
    final ArrayList<ContentValues> ops = new ArrayList<ContentValues>();
    
    int optionId = 0;
    for (Exercise.Input.Option option : input.getOptions()) {
      final ContentValues cv = new ContentValues();
      cv.put("ExerciseId", eId);
      cv.put("inputId", input.getId());
      cv.put("OptionId", optionId++);
      cv.put("option", option.getValue());
      ops.add(cv);
    }
    
    return ops;
  }
  
  /**
   * Empties all four workout tables and both achievement tables. Batch results are ignored.
   */
  private void deleteWorkouts() {
    final ArrayList<ContentProviderOperation> workoutDeleteOps = new ArrayList<ContentProviderOperation>();

    workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.Workout.CONTENT_URI).build());
    workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutAction.CONTENT_URI).build());
    workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutActionEffort.CONTENT_URI).build());
    workoutDeleteOps.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutGroup.CONTENT_URI).build());

    applyBatch("com.melnerio.provider.WorkoutProvider", workoutDeleteOps);
    
    // Achievement database
    final ArrayList<ContentProviderOperation> achievementDeleteOps = new ArrayList<ContentProviderOperation>();

    achievementDeleteOps.add(ContentProviderOperation.newDelete(AwardProvider.Achievement.CONTENT_URI).build());
    achievementDeleteOps.add(ContentProviderOperation.newDelete(AwardProvider.AchievementWorkout.CONTENT_URI).build());

    applyBatch("com.melnerio.provider.AwardProvider", achievementDeleteOps);
  }
}
