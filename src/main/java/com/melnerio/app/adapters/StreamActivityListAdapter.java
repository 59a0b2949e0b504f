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
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.ui.CustomTypefaceSpan;
import com.melnerio.app.ui.ParallaxImageView;
import com.melnerio.app.utils.CustomDrawableController;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.TimeHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Binds StreamItem rows to the stream_list_item layout. Each row view carries a
 * StreamActivityViewHolder in its tag so views are looked up once per inflated row.
 */
public class StreamActivityListAdapter extends ArrayAdapter<StreamItem> {

    /*
     * Member variables.
     */
    private int mEmbededHeight;
    /**
     * True when densityDpi is above 160. It selects the large thumbnail and bonus URLs instead of
     * the small ones.
     */
    private boolean mIsHighDensity;

    /*
     * static class used to help speedup rendering.
     */
    public static class StreamActivityViewHolder {
        ImageView imgView;
        TextView statusView;
        TextView dateView;
        public ParallaxImageView embedView;
        View interactionCountView;
    }

    /*
     * Default constructor.
     *
     * @param context
     *        The Activity context.
     * @param textViewResourceId
     *        The default text view resource id.
     * @param items
     *        The list of items to bind to the ListView.
     */
    public StreamActivityListAdapter(Context context, int textViewResourceId,
                                     ArrayList<StreamItem> items) {
        super(context, textViewResourceId, items);

        /*
         * Get the window manager.  It is not used.
         */
        WindowManager wm = (WindowManager) this.getContext().getSystemService(
                Context.WINDOW_SERVICE);

        /*
         * Grab the sharedPreferences.
         */
        String prefsFileName = this.getContext().getPackageName() + "_preferences";
        // Reads the app's default preferences file (package name plus "_preferences"). Only digits
        // before the first "." are parsed, so "180.5" gives 180 pixels. An empty or missing value
        // falls back to the normal embed height dimension. The height is read once per adapter.
        SharedPreferences settings = this.getContext().getSharedPreferences(
                prefsFileName, Context.MODE_PRIVATE
        );

        // Read what our embed height is from preferences.
        String mEmbededHeightStr = settings.getString("stream_embeded_height", "");

        /*
         * Make sure we don't have a strange string that may cause
         * integer parse errors.
         */
        if (mEmbededHeightStr.indexOf(".") > -1)
            mEmbededHeightStr = mEmbededHeightStr.substring(0, mEmbededHeightStr.indexOf("."));

        /*
         * If it is empty, then use normal default value.  Otherwise
         * set it to what was parsed.
         */
        if (mEmbededHeightStr.length() == 0)
            mEmbededHeight = this.getContext().getResources().getDimensionPixelSize(
                    R.dimen.stream_list_item_embeded_height_normal);
        else
            mEmbededHeight = Integer.valueOf(mEmbededHeightStr);

        // Determine if this is a high density screen.
        mIsHighDensity = this.getContext().getResources().getDisplayMetrics().densityDpi > 160;
    }

    /*
     * Function to clear the contents of this ListView adapter.
     */
    public void clearContents() {
        clear(); /*< The ArrayAdapter clear function.  It clears all the objects
                     in this view adapter. */
        notifyDataSetChanged();
    }

