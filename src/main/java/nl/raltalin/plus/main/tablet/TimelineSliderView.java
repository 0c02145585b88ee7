/*
 * A FrameLayout that slides vertically between a collapsed and an expanded visible height by
 * setting translationY to expandedHeight minus the visible height, so translation 0 is fully
 * expanded. Once vertical movement outweighs horizontal, a drag is taken over from the children
 * and follows the finger one to one. On release it animates to whichever end is nearer, and
 * toggle, collapse and expand animate the same way. The animations drive a proxy object's
 * visibleHeight property, so every frame passes through _setVisibleHeight's clamping and notifies
 * the listeners.
 */
package nl.raltalin.plus.main.tablet;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

@TargetApi(11)
public class TimelineSliderView extends FrameLayout {
	
	/**
	 * Both heights stay 0 until set, and with both at 0 every visible height clamps to 0 and the
	 * view never moves.
	 */
	private int							_collapsedHeight       = 0;
	private int 						_expandedHeight        = 0;
	private ArrayList<OnSlideListener> 	_onSlideListeners  	   = new ArrayList<OnSlideListener>();
	/**
	 * ObjectAnimator finds this getter and setter by reflection from the property name
	 * visibleHeight, which is why they look unused and must keep their names and stay public.
	 */
	private Object 						_offsetProxy       	   = new Object() {
		 
		@SuppressWarnings("unused")
		public int getVisibleHeight() {
			return TimelineSliderView.this.getVisibleHeight();
		}
		
		@SuppressWarnings("unused")
		public void setVisibleHeight(int height) {
			_setVisibleHeight(height);
		}
	};
	
	// Touch
	
	private DirectionLock 	_directionLock	= DirectionLock.NONE;
	/**
	 * Raw screen coordinates from the last ACTION_DOWN; onTouchEvent updates the Y value on every
	 * move it handles.
	 */
	private int 			_prevX			= 0;
	private int 			_prevY			= 0;
	
	
	
	public TimelineSliderView(Context context) {
		super(context);
	}
	
	public TimelineSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineSliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	public int getCollapsedHeight() {
		return _collapsedHeight;
	}
	
	public void setCollapsedHeight(int collapsedHeight) {
		_collapsedHeight = collapsedHeight;
	}
	
	public int getExpandedHeight() {
		return _expandedHeight;
	}
	
	public void setExpandedHeight(int expandedHeight) {
		_expandedHeight = expandedHeight;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		boolean intercept = false;
		
		int eventX = (int) event.getRawX(); 
		int eventY = (int) event.getRawY();
		
		// Offsets are measured from the down point, since moves here do not update the previous
		// coordinates. Example: dx 3, dy 8 locks Y and takes over the gesture, while dx 8, dy 3
		// locks X, and X then holds for the rest of the gesture because the Y test requires no
		// lock.
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		  
		   case MotionEvent.ACTION_DOWN: {
			   	
			    // Reset direction lock
			  
			    _directionLock = DirectionLock.NONE;
				
			    _prevX = eventX;
			    _prevY = eventY; break;
		   }
		  
		  case MotionEvent.ACTION_MOVE: 
			  
			  // Intercept ACTION_MOVE once the Y offset is larger
			  // than the X offset, thus eliminating horizontal
			  // scrolling while in vertical motion
			  
			  int offsetX = eventX - _prevX;
			  int offsetY = eventY - _prevY;
			  
			  if(_directionLock == DirectionLock.NONE && Math.abs(offsetY) > Math.abs(offsetX)) {
				  _directionLock = DirectionLock.Y; intercept = true; break;
			  }
			  
			  // With X locked the move is left to the children; a move arriving with Y already
			  // locked falls through to the default case.
			  if(_directionLock != DirectionLock.Y) { 
				  _directionLock = DirectionLock.X; break;
			  }
		  
		   default: intercept = super.onInterceptTouchEvent(event);
		}
		
		return intercept;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean handled = true;
		
		// Raw coordinates are used because they do not change as this view's own translation
		// changes during the drag.
		int eventY = (int) event.getRawY();
		
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		  
			case MotionEvent.ACTION_MOVE: { 
          
			  // Track the previous Y value
			  // Set the visible view offset
			  // to the difference between the 
			  // current and previous Y value
		  
			  int offsetY = eventY - _prevY; 
							      		
			  _prevY = eventY;
							      
			  // Set visible height, subtract the offset because of the inverse
			  
			  _setVisibleHeight(getVisibleHeight() - offsetY); 
			  
			  break;
			}
		  
