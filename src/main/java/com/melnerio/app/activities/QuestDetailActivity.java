/*
 * Shows one quest's detail. It loads the quest from the local database by the "questId" extra,
 * then overlays per-user state from the intent: active, favorite, completed, completion and each
 * checklist item's status. It fills the text and checklist views, and it draws a badge image only
 * after the first layout, because the text size depends on the image's measured width. The save
 * and activate buttons call the API and flip the local flags. Back and Up both return the quest id
 * with the current active and favorite flags as a RESULT_OK result.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.http.API;
import com.melnerio.app.model.oldapi.QuestDatabaseChecklistItemInfoDict;
import com.melnerio.app.model.oldapi.QuestDatabaseEntryInfoDict;
import com.melnerio.app.utils.CustomDrawableController;
import com.melnerio.app.utils.FontHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class QuestDetailActivity extends SherlockFragmentActivity {
	
	/**
	 * This holds the database row with the intent state laid over it. The button listeners change
	 * its active and favorite fields, and onBackPressed reports them to the caller.
	 */
	private QuestDatabaseEntryInfoDict quest;
	
	private ImageView questImage;
	private ImageButton saveButton;
	private ImageButton activateButton;
	private TextView activateCaption;
	private TextView questName;
	private TextView questDescription;
	private TextView questCompleted;
	private LinearLayout questChecklistLinearLayout;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quest_explorer_quest_fragment);
        
        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setTitle("Quest");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
        
        questImage = (ImageView) findViewById(R.id.quest_explorer_quest_image);
        saveButton = (ImageButton) findViewById(R.id.quest_explorer_quest_save_button);
        activateButton = (ImageButton) findViewById(R.id.quest_explorer_quest_activate_button);
        activateCaption = (TextView) findViewById(R.id.quest_explorer_quest_active_caption);
        
        questName = (TextView) findViewById(R.id.quest_explorer_quest_name);
        questDescription = (TextView) findViewById(R.id.quest_explorer_quest_description);
        questCompleted = (TextView) findViewById(R.id.quest_explorer_quest_completed);
        questChecklistLinearLayout = (LinearLayout) findViewById(R.id.quest_explorer_quest_checklist_container);
        
        // Drawing waits for layout because drawQuestImage sizes its text from
        // questImage.getMeasuredWidth(), which is 0 before the view is measured.
        questImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	
        	@SuppressWarnings("deprecation")
			@Override
        	public void onGlobalLayout() {
        		// The listener removes itself first, so the badge is drawn once and not on every
        		// later layout pass.
        		questImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        		drawQuestImage();
        	}
        });
        
        int questId = getIntent().getIntExtra("questId", -1);
        // These two arrays line up with the quest's checklist by position. In checklistCompleted,
        // 1 means checked and any other value means unchecked. A missing "completion" extra gives
        // -1.
        int[] checklistCompleted = getIntent().getExtras().getIntArray("checklistCompleted");
        int[] checklistCompletion = getIntent().getExtras().getIntArray("checklistCompletion");
        boolean isQuestActive = getIntent().getExtras().getBoolean("isActive");
        boolean isFave = getIntent().getExtras().getBoolean("isFave");
        boolean isComplete = getIntent().getExtras().getBoolean("isComplete");
        int completion = getIntent().getIntExtra("completion", -1);
        
        quest = DatabaseManager.getSharedInstance(this).getQuestById(questId);
        // The database gives a quest without checklist items a null checklist.
        if (quest.checklist == null) {
        	quest.checklist = new QuestDatabaseChecklistItemInfoDict[0];
        }
        
        // The intent values replace whatever the database row held for these four fields.
        quest.active = isQuestActive;
        quest.favorite = isFave;
        quest.completed = isComplete;
        quest.completion = completion;
        
        // The overlay runs only when both arrays are present and the checklist is not empty. Each
        // array needs at least as many entries as the checklist; for example, 3 items need arrays
        // of length 3 or more.
        if(checklistCompleted != null && checklistCompletion != null && quest.checklist != null && quest.checklist.length > 0){
	        for (int checkIndex = 0; checkIndex < quest.checklist.length; checkIndex++){
	        	quest.checklist[checkIndex].checked = checklistCompleted[checkIndex] == 1;
	        	quest.checklist[checkIndex].completion = checklistCompletion[checkIndex];
	        }
        }
        
        questName.setText(quest.name);
        questDescription.setText(quest.description);
        
        // For a completed quest, both buttons and both captions are hidden. Their listeners are
        // still attached further down.
        if(quest.completed) {
        	questCompleted.setText("You have completed this quest.");
        	saveButton.setVisibility(ImageButton.GONE);
        	activateButton.setVisibility(ImageButton.GONE);
        	activateCaption.setVisibility(ImageButton.GONE);
        	
        	TextView saveCaption = (TextView) findViewById(R.id.quest_explorer_quest_save_caption);
        	saveCaption.setVisibility(ImageButton.GONE);
        	
        } else {
        	questCompleted.setText("You haven't completed this quest yet!");
        }
        
        // Only the favorited and active states change a button here; otherwise the images and
        // caption from the layout stay.
        if(quest.favorite) {
        	saveButton.setImageResource(R.drawable.button_drawable_quest_unsave);
        }
        
        if(quest.active) {
        	activateButton.setImageResource(R.drawable.button_drawable_quest_deactivate);
        	activateCaption.setText(R.string.track_quest_deactivate);
        }
        
        // The container is cleared first, so it ends up holding only this quest's items.
        questChecklistLinearLayout.removeAllViews();

        FontHelper fontUtil = FontHelper.getInstance(this);
		
        for (QuestDatabaseChecklistItemInfoDict checklistItemInfoDict : quest.checklist) {
			View checklistItemView = getLayoutInflater().inflate(R.layout.quest_explorer_quest_checklist_item, null);
			
			TextView titleView = (TextView)checklistItemView.findViewById(R.id.quest_explorer_quest_checklist_item_name);
			TextView subtextView = (TextView)checklistItemView.findViewById(R.id.quest_explorer_quest_checklist_item_subtext);
			
			titleView.setTypeface(fontUtil.getFont());
			subtextView.setTypeface(fontUtil.getFont());
			
			titleView.setText(checklistItemInfoDict.summary);
			subtextView.setText(checklistItemInfoDict.subtext);
			
			// The checkmark is only ever shown, never hidden, so unchecked items rely on the item
			// layout's default.
			if(checklistItemInfoDict.checked)
				checklistItemView.findViewById(R.id.quest_explorer_quest_checklist_item_checkmark).setVisibility(TextView.VISIBLE);
				
			questChecklistLinearLayout.addView(checklistItemView);
		}
        
        // The save caption has no field, so setFonts looks it up again by id.
        setFonts();
        
        saveButton.setOnClickListener(onSaveButtonClickListener);
        activateButton.setOnClickListener(onActivateButtonClickListener);
    }
	
	private void setFonts(){
		TextView saveCaption = (TextView) findViewById(R.id.quest_explorer_quest_save_caption);
		
        FontHelper fontUtil = FontHelper.getInstance(this);
		
		questName.setTypeface(fontUtil.getFont());
		questDescription.setTypeface(fontUtil.getFont());
		questCompleted.setTypeface(fontUtil.getFont());
		activateCaption.setTypeface(fontUtil.getFont());
		saveCaption.setTypeface(fontUtil.getFont());
	}
	
	private void drawQuestImage() {
		// The points number may grow until it is 40% of the image width; for example, a 500 px
		// image gives a limit of 200 px.
		int maxTextWidth = (int) (0.4 * questImage.getMeasuredWidth());
		TextPaint tp = new TextPaint();
		FontHelper fontUtil = FontHelper.getInstance(this);
		tp.setTypeface(fontUtil.getFont());
		tp.setAntiAlias(true);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        String pointsText = String.valueOf(quest.points);
        // A two-digit value gets a trailing "0" for measuring only, so it is sized like a
        // three-digit one; for example, 50 is measured as "500". The text drawn below is the
        // unpadded value.
        if(pointsText.length() == 2) {
        	pointsText += "0";
        }
        // The size starts at 50 and grows by 2 until the measured width reaches the limit, then
        // steps back by 2. If "500" is 180 px at 50, 196 px at 52 and 204 px at 54, the loop stops
        // at 54 and the size used is 52. testWidth keeps the 204, the width at the first size that
        // passed the limit. If the first measurement already reaches the limit, the size used is
        // 48.
        int testTextSize = 50;
        tp.setTextSize(testTextSize);
        int testWidth = (int) tp.measureText(pointsText);
        
        while(testWidth < maxTextWidth) {
        	testTextSize += 2;
	        tp.setTextSize(testTextSize);
	        testWidth = (int) tp.measureText(pointsText);
        }        
        
        testTextSize -= 2;
        // Any difficulty other than Intermediate or Advanced gets the _0 base image.
        int baseDrawableResource = R.drawable.quest_explorer_not_started_0;
        
        if(quest.difficulty == QuestDatabaseEntryInfoDict.QuestDifficultyEnum.Intermediate) {
        	baseDrawableResource = R.drawable.quest_explorer_not_started_1;
        } else if(quest.difficulty == QuestDatabaseEntryInfoDict.QuestDifficultyEnum.Advanced) {
        	baseDrawableResource = R.drawable.quest_explorer_not_started_2;
        } 
        
        // The unpadded points number is drawn in white, at the fitted size, onto the chosen base
        // image.
        BitmapDrawable withPointsDrawable = CustomDrawableController.drawableWithText(this, baseDrawableResource, String.valueOf(quest.points), testTextSize, Color.WHITE, tp.getTypeface());
        
        int pointsTextSize = 20;
        tp.setTextSize(pointsTextSize);
        int pointsTestWidth = (int) tp.measureText("POINTS");
        // "POINTS" grows by 2 from 20 until its width reaches 60% of testWidth, then steps back by
        // 2. For example, testWidth 204 gives a limit of 122 px.
        int maxPointsTextWidth = (int) (testWidth * 0.6);
        
        while(pointsTestWidth < maxPointsTextWidth) {
        	pointsTextSize += 2;
	        tp.setTextSize(pointsTextSize);
	        pointsTestWidth = (int) tp.measureText("POINTS");
        }
        
        pointsTextSize -= 2;
        tp.setTextSize(pointsTextSize);
        Rect boundingRect = new Rect();
        // Bounds are measured at the final size to get the pixel width and height used for
        // placement.
        tp.getTextBounds("POINTS", 0, 6, boundingRect);
        int pointsTextWidth = boundingRect.right-boundingRect.left;
        int pointsTextHeight = boundingRect.bottom-boundingRect.top;
        
        // x centres the label horizontally and then shifts it 4 px left; y is the bitmap's
        // vertical middle plus three label heights. For example, a 400 x 400 bitmap with a 100 x
        // 20 label gives x = 146 and y = 260.
        BitmapDrawable allTextDrawable = CustomDrawableController.drawableWithPositionedText(this, withPointsDrawable.getBitmap(), "POINTS", pointsTextSize, Color.WHITE, tp.getTypeface(), ((withPointsDrawable.getBitmap().getWidth()-pointsTextWidth)/2.0f)-4, (withPointsDrawable.getBitmap().getHeight()/2.0f) +(pointsTextHeight * 3.0f));
        // The last layer adds a progress arc in the fixed colour 0xff79cc52, driven by
        // quest.completion from the intent.
        questImage.setImageDrawable(CustomDrawableController.drawableWithProgressArc(this, allTextDrawable.getBitmap(), 0xff79cc52, quest.completion));
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		// Up goes through onBackPressed so both exits return the same result.
    		onBackPressed();
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override
	public void onBackPressed() {
    	// super is not called; this method sets the result and finishes on its own. The result
    	// carries only the id and the final active and favorite flags, not completion.
    	Intent data = new Intent();
    	
  		data.putExtra("questId", quest.id);
  		data.putExtra("active", quest.active);
  		data.putExtra("fave", quest.favorite);
  		
    	setResult(RESULT_OK, data);
    	
    	finish();
    }
	
	private View.OnClickListener onSaveButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each tap makes the API call and swaps the icon straight away; nothing here checks a
			// response before the flag flips.
			if(quest.favorite) {
				API.getSharedInstance(getApplicationContext()).unfavoriteQuest(quest.id);
				saveButton.setImageResource(R.drawable.button_drawable_quest_save);
			} else {
				API.getSharedInstance(getApplicationContext()).favoriteQuest(quest.id);
				saveButton.setImageResource(R.drawable.button_drawable_quest_unsave);
			}
			
			quest.favorite = !quest.favorite;
		}
		
	};
	
	private View.OnClickListener onActivateButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(quest.active) {
				API.getSharedInstance(getApplicationContext()).deactivateQuest(quest.id);
				activateButton.setImageResource(R.drawable.button_drawable_quest_activate);
				activateCaption.setText(R.string.track_quest_activate);
			} else {
				// Activation sends the current day in yyyy-MM-dd form, taken from the default time
				// zone, and the US locale keeps the digits ASCII.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar cal = Calendar.getInstance();
                String date = dateFormat.format(cal.getTime());
				API.getSharedInstance(getApplicationContext()).activateQuest(quest.id, date);
				activateButton.setImageResource(R.drawable.button_drawable_quest_deactivate);
				activateCaption.setText(R.string.track_quest_deactivate);
			}
			
			// The flag flips after either branch, so the next tap takes the opposite branch.
			quest.active = !quest.active;
		}
		
	};
}
