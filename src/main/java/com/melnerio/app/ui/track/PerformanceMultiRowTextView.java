/*
 * Draws a two-column table: a light strip on the left holding one label, and dark rows beside it.
 * Each dark row shows an input text, then a bold value with an optional unit. Callers set the
 * label and the PR flag and append rows with addRow before layout. onMeasure makes the height grow
 * with the row count, and onDraw paints the backgrounds, then the label centered vertically across
 * all rows, then each row through drawRow. The two text paints are shared by every drawing step,
 * so each step sets size and color first, and drawRow puts back the CENTER alignment it changes.
 */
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

import java.util.ArrayList;

public class PerformanceMultiRowTextView extends TextView {

    private TextPaint mTextPaint, mBoldTextPaint;
    private Paint mBackgroundPaint;

    private String mLabelText;
    /**
     * Each entry holds input, value and unit in that order; the unit slot may be null.
     */
    private ArrayList<String[]> mRowTexts;
    /**
     * Pixel sizes read once from dimension resources in setup.
     */
    private int mLabelTextSize, mRegularTextSize, mEmphasisTextSize, mSingleRowHeight;

    /**
     * When true, the value and unit are drawn in the PR color instead of white.
     */
    private boolean mIsPR;

    private final int mLabelTextColor = 0xFF333333;
    private final int mPRTextColor = 0xFF449BB7;
    private final int mRegularTextColor = 0xFFFFFFFF;
    private final int mLabelBackgroundColor = 0xFFDDDDDD;
    private final int mRegularBackgroundColor = 0xFF232B2D;


    public PerformanceMultiRowTextView(Context c)
    {
        super(c);

        setup(c);
    }

    public PerformanceMultiRowTextView(Context c, AttributeSet attrs)
    {
        super(c, attrs);

        setup(c);
    }

    public PerformanceMultiRowTextView(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);