			case MotionEvent.ACTION_UP: {
			
				// Check if we passed half way yet?
			
				if(getTranslationY() > (_expandedHeight - _collapsedHeight) / 2) {
					_collapse();
				}
					else {
					_expand();
				}
				
				break;
			}
		  
		  default: handled = super.onTouchEvent(event);
		}
		
		return handled;
	}
	
	public void toggle() {
		
		// Only exactly 0, fully expanded, collapses; any other position, including mid-drag,
		// expands.
		if(getTranslationY() == 0) 
			collapse();
			else expand();
	}
	
	public int getVisibleHeight() {
		return _expandedHeight - (int) getTranslationY();
	}
	
	public float getVisiblePercentage() {
		// 0 when collapsed and 1 when expanded; example: a visible height of 146 with heights 52
		// and 240 gives 94 / 188 = 0.5. Equal heights make this float division give NaN rather
		// than throw.
		return ((float) getVisibleHeight() - getCollapsedHeight()) / ((float) getExpandedHeight() - getCollapsedHeight());
	}
	
	private void _setVisibleHeight(int height) {
		
		// Clamped so neither a drag nor an animation can move past either end.
		height = Math.max(Math.min(height, _expandedHeight), _collapsedHeight);
		
		setTranslationY(_expandedHeight - height);
		
		for(OnSlideListener listener : _onSlideListeners) {
			listener.onSlide(this, height, getVisiblePercentage());
		}
	}
	
	public void collapse() {
			
		// Skips the animation and its start and end callbacks when already collapsed; a touch
		// release calls _collapse directly and always animates.
		if(getVisibleHeight() != _collapsedHeight)
			_collapse();
	}
	
	private void _collapse() {
		
		for(OnSlideListener listener : _onSlideListeners) {
			listener.onCollapseStart(this);
		}
		
		// Animates from wherever the view is now, so it also finishes a partial drag.
		ObjectAnimator anim = ObjectAnimator.ofInt(_offsetProxy, "visibleHeight", getVisibleHeight(), _collapsedHeight);
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) { 

				for(OnSlideListener listener : _onSlideListeners) {
					listener.onCollapseEnd(TimelineSliderView.this);
				}
			}
		});
		
		anim.start();
	}

	public void expand() {
		
		if(getVisibleHeight() != _expandedHeight)
			_expand();
	}
	
	private void _expand() {
		
		for(OnSlideListener listener : _onSlideListeners) {
			listener.onExpandStart(this);
		}
		
		// Animates from wherever the view is now, so it also finishes a partial drag.
		ObjectAnimator anim = ObjectAnimator.ofInt(_offsetProxy, "visibleHeight", getVisibleHeight(), _expandedHeight);
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) { 

				for(OnSlideListener listener : _onSlideListeners) {
					listener.onExpandEnd(TimelineSliderView.this);
				}
			}
		});
		
		anim.start();
	}
	
	
	public void addOnSlideListener(OnSlideListener listener) {
		_onSlideListeners.add(listener);
	}
	
	public void removeOnSlideListener(OnSlideListener listener) {
		_onSlideListeners.remove(listener);
	}
	
	
	private enum DirectionLock {
		NONE,
		X,
		Y
	}
	
	
	public static interface OnSlideListener {
		
		void onCollapseStart(TimelineSliderView sliderView);
		void onExpandStart(TimelineSliderView sliderView);
		void onCollapseEnd(TimelineSliderView sliderView);
		void onExpandEnd(TimelineSliderView sliderView);
		void onSlide(TimelineSliderView sliderView, int visibleHeight, float visiblePercentage);
	}
	
	/**
	 * No-op implementation so a listener can override only the callbacks it needs.
	 */
	public static class SimpleOnSlideListener implements OnSlideListener {

		@Override public void onCollapseStart(TimelineSliderView sliderView) {}
		@Override public void onExpandStart(TimelineSliderView sliderView) {}
		@Override public void onCollapseEnd(TimelineSliderView sliderView) {}
		@Override public void onExpandEnd(TimelineSliderView sliderView) {}
		@Override public void onSlide(TimelineSliderView sliderView, int visibleHeight, float visiblePercentage) {}
	}
}
