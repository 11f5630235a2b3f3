/*
 * Stand-in for android-spinnerwheel's WheelVerticalView (com.antistatic.spinnerwheel), with only
 * the members the app calls: a vertical column of numbers with the current one in the middle
 * between two lines. Dragging up or down moves one item per row height; a tap above or below the
 * middle row steps one item back or forward.
 */
package com.antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.antistatic.spinnerwheel.adapters.NumericWheelAdapter;

public class WheelVerticalView extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private NumericWheelAdapter adapter;
	private int visibleItems = 5;
	private int currentItem;

	private float lastY;
	private float dragged;
	private boolean moved;

	public WheelVerticalView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setTextSize(22 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
	}

	public void setViewAdapter(NumericWheelAdapter adapter)
	{
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count)
	{
		visibleItems = count;
		requestLayout();
	}

	/** An index outside the adapter's items is ignored and the current item stays. */
	public void setCurrentItem(int index)
	{
		if (index < 0 || index >= adapter.getItemsCount())
			return;
		currentItem = index;
		invalidate();
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	private int rowHeight()
	{
		return (int) (paint.getTextSize() * 1.8f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float textWidth = paint.measureText("0000");
		if (adapter != null)
			textWidth = Math.max(paint.measureText(adapter.getItemText(0)),
			        paint.measureText(adapter.getItemText(adapter.getItemsCount() - 1)));
		int width = (int) (textWidth + 2 * paint.getTextSize()) + getPaddingLeft() + getPaddingRight();
		int height = rowHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (adapter == null)
			return;
		int row = rowHeight();
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		canvas.drawLine(0, centerY - row / 2f, getWidth(), centerY - row / 2f, paint);
		canvas.drawLine(0, centerY + row / 2f, getWidth(), centerY + row / 2f, paint);
		float baseline = centerY - (paint.descent() + paint.ascent()) / 2f;
		for (int k = -visibleItems / 2; k <= visibleItems / 2; k++)
		{
			int index = currentItem + k;
			if (index < 0 || index >= adapter.getItemsCount())
				continue;
			paint.setAlpha(k == 0 ? 255 : 255 / (2 * Math.abs(k) + 1));
			canvas.drawText(adapter.getItemText(index), x, baseline + k * row, paint);
		}
		paint.setAlpha(255);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (adapter == null)
			return false;
		int row = rowHeight();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragged = 0;
			moved = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up brings the following items into the middle.
			dragged += lastY - event.getY();
			lastY = event.getY();
			while (Math.abs(dragged) >= row)
			{
				int step = dragged > 0 ? 1 : -1;
				setCurrentItem(currentItem + step);
				dragged -= step * row;
				moved = true;
			}
			if (Math.abs(dragged) > row / 4)
				moved = true;
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved)
			{
				float centerY = getHeight() / 2f;
				if (event.getY() < centerY - row / 2f)
					setCurrentItem(currentItem - 1);
				else if (event.getY() > centerY + row / 2f)
					setCurrentItem(currentItem + 1);
			}
			return true;
		}
		return true;
	}
}
