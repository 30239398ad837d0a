package com.torbenia.core.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that reports taps on its left or right compound drawable to a
 * DrawableClickListener.
 */
public class AutoCompleteClickDrawable extends AutoCompleteTextView {

	//Drawable
	// No initializers: the super constructor already hands layout drawables to setCompoundDrawables
	private Drawable drawableRight;
	private Drawable drawableLeft;
	private Drawable drawableTop = null;
	private Drawable drawableBottom = null;
	//Event
	private boolean consumeEvent = false;
	//Control the  fuzziness here. Higher the value, easier to click find the target
	private int fuzz = 15;
	//Event Sink
	private DrawableClickListener clickListener;
	
	//Constructor
	public AutoCompleteClickDrawable(Context context) {
		super(context);
	}
	//Constructor
	public AutoCompleteClickDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	//Constructor
	public AutoCompleteClickDrawable(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//Constuming the event is generally a bad idea, and in most cases, not recommended
	//as the event sink will not forward the event.
	//If you need to call this, remove the Click Listener for the drawable that you intend to
	//consume the event for.
	public void consumeEvent() {
		setConsumeEvent(true);
	}
	
	public void setConsumeEvent(boolean consumeEvent) {
		this.consumeEvent = consumeEvent;
	}
	
	/**
	 * Fuzz is in pixels. A larger value widens each drawable target by that much on each
	 * side.
	 */
	public void setFuzz(int fuzz) {
		this.fuzz = fuzz;
	}
	
	public int getFuzz() {
		return this.fuzz;
	}
	
	/**
	 * Keeps the left and right drawables so onTouchEvent can hit-test them.
	 */
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
			Drawable bottom) {
		//Capturing the drawable; a null removes it, so its empty place reports no taps
		drawableRight = right;
		drawableLeft = left;
		
		super.setCompoundDrawables(left, top, right, bottom);
	}
	
	@Override
	protected void finalize() throws Throwable {
		drawableRight = null;
		drawableLeft = null;
		drawableTop = null;
		drawableBottom = null;		
		super.finalize();
	}
	
	//Setter for the Listener
	public void setDrawableClickListener(DrawableClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is examined, so the listener fires as the finger lands, before it
		// lifts.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			//There is no hard button pressed state available, that's why everything runs out of ACTION_DOWN
			if(drawableLeft != null) {
				Rect rect = drawableLeft.getBounds();
				if(x >= this.getPaddingLeft() - fuzz && x <= this.getPaddingLeft() + rect.width() + fuzz &&
						y >= this.getPaddingTop() - fuzz && y <= (this.getHeight() - this.getPaddingBottom()) + fuzz) {
					if(clickListener!=null) {
						clickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
					}
					if(consumeEvent) {
						// Turning the event into a cancel and returning false keeps the text view
						// from handling the press. No later events of this gesture reach the view.
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
			}
			
			if(drawableRight != null) {
				Rect rect = drawableRight.getBounds();
				if(x >= (this.getWidth() - this.getPaddingRight() - rect.width() - fuzz) && x <= this.getWidth() - this.getPaddingRight() + fuzz &&		
				   y >= this.getPaddingTop() - fuzz && y <= (this.getHeight()  - this.getPaddingBottom()) + fuzz) {
					if(clickListener!=null) {
						clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
					}
					if(consumeEvent) {
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
			}
			
			if(drawableTop != null) {
				//TODO: Top
			}
			
			if(drawableBottom != null) {
				//TODO: Bottom
			}			
		}

		// Unless the event was consumed, the text view still handles the touch after the listener
		// has run.
		return super.onTouchEvent(event);		
	}
	
	//Event Sink for Listeners
	public interface DrawableClickListener {
		/**
		 * This class only ever sends LEFT or RIGHT.
		 */
		public static enum DrawablePosition {TOP,BOTTOM,LEFT,RIGHT};		
		public abstract void onClick(DrawablePosition position);
	}
}
