package com.quanotra.SmartEco.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, between the minTextSize and maxTextSize attributes, until
 * the text fits the view's height. maxTextSize defaults to the size the view was given, and
 * minTextSize to half of it.
 */
public class AutoResizeTextView extends TextView
{
	/** Step in pixels by which the size is reduced while the text does not fit. */
	private static final float STEP = 1.0f;

	private float mMinTextSize;
	private float mMaxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mMaxTextSize = getTextSize();
		mMinTextSize = mMaxTextSize / 2;
		readSizeAttributes(context, attrs);
	}

	/**
	 * The resources declare no styleable for this view, so the attributes are looked up by name in
	 * the application's package. obtainStyledAttributes needs the attribute ids in ascending order.
	 */
	private void readSizeAttributes(Context context, AttributeSet attrs)
	{
		if (attrs == null)
		{
			return;
		}
		final int minAttr = context.getResources().getIdentifier("minTextSize", "attr", context.getPackageName());
		final int maxAttr = context.getResources().getIdentifier("maxTextSize", "attr", context.getPackageName());
		if (minAttr == 0 || maxAttr == 0)
		{
			return;
		}
		final boolean minFirst = minAttr < maxAttr;
		final TypedArray a = context.obtainStyledAttributes(attrs, minFirst ? new int[] {minAttr, maxAttr} : new int[] {maxAttr, minAttr});
		try
		{
			mMinTextSize = a.getDimension(minFirst ? 0 : 1, mMinTextSize);
			mMaxTextSize = a.getDimension(minFirst ? 1 : 0, mMaxTextSize);
		}
		finally
		{
			a.recycle();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w, h);
	}

	private void resizeText(int width, int height)
	{
		final int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		final int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		final CharSequence text = getText();
		if (text == null || text.length() == 0 || textWidth <= 0 || textHeight <= 0 || mMaxTextSize <= 0)
		{
			return;
		}
		float size = mMaxTextSize;
		final TextPaint paint = new TextPaint(getPaint());
		while (size > mMinTextSize && measureHeight(text, paint, textWidth, size) > textHeight)
		{
			size = Math.max(mMinTextSize, size - STEP);
		}
		if (size != getTextSize())
		{
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private int measureHeight(CharSequence text, TextPaint paint, int width, float size)
	{
		paint.setTextSize(size);
		return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight();
	}
}
