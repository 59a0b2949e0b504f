package com.melnerio.app.ui.track;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.utils.FontHelper;

/**
 * Draws a single fixed-height row with a label section, a weight section and a reps section.
 * Weight and reps values use the bold paint, and their labels use the regular paint.
 */
public class PerformanceWeightliftingTextView extends TextView {

    private TextPaint mTextPaint, mBoldTextPaint;
    private Paint mBackgroundPaint;

    private String mLabelText, mWeightText, mRepsText, mRepsLabelText, mWeightLabelText;
    private int mLabelTextSize, mWeightTextSize, mRepsTextSize, mEmphasisTextSize, mViewHeight;

    private boolean mIsPR;

    private final int mLabelTextColor = 0xFF333333;
    private final int mPRTextColor = 0xFF449BB7;
    private final int mRegularTextColor = 0xFFFFFFFF;
    private final int mLabelBackgroundColor = 0xFFDDDDDD;
    private final int mRegularBackgroundColor = 0xFF232B2D;


    public PerformanceWeightliftingTextView(Context c)
    {
        super(c);

        setup(c);
    }

    public PerformanceWeightliftingTextView(Context c, AttributeSet attrs)
    {
        super(c, attrs);

        setup(c);
    }

    public PerformanceWeightliftingTextView(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);

        setup(c);
    }

    private void setup(Context ctx) {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mTextPaint.setTypeface(FontHelper.getInstance(ctx).getFont());
        // Alignment is left because every x position in onDraw is a computed left edge, with
        // centering done by measuring.
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        mBoldTextPaint = new TextPaint(mTextPaint);
        mBoldTextPaint.setTypeface(FontHelper.getInstance(ctx).getFontBold());


        mLabelTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_number_textsize);
        mWeightTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_weight_textsize);
        mRepsTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_reps_textsize);
        mEmphasisTextSize= ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_emphasis_textsize);

        mViewHeight = ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_number_height);
    }

    public void setTextLabel(String labelText) {
        mLabelText = labelText;
    }

    public void setTextWeight(String weightText) {
        // The trailing space separates the weight from its label. It is included when measuring
        // where the label starts.
        mWeightText = weightText + " ";
    }

    public void setTextWeightLabel(String weightLabel) {
         mWeightLabelText = weightLabel;
    }

    public void setTextReps(String repsText) {
        // The trailing space separates the reps from their label and is included in the measured
        // offset.
        mRepsText = repsText + " ";
    }

    public void setTextRepsLabel(String repsLabel) {
         mRepsLabelText = repsLabel;
    }

    public void setIsPR(boolean isPR) {
        mIsPR = isPR;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is fixed by a dimension whatever the height spec says. Width keeps what the
        // superclass measured.
        setMeasuredDimension(getMeasuredWidth(), mViewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       /*
        The canvas is divided into three sections, the label and the values for weight and reps.
        The label is sized at 20% of the total width of the view.
        The weight section is sized at 50% of the total width of the view.
        The reps section is sized with whatever is left of the total width of the view.
       */

        final float labelSectionWidth = getWidth() * 0.2f;
        final float weightSectionWidth = getWidth() * 0.5f;
        // Reps take the remaining 30%. For a 500px view that is label 100, weight 250 and reps
        // 150.
        final float repsSectionWidth = this.getWidth() - labelSectionWidth - weightSectionWidth;

        // Draw the label section
        mBackgroundPaint.setColor(mLabelBackgroundColor);
        canvas.drawRect(0f, 0f, labelSectionWidth, mViewHeight, mBackgroundPaint);

        // Draw the value sections
        mBackgroundPaint.setColor(mRegularBackgroundColor);
        canvas.drawRect(labelSectionWidth, 0f, this.getRight(), mViewHeight, mBackgroundPaint);

        // Only the backgrounds are drawn until label, weight and reps have all been set.
        if (mLabelText != null && mWeightText != null && mRepsText != null) {

            // Label entry settings
            mTextPaint.setTextSize(mLabelTextSize);
            mTextPaint.setColor(mLabelTextColor);

            // Label Entry
            final float labelX = (labelSectionWidth - mTextPaint.measureText(mLabelText)) / 2.0f; // Centers the label text in the middle of its section
            // The baseline is measured from "1" rather than from the label itself.
            canvas.drawText(mLabelText, labelX, getTextYOffset("1", mTextPaint, mViewHeight), mTextPaint);

            // Weight Entry settings
            mBoldTextPaint.setTextSize(mEmphasisTextSize);
            // Sizes and colors are set on every draw because the shared paints are changed by the
            // label and the reps entry. Each value and its label share a baseline computed from
            // the value text with the bold paint.
            mTextPaint.setTextSize(mWeightTextSize);
            mBoldTextPaint.setColor(mIsPR ? mPRTextColor : mRegularTextColor);
            mTextPaint.setColor(mIsPR ? mPRTextColor : mRegularTextColor);

            // The weight + label is centered in the middle of the section, determine where to start drawing from
            final float weightX = labelSectionWidth + (weightSectionWidth - mBoldTextPaint.measureText(mWeightText + mWeightLabelText)) / 2.0f;
            // Bolded Weight Entry
            canvas.drawText(mWeightText, weightX, getTextYOffset(mWeightText, mBoldTextPaint, mViewHeight), mBoldTextPaint);
            // Regular Entry
            canvas.drawText(mWeightLabelText, weightX + mBoldTextPaint.measureText(mWeightText), getTextYOffset(mWeightText, mBoldTextPaint, mViewHeight), mTextPaint);

            // Reps Entry
            mTextPaint.setTextSize(mRepsTextSize);
            // The reps + label is centered in the middle of the section, determine where to start drawing from
            final float repsX = labelSectionWidth + weightSectionWidth + ((repsSectionWidth - mBoldTextPaint.measureText(mRepsText + mRepsLabelText)) / 2.0f);
            // Bolded Reps Entry
            canvas.drawText(mRepsText, repsX, getTextYOffset(mRepsText, mBoldTextPaint, mViewHeight), mBoldTextPaint);
            // Regular Entry
            canvas.drawText(mRepsLabelText, repsX + mBoldTextPaint.measureText(mRepsText), getTextYOffset(mRepsText, mBoldTextPaint, mViewHeight), mTextPaint);
        }
    }

    /**
     * Returns a baseline that vertically centers the text's glyph bounds within height. The text
     * must be non-null. For height 60 and glyph height 20, the baseline is 40 before the descent
     * adjustment.
     */
    private float getTextYOffset(String text, TextPaint textPaint, int height) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        int textHeight = rect.bottom - rect.top;
        // Both operands are ints, so an odd gap is truncated before halving.
        float baselinePoint = height - (height - textHeight)/2;

        // When the glyph bounds extend past the baseline, the baseline is raised by half the font
        // descent.
        if (rect.bottom != 0) {
            baselinePoint -= textPaint.descent() / 2.0f;
        }

        return baselinePoint;
    }
}