    /*
     * Function to get the view containing this StreamItem.
     *
     * @param position
     *        The index of this view.
     * @param convertView
     *        The convert view.
     * @param parent
     *        The parent of this StreamList.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row still showing an earlier item, so every field
        // bound below must be set on every call.
        View v = convertView;
        StreamActivityViewHolder vHolder;

        /* Attempt to convert this list item into a stream_list_item. */
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.stream_list_item, null);

            // Get referrences to each view item.
            vHolder = new StreamActivityViewHolder();
            vHolder.imgView = (ImageView) v.findViewById(R.id.ui_stream_list_item_icon);
            vHolder.statusView = (TextView) v.findViewById(R.id.ui_stream_list_item_status_text);
            vHolder.dateView = (TextView) v.findViewById(R.id.ui_stream_list_item_status_time);
            vHolder.embedView = (ParallaxImageView) v.findViewById(R.id.ui_stream_list_item_status_image);
            vHolder.interactionCountView = v.findViewById(R.id.ui_stream_list_item_interaction_count);

            // Set the stream item text to Regular font.
            FontHelper fontUtil = FontHelper.getInstance(this.getContext());
            vHolder.statusView.setTypeface(fontUtil.getFont());

            // Enable subpixel text positioning.
            vHolder.statusView.setPaintFlags(vHolder.statusView.getPaintFlags() |
                    Paint.SUBPIXEL_TEXT_FLAG);

            // Set our embedded view's height to what we read from preferences file.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                    vHolder.embedView.getLayoutParams();
            // The height is applied only when a row is inflated; recycled rows keep it. The cast
            // requires the embed view's parent to be a LinearLayout.
            lp.height = this.mEmbededHeight;
            vHolder.embedView.setLayoutParams(lp);

            // The else branch relies on this tag, so every row passed back as convertView must
            // have been created here.
            v.setTag(vHolder);
        }
        else {
            vHolder = (StreamActivityViewHolder) v.getTag();
        }

        // Make sure the StreamItem is not null.
        StreamItem streamItem = this.getItem(position);

        // When getItem returns null, nothing is rebound and a recycled row keeps the previous
        // item's content.
        if (streamItem != null) {
            // Use Picasso to get and set the source user's avatar.
            Picasso.with(this.getContext())
                    .load(streamItem.getSourceUser().getProfilePicture())
                    .into(vHolder.imgView);

            // Set the avatar border drawable according to the user's avatar style.
            switch (streamItem.getSourceUser().getAvatarStyle()) {
                // Every branch sets a background, and the default clears it with 0, so a recycled
                // row never keeps another user's border.
                case hero:
                    vHolder.imgView.setBackgroundResource(R.drawable.background_hero_border);
                    break;
                case vip:
                    vHolder.imgView.setBackgroundResource(R.drawable.background_vip_border);
                    break;
                case staff:
                    vHolder.imgView.setBackgroundResource(R.drawable.background_employee_border);
                    break;
                default:
                    vHolder.imgView.setBackgroundResource(0);
                    break;
            }

            // Embedded media takes precedence when both it and a bonus image exist. The bonus
            // check tests getBonusImageUrl but loads its large or small variant.
            String imgUrl = null;

            /*
             * If this item has an embedded image or is bonus item with an image, then
             * we will want to display it.
             */
            if (streamItem.getEmbeddedMedia() != null || streamItem.getBonusImageUrl() != null) {
                /*
                 * Determine which image to lazily load, either the embeded image,
                 * or a bonus image.
                 */
                if (streamItem.getEmbeddedMedia() != null)
                    if (mIsHighDensity)
                        imgUrl = streamItem.getEmbeddedMedia().getThumbnailUrlLarge();
                    else
                        imgUrl = streamItem.getEmbeddedMedia().getThumbnailUrlSmall();
                else
                    if (mIsHighDensity)
                        imgUrl = streamItem.getBonusImageUrlLarge();
                    else
                        imgUrl = streamItem.getBonusImageUrlSmall();

                // Use Picasso to get and set this supplementText's embedded image.
                Picasso.with(getContext())
                        .load(imgUrl)
                        .into(vHolder.embedView);
                vHolder.embedView.setVisibility(View.VISIBLE);
            }
            /*
             * If this item has no image there is nothing to display.
             */
            else {
                // Dropping the bitmap before hiding stops a recycled row from keeping the previous
                // item's image.
                vHolder.embedView.setImageBitmap(null);
                vHolder.embedView.setVisibility(View.GONE);
            }

            // Get the number of interactions on this item.
            int interactionCount = streamItem.getActivityCount();

            // Show this item.
            vHolder.interactionCountView.setVisibility(View.VISIBLE);

            /*
             * This icon will be the number of interations that occured on
             * this post. We will use a drawable to supply the text to this.
             * Counts over 99 won't fit in the bitmap, so they show as "99+".
             */
            String text = String.valueOf(interactionCount);
            // For example, 150 interactions display "99+", while 42 displays "42".
            if (interactionCount > 99) {
                text = "99+";
            }

            // Get the font size required to draw the text in the Bitmap.
            Typeface font = FontHelper.getInstance(this.getContext()).getFontBold();
            int textWidth = getContext().getResources().getDimensionPixelSize(
                    R.dimen.stream_list_item_interaction_count_size);
            // The count bitmap is square: both sides use the interaction count size dimension.
            int textHeight = textWidth;
            int textFontSize = CustomDrawableController.getTextSizeForTextInBitmap(getContext(),
                    textWidth, textHeight, text, font, 0.60 );

            // Get the background image to use for our custom drawable.
            int backgroundId = R.drawable.comment_drawable_pressed;

            // A count of zero uses the normal comment background; any positive count uses the
            // pressed one.
            if (interactionCount == 0) {
                backgroundId = R.drawable.comment_drawable_normal;
            }

            // Replace this interaction count view with the new CustomDrawable.
            vHolder.interactionCountView.setBackgroundDrawable(
                    CustomDrawableController.drawableWithText(getContext(), backgroundId, text,
                            textFontSize, Color.WHITE, font)
            );

            vHolder.statusView.setText(streamItem.getDisplayText(getContext()));

            String postedTimestamp = TimeHelper.getPrettyTime(streamItem.getTimestamp());

            // The custom typeface span covers the whole timestamp, from index 0 to its length.
            SpannableString timestampSpannable = new SpannableString(postedTimestamp);
            timestampSpannable.setSpan(
                    new CustomTypefaceSpan(this.getContext()), 0, timestampSpannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            vHolder.dateView.setText(timestampSpannable);
        }

        return v;
    }
}
