/*
 * Binds ActionGroupInfoDict entries to stream_list_item rows for a ListView. The constructor reads
 * the embed height from the app's default shared preferences and the screen density once, and
 * every getView call reads those fields. getView reuses rows through a view holder kept in each
 * row's tag. It loads the avatar and any embedded image with Picasso from ApiHelper's media URL,
 * draws the interaction count into a generated drawable, and sets the display text and a relative
 * timestamp.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.model.oldapi.ActionGroupInfoDict;
import com.melnerio.app.ui.CustomTypefaceSpan;
import com.melnerio.app.ui.ParallaxImageView;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CustomDrawableController;
import com.melnerio.app.utils.FontHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.ocpsoft.pretty.time.PrettyTime;

public class StreamActivityListAdapterOld extends ArrayAdapter<ActionGroupInfoDict> {
	/**
	 * Holds the child views of one inflated row, so a recycled row skips findViewById; it is
	 * attached with setTag and read back with getTag.
	 */
	public static class StreamActivityViewHolder {
		ImageView imgView;
		TextView statusView;
		TextView dateView;
		public ParallaxImageView embedView;
		View interactionCountView;
	}

	/**
	 * One PrettyTime instance, shared by all rows, formats timestamps relative to the current
	 * time.
	 */
	private PrettyTime prettyTime;
	private Context ctx;
	private boolean mIsHighDensity;
	private int mEmbededHeight;
	
	public StreamActivityListAdapterOld(Context context, int textViewResourceId,
			ArrayList<ActionGroupInfoDict> items) {
		 super(context, textViewResourceId, items);
		 this.ctx = context;
		 this.prettyTime = new PrettyTime();
		 
		 WindowManager wm = (WindowManager) this.ctx.getSystemService(Context.WINDOW_SERVICE);
		 wm.getDefaultDisplay();
		 
		 String prefsFileName = this.ctx.getPackageName()+"_preferences";
		 SharedPreferences settings = this.ctx.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
		 // The height is stored as a string and comes back empty when it was never set.
		 String mEmbededHeightStr = settings.getString("stream_embeded_height", "");
		 
		 // Keeps only the part before the first dot, so "180.5" parses as 180.
		 if(mEmbededHeightStr.indexOf(".") > -1){
			 mEmbededHeightStr = mEmbededHeightStr.substring(0, mEmbededHeightStr.indexOf("."));
		 }
		 
		 // Empty means unset, so the normal dimension resource is used, already converted to
		 // pixels.
		 if(mEmbededHeightStr.length() == 0){
			 mEmbededHeight = this.ctx.getResources().getDimensionPixelSize(R.dimen.stream_list_item_embeded_height_normal);
		 }else{
			 mEmbededHeight = Integer.valueOf(mEmbededHeightStr);
		 }
		 
		 // 160 dpi is Android's medium-density baseline; any denser screen gets the large image
		 // variants in getView.
		 mIsHighDensity = ((this.ctx.getResources().getDisplayMetrics().densityDpi) > 160) ? true : false;
	}
	
	public void clearContents(){
		 this.clear();
		 notifyDataSetChanged();
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
	    View v = convertView;
	    StreamActivityViewHolder vHolder ;

	     // A null convertView means no row can be recycled, so a new one is inflated and its
	     // holder, font, paint flag and height are set once; recycled rows keep them.
	     if (v == null) {
	         LayoutInflater vi = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         v = vi.inflate(R.layout.stream_list_item, null);
	         
	         vHolder = new StreamActivityViewHolder();
	         vHolder.imgView = (ImageView)v.findViewById(R.id.ui_stream_list_item_icon);
             vHolder.statusView = (TextView)v.findViewById(R.id.ui_stream_list_item_status_text);
             vHolder.dateView = (TextView)v.findViewById(R.id.ui_stream_list_item_status_time);
             vHolder.embedView = (ParallaxImageView)v.findViewById(R.id.ui_stream_list_item_status_image);
             vHolder.interactionCountView = v.findViewById(R.id.ui_stream_list_item_interaction_count);
             
             FontHelper fontUtil = FontHelper.getInstance(this.ctx);
             vHolder.statusView.setTypeface(fontUtil.getFont());
             vHolder.statusView.setPaintFlags(vHolder.statusView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
             
             // The cast needs the embed view's parent to be a LinearLayout.
             LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vHolder.embedView.getLayoutParams();
             lp.height = mEmbededHeight;
             vHolder.embedView.setLayoutParams(lp);
	         
	         v.setTag(vHolder);
	         
	     }
	     else{
	    	 vHolder = (StreamActivityViewHolder) v.getTag();
	     }

	     ActionGroupInfoDict ag = getItem(position);
	     // When the item is null the row is returned unchanged, still showing whatever a recycled
	     // row last held.
	     if (ag != null) {
	    	 
	    	// Use Picasso to get and set the acting user's avatar.
 			Picasso.with(this.ctx)
 				.load(ApiHelper.getMediaUrl() + ag.getActingUser().pic)
 				.into(vHolder.imgView);
 			
 			// Employee wins over vip, and vip over hero. The final branch clears the background so
 			// a recycled row does not keep an earlier border.
 			if(ag.getActingUser().employee)
 				vHolder.imgView.setBackgroundResource(R.drawable.background_employee_border);
 			else if(ag.getActingUser().vip)
 				vHolder.imgView.setBackgroundResource(R.drawable.background_vip_border);
 			else if(ag.getActingUser().hero)
 				vHolder.imgView.setBackgroundResource(R.drawable.background_hero_border);
 			else
	    		vHolder.imgView.setBackgroundDrawable(null);
	    	String imgUrl = null;
             
             // Both size variants are relative paths joined to the media base URL, and density
             // chooses between them.
             if(ag.embedded_media != null){
			    	if(mIsHighDensity)
			    		imgUrl = ApiHelper.getMediaUrl() + ag.embedded_media.large;
			    	else
			    		imgUrl = ApiHelper.getMediaUrl() + ag.embedded_media.small;

                    // Use Picasso to get and set this supplementText's embedded image.
                    Picasso.with(this.ctx)
                            .load(imgUrl)
                            .into(vHolder.embedView);
                    vHolder.embedView.setVisibility(View.VISIBLE);
             }
             else{
                 // Clearing the bitmap keeps a recycled row from showing the previous image, and
                 // GONE frees its space.
                 vHolder.embedView.setImageBitmap(null);
                 vHolder.embedView.setVisibility(View.GONE);
             }

             int interactionCount = ag.getNumberOfInteractions();
             String text = null;


            // The "Loading more..." placeholder item shows no interaction count.
            if("".equals(ag.user.username) && ag.status.equals("Loading more...")){
                // The placeholder row is detected by an empty username together with that exact
                // status text; text stays null, so no count drawable is built.
                vHolder.interactionCountView.setVisibility(View.GONE);
            }
            else if(interactionCount == 0){
                vHolder.interactionCountView.setVisibility(View.VISIBLE);
                text = "0";
            }
            else{
                vHolder.interactionCountView.setVisibility(View.VISIBLE);
                text = String.valueOf(interactionCount);

                // For example, 150 interactions shows "99+" and 42 shows "42".
                if(interactionCount > 99) {
                    text = "99+";
                }
            }
			 
			if (text != null){
				// Get the font size required to draw the text in the Bitmap.
	        	Typeface font = FontHelper.getInstance(this.ctx).getFontBold();
	        	int textWidth = this.ctx.getResources().getDimensionPixelSize(
	        			R.dimen.stream_list_item_interaction_count_size);
	        	int textHeight = textWidth;
	        	// Finds a font size that fits the text into a square whose side is the count
	        	// dimension.
	        	int textFontSize = CustomDrawableController.getTextSizeForTextInBitmap(this.ctx,
	        			textWidth, textHeight, text, font, 0.60 );

				// Get the background image to use for our custom drawable.
		        int backgroundId = R.drawable.comment_drawable_pressed;
		        
		        // A count of zero gets the normal background and any other count the pressed one;
		        // the text is drawn in white over it.
		        if(interactionCount == 0){
                    backgroundId = R.drawable.comment_drawable_normal;
                }
                
		        // Replace this interaction count view with the new CustomDrawable.
				vHolder.interactionCountView.setBackgroundDrawable(
						CustomDrawableController.drawableWithText(this.ctx, backgroundId, text, 
								textFontSize, Color.WHITE, font)
				);
			}


			vHolder.statusView.setText(ag.getDisplayText(this.ctx));

             
			 // A time slightly ahead of the device clock is formatted as "moments from now", and
			 // that string is replaced by a single space.
			 String postedTimestamp = this.prettyTime.format(ag.original_time);
			 
			 if(postedTimestamp.equals("moments from now"))
                 postedTimestamp = " ";

             SpannableString timestampSpannable = new SpannableString(postedTimestamp);
             // The span covers the whole string, so the entire timestamp uses CustomTypefaceSpan's
             // typeface.
             timestampSpannable.setSpan(new CustomTypefaceSpan(this.ctx), 0, timestampSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
             vHolder.dateView.setText(timestampSpannable);
	     }


	     return v;
	 }
	
}
