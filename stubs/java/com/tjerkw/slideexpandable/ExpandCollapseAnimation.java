// Stand-in for SlideExpandableListView's ExpandCollapseAnimation (com.tjerkw.slideexpandable):
// grows a view from height 0 to its measured height (EXPAND, made visible at once) or shrinks it
// to 0 (COLLAPSE, GONE at the end).
package com.tjerkw.slideexpandable;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {
	public static final int EXPAND = 0;
	public static final int COLLAPSE = 1;

	private final View _view;
	private final int _type;
	private final int _height;

	public ExpandCollapseAnimation(View view, int duration, int type) {
		_view = view;
		_type = type;
		setDuration(duration);

		if (type == EXPAND) {
			View parent = (View) view.getParent();
			int width = parent == null ? 0 : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			_height = view.getMeasuredHeight();
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
			view.requestLayout();
		} else {
			_height = view.getHeight();
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1f) {
			float fraction = _type == EXPAND ? interpolatedTime : 1f - interpolatedTime;
			_view.getLayoutParams().height = (int) (_height * fraction);
		} else {
			// At rest the view sizes itself again, so later content changes show.
			_view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (_type == COLLAPSE) {
				_view.setVisibility(View.GONE);
			}
		}
		_view.requestLayout();
	}
}
