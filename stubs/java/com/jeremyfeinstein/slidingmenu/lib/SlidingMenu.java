// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): a menu behind the activity's
// content; the content slides right to show it. Only what phone/MainActivity calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Only a left-side menu exists in this stub; the library's menu modes and secondary menu are
 * absent.
 */
public class SlidingMenu extends ViewGroup {
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;

	private static final int ANIMATION_DURATION = 250;
	private static final int MARGIN_DP = 48;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout _behind;
	private final FrameLayout _above;
	private int _behindOffset;
	private Drawable _shadow;
	private int _shadowWidth;
	private int _touchModeAbove = -1;
	private final int _marginWidth;
	private final int _touchSlop;

	private boolean _menuShowing;
	private boolean _settledOpen;
	private ValueAnimator _animator;
	private OnOpenedListener _onOpenedListener;
	private OnClosedListener _onClosedListener;

	private boolean _tracking;
	private boolean _dragging;
	private float _downX;
	private float _downOffset;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		_behind = new FrameLayout(context);
		_behind.setVisibility(View.INVISIBLE);
		_above = new FrameLayout(context);
		addView(_behind);
		addView(_above);
		_marginWidth = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	//------------------------------------------------------------------------
	// Setup
	//------------------------------------------------------------------------
	/**
	 * Moves the activity's content view into this menu (above the menu) and puts this menu in its
	 * place. Only SLIDING_CONTENT exists: the window decoration stays where it is.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// The slide style argument is never read, so every value acts as SLIDING_CONTENT, unlike
		// SlidingMenu, which for SLIDING_WINDOW slides the whole window decoration, action bar
		// included.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		_above.addView(content);
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The content gets the window background, so the menu does not show through it.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (background != 0) {
			_above.setBackgroundResource(background);
		}
	}

	public void setMenu(int layoutResId) {
		_behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, _behind, true);
	}

	/** How many pixels of the content stay in view while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		_behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		_shadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		_shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/** TOUCHMODE_MARGIN: a drag starting at the left edge of the content opens the menu. */
	public void setTouchModeAbove(int mode) {
		_touchModeAbove = mode;
	}

	/** The menu never fades here; the caller turns fading off. */
	public void setFadeEnabled(boolean enabled) {
	}

	/** The menu never moves here (a scale of 0); the caller sets 0. */
	public void setBehindScrollScale(float scale) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		_onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		_onClosedListener = listener;
	}

	//------------------------------------------------------------------------
	// State
	//------------------------------------------------------------------------
	public boolean isMenuShowing() {
		return _menuShowing;
	}

	public void showMenu(boolean animate) {
		_menuShowing = true;
		_behind.setVisibility(View.VISIBLE);
		_slideTo(_behindWidth(), animate);
	}

	public void showContent() {
		_menuShowing = false;
		_slideTo(0, true);
	}

	private int _behindWidth() {
		return Math.max(0, getWidth() - _behindOffset);
	}

	private void _setOffset(float offset) {
		_above.setTranslationX(offset);
		invalidate();
	}

	private void _slideTo(float target, boolean animate) {
		ValueAnimator old = _animator;
		_animator = null;
		if (old != null) {
			old.cancel();
		}

		if (!animate || getWidth() == 0) {
			_settled();
			return;
		}

		final ValueAnimator animator = ValueAnimator.ofFloat(_above.getTranslationX(), target);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				_setOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (_animator == animator) {
					_animator = null;
					_settled();
				}
			}
		});
		_animator = animator;
		animator.start();
	}

	/** Called when a slide has come to rest; fires the listener when the state changed. */
	private void _settled() {
		// The size may have changed while sliding.
		_setOffset(_menuShowing ? _behindWidth() : 0);
		if (!_menuShowing) {
			_behind.setVisibility(View.INVISIBLE);
		}
		if (_settledOpen == _menuShowing) {
			return;
		}
		_settledOpen = _menuShowing;
		if (_menuShowing && _onOpenedListener != null) {
			_onOpenedListener.onOpened();
		} else if (!_menuShowing && _onClosedListener != null) {
			_onClosedListener.onClosed();
		}
	}

	//------------------------------------------------------------------------
	// Layout and drawing
	//------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		_behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - _behindOffset), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		_above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		_behind.layout(0, 0, Math.max(0, width - _behindOffset), height);
		_above.layout(0, 0, width, height);
		if (_animator == null && !_dragging) {
			_setOffset(_menuShowing ? _behindWidth() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (_shadow != null && _shadowWidth > 0) {
			int right = (int) _above.getTranslationX();
			_shadow.setBounds(right - _shadowWidth, 0, right, getHeight());
			_shadow.draw(canvas);
		}
	}

	//------------------------------------------------------------------------
	// Touch: drag from the content's left margin to open; tap or drag the content to close
	//------------------------------------------------------------------------
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_dragging = false;
			_downX = ev.getX();
			_downOffset = _above.getTranslationX();
			if (_menuShowing) {
				_tracking = _downX >= _downOffset;
			} else {
				// Only TOUCHMODE_MARGIN lets a drag open the menu here; any other mode, including
				// the starting value of -1, means no drag-to-open. SlidingMenu also has
				// TOUCHMODE_FULLSCREEN, where a drag anywhere on the content opens the menu.
				_tracking = _touchModeAbove == TOUCHMODE_MARGIN && _downX < _marginWidth;
			}
			return _menuShowing && _tracking;

		case MotionEvent.ACTION_MOVE:
			return _tracking && _startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!_tracking) {
			return false;
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (_dragging || _startDrag(ev)) {
				float offset = _downOffset + ev.getX() - _downX;
				_setOffset(Math.max(0, Math.min(_behindWidth(), offset)));
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_tracking = false;
			if (_dragging) {
				_dragging = false;
				if (_above.getTranslationX() > _behindWidth() / 2) {
					showMenu(true);
				} else {
					showContent();
				}
			} else if (_menuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			break;
		}
		return true;
	}

	private boolean _startDrag(MotionEvent ev) {
		if (Math.abs(ev.getX() - _downX) > _touchSlop) {
			ValueAnimator old = _animator;
			_animator = null;
			if (old != null) {
				old.cancel();
			}
			_dragging = true;
			_downX = ev.getX();
			_downOffset = _above.getTranslationX();
			_behind.setVisibility(View.VISIBLE);
		}
		return _dragging;
	}
}
