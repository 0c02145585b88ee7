// Stand-in for PullToRefresh (com.handmark.pulltorefresh.library): a vertical layout with a label
// header above a scrollable view. Pulling down while the view is at its top shows the header;
// releasing past the threshold calls OnRefreshListener.onRefresh until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Only pulling down from the top is supported in this stub; the library's modes for pulling from
 * the end or both ends are absent.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int HEADER_HEIGHT_DP = 60;
	private static final float FRICTION = 2f;

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T _refreshableView;
	private final LinearLayout _header;
	private final ProgressBar _progress;
	private final TextView _label;
	private final int _headerHeight;
	private final int _touchSlop;

	/**
	 * The labels stay null until their setters run, so the header shows no text by default, unlike
	 * PullToRefresh, which supplies default pull, release and refreshing texts.
	 */
	private String _pullLabel;
	private String _releaseLabel;
	private String _refreshingLabel;
	private OnRefreshListener<T> _onRefreshListener;

	private boolean _refreshing;
	private boolean _pulling;
	private float _downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		_headerHeight = (int) (HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		_header = new LinearLayout(context);
		_header.setGravity(Gravity.CENTER);
		_progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		_progress.setVisibility(View.GONE);
		_header.addView(_progress);
		_label = new TextView(context);
		_label.setPadding(_headerHeight / 6, 0, 0, 0);
		_header.addView(_label);
		addView(_header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		_refreshableView = _createRefreshableView(context);
		addView(_refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** Creates the scrollable view. */
	protected abstract T _createRefreshableView(Context context);

	/** True when the scrollable view shows its top, so a pull down starts a refresh. */
	protected abstract boolean _isReadyForPull();

	public final T getRefreshableView() {
		return _refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		_onRefreshListener = listener;
	}

	public void setPullLabel(String label) {
		_pullLabel = label;
	}

	public void setReleaseLabel(String label) {
		_releaseLabel = label;
	}

	public void setRefreshingLabel(String label) {
		_refreshingLabel = label;
		if (_refreshing) {
			_label.setText(label);
		}
	}

	/** Hides the header again; harmless when no refresh is running. */
	public void onRefreshComplete() {
		// In this stub the header snaps shut at once, unlike the library, which scrolls it back
		// smoothly.
		_refreshing = false;
		_progress.setVisibility(View.GONE);
		_setHeaderHeight(0);
	}

	//------------------------------------------------------------------------
	// Touch
	//------------------------------------------------------------------------
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_pulling = false;
			_downY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			_checkPullStart(ev);
			break;
		}
		return _pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_pulling = false;
			_downY = ev.getY();
			return true;

		case MotionEvent.ACTION_MOVE:
			if (_pulling || _checkPullStart(ev)) {
				int height = (int) Math.max(0, (ev.getY() - _downY) / FRICTION);
				_setHeaderHeight(height);
				_label.setText(height >= _headerHeight ? _releaseLabel : _pullLabel);
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (_pulling) {
				_pulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && _header.getLayoutParams().height >= _headerHeight) {
					_startRefresh();
				} else {
					_setHeaderHeight(0);
				}
			}
			return true;
		}
		return false;
	}

	private boolean _checkPullStart(MotionEvent ev) {
		if (!_pulling && !_refreshing && ev.getY() - _downY > _touchSlop && _isReadyForPull()) {
			_pulling = true;
			_downY = ev.getY();
		}
		return _pulling;
	}

	private void _startRefresh() {
		_refreshing = true;
		_setHeaderHeight(_headerHeight);
		_label.setText(_refreshingLabel);
		_progress.setVisibility(View.VISIBLE);
		if (_onRefreshListener != null) {
			_onRefreshListener.onRefresh(this);
		}
	}

	private void _setHeaderHeight(int height) {
		_header.getLayoutParams().height = height;
		_header.requestLayout();
	}
}