        setup(c);
    }

    private void setup(Context ctx) {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mTextPaint.setTypeface(FontHelper.getInstance(ctx).getFont());
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // Copies the flags and CENTER alignment of mTextPaint, so only the typeface differs.
        mBoldTextPaint = new TextPaint(mTextPaint);
        mBoldTextPaint.setTypeface(FontHelper.getInstance(ctx).getFontBold());

        mLabelTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_number_textsize);
        mRegularTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_weight_textsize);
        mEmphasisTextSize= ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_emphasis_textsize);

        mSingleRowHeight = ctx.getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_number_height);

        mRowTexts = new ArrayList<String[]>();
    }

    public void setTextLabel(String labelText) {
        mLabelText = labelText;
    }

    public void setIsPR(boolean isPR) {
        mIsPR = isPR;
    }

    public void addRow(String trackInput, String intValue) {
        addRow(trackInput, intValue, null);
    }

    public void addRow(String trackInput, String intValue, String intUnit) {
        String[] thisRow = new String[3];
        thisRow[0] = trackInput;
        thisRow[1] = intValue;
        thisRow[2] = intUnit;

        mRowTexts.add(thisRow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width comes from TextView's own measurement; height is one row height per row, e.g. 3
        // rows of 50 px give 150, and no rows give zero.
        setMeasuredDimension(getMeasuredWidth(), mSingleRowHeight * mRowTexts.size());
    }

    @Override
    protected void onDraw(Canvas canvas) {
       /*
        The canvas is divided into two sections, the label and the rows.
        The label is sized at 20% of the total width of the view and spans all rows.
        The rows section contains all the row entries.
       */

        final float labelSectionWidth = getWidth() * 0.2f;
        // Input text is centered in the 40% after the label, and value plus unit in the last 40%.
        final float rowSectionWidth = getWidth() * 0.4f;

        // Draw the label section
        mBackgroundPaint.setColor(mLabelBackgroundColor);
        canvas.drawRect(0f, 0f, labelSectionWidth, mSingleRowHeight * mRowTexts.size(), mBackgroundPaint);

        // Draw the row section
        mBackgroundPaint.setColor(mRegularBackgroundColor);
        canvas.drawRect(labelSectionWidth, 0f, this.getRight(), mSingleRowHeight * mRowTexts.size(), mBackgroundPaint);

        // Label entry settings
        mTextPaint.setTextSize(mLabelTextSize);
        mTextPaint.setColor(mLabelTextColor);

        // Label Entry
        final float labelX = (labelSectionWidth) / 2.0f; // Centers the label text in the middle of its section
        // mLabelText must be set before drawing, because getTextYOffset calls length() on it.
        canvas.drawText(mLabelText, labelX, getTextYOffset(mLabelText, mTextPaint, mSingleRowHeight * mRowTexts.size()), mTextPaint);

        for (int i = 0; i < mRowTexts.size(); i++) {
            String[] row = mRowTexts.get(i);
            drawRow(i, row[0], row[1], row[2], canvas, labelSectionWidth, rowSectionWidth);
        }

    }

    private void drawRow(int rowNumber, String trackInput, String intValue, String intUnit, Canvas canvas, float labelSectionWidth, float rowSectionWidth) {
        // Entry Text Settings
        mBoldTextPaint.setTextSize(mEmphasisTextSize);
        mTextPaint.setTextSize(mRegularTextSize);

        mBoldTextPaint.setColor(mRegularTextColor);
        mTextPaint.setColor(mRegularTextColor);

        // Input Entry
        final float inputX = (labelSectionWidth) + (rowSectionWidth / 2.0f);
        final float inputY = (rowNumber * mSingleRowHeight) + getTextYOffset(trackInput, mTextPaint, mSingleRowHeight);
        canvas.drawText(trackInput, inputX, inputY, mTextPaint);

        // The value is drawn left aligned, starting at an offset that centers value and unit in their section
        // Bolded Text Entry
        mBoldTextPaint.setTextAlign(Paint.Align.LEFT);
        // Left alignment lets the unit start exactly where the measured value ends.
        mBoldTextPaint.setColor(mIsPR ? mPRTextColor : mRegularTextColor);

        float intValueOffset = labelSectionWidth + rowSectionWidth;
        if (intUnit == null) {
            intValueOffset += (rowSectionWidth - mBoldTextPaint.measureText(intValue)) / 2.0f;
        } else {
            // For example, a 200 px section, a bold "100 " of 50 px and a regular "kg" of 30 px
            // start the value 60 px into the section. The value is measured with the bold paint
            // and the unit with the regular one.
            intValueOffset += (rowSectionWidth - mBoldTextPaint.measureText(intValue + " ") - mTextPaint.measureText(intUnit)) / 2.0f;
        }
        canvas.drawText(intValue + (intUnit == null ? "" : " "), intValueOffset, inputY, mBoldTextPaint);

        // Units Entry
        // Drawn on the same baseline as the value, right after it
        mBoldTextPaint.setTextAlign(Paint.Align.CENTER);
        if (intUnit != null) {
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setColor(mIsPR ? mPRTextColor : mRegularTextColor);

            float intUnitOffset = intValueOffset + mBoldTextPaint.measureText(intValue + " ");

            canvas.drawText(intUnit, intUnitOffset, inputY, mTextPaint);
            // Restored so the label and input text of later drawing stay centered.
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    private float getTextYOffset(String text, TextPaint textPaint, int height) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        int textHeight = rect.bottom - rect.top;
        // Integer division places the text bounds in the vertical middle. For example, a height of
        // 60 and a text height of 21 give 60 - 39/2 = 41.
        float baselinePoint = height - (height - textHeight)/2;

        // A nonzero bottom means glyphs reach below the baseline, so the text is lifted by half
        // the descent to balance it.
        if (rect.bottom != 0) {
            baselinePoint -= textPaint.descent() / 2.0f;
        }

        return baselinePoint;
    }
}
