package com.melrerel.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrerel.MelrerelManager;

import java.util.Date;

/**
 * ListView whose first row is the pull_to_refresh_header layout, so the rows of the adapter start
 * at position 1. Pulling the list down from its top and releasing it calls
 * OnRefreshListener.onRefresh; onRefreshComplete() brings the header back to its first state.
 */
public class PullToRefreshListView extends ListView {

	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/**
	 * How far (in dp) the list must be pulled down before a release refreshes it
	 */
	private static final int PULL_DISTANCE_DP = 60;

	private OnRefreshListener mOnRefreshListener;

	private View mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;

	private int mRefreshState;
	private int mPullDistance;
	private float mDownY = -1;

	/**
	 * Interface definition for a callback to be invoked when the list should be refreshed.
	 */
	public interface OnRefreshListener {
		/**
		 * Called when the list should be refreshed; the caller ends it with onRefreshComplete().
		 */
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mRefreshView = LayoutInflater.from(context).inflate(MelrerelManager.getResourceId("pull_to_refresh_header"), this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(MelrerelManager.getResourceId("pull_to_refresh_text"));
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(MelrerelManager.getResourceId("pull_to_refresh_image"));
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(MelrerelManager.getResourceId("pull_to_refresh_progress"));
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(MelrerelManager.getResourceId("pull_to_refresh_updated_at"));

		mPullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);

		addHeaderView(mRefreshView);
		resetHeader();
	}

	/**
	 * Register a callback to be invoked when this list should be refreshed.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Resets the header to its first state, after a refresh has ended.
	 */
	public void onRefreshComplete() {
		resetHeader();
		mRefreshViewLastUpdated.setText("Updated " + DateFormat.format("h:mmaa", new Date()));
		mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull only counts when it starts with the header in sight
				mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mDownY >= 0) {
					float pulled = event.getY() - mDownY;
					mRefreshView.setPadding(0, (int) Math.max(0, pulled / 2), 0, 0);
					setRefreshState(pulled > mPullDistance ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDownY = -1;
				if (mRefreshState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					mRefreshView.setPadding(0, 0, 0, 0);
					setRefreshState(REFRESHING);
					if (mOnRefreshListener != null)
						mOnRefreshListener.onRefresh();
				}
				else
					resetHeader();
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void resetHeader() {
		mDownY = -1;
		mRefreshView.setPadding(0, 0, 0, 0);
		setRefreshState(PULL_TO_REFRESH);
	}

	private void setRefreshState(int state) {
		mRefreshState = state;
		if (state == REFRESHING) {
			mRefreshViewText.setText("Loading...");
			mRefreshViewImage.setVisibility(View.GONE);
			mRefreshViewProgress.setVisibility(View.VISIBLE);
		}
		else {
			mRefreshViewText.setText(state == RELEASE_TO_REFRESH ? "Release to refresh" : "Pull down to refresh");
			mRefreshViewImage.setVisibility(View.VISIBLE);
			mRefreshViewProgress.setVisibility(View.GONE);
		}
	}
}
