/*
 * Extends ExpandableListView with a pull-down header that starts a refresh and a pull-up footer
 * that starts loading more, both driven from onTouchEvent. onScroll records the first and last
 * visible positions, and onTouchEvent uses them to decide when a drag begins at the top or bottom
 * edge. The drag distance divided by RATIO then moves the hidden header or footer into view
 * through its top padding. Each edge runs its own state machine, and changeHeaderViewByState or
 * changeFooterViewByState redraws that view for its new state. After a listener callback the host
 * must call onRefreshComplete or onLoadMoreComplete to return that edge to DONE, and setAdapter
 * lets a plain BaseAdapter act as a list of childless groups.
 */
package com.zalmerio.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmerio.base.MyLogger;
import com.zensaro.teachers.R;

/**
 * The view registers itself as its own scroll listener in init, so a later setOnScrollListener
 * call from outside would replace it and stop firstItemIndex and lastItemIndex from updating.
 */
public class MyPullRefreshExListView extends ExpandableListView implements
		AbsListView.OnScrollListener {

	private final static String TAG = ".PullRefreshListView";
	private final static boolean DEBUG = false;

	/**
	 * These states are shared by the header and footer machines, and the footer reuses the RELEASE
	 * and PULL names for its pull-up states. A pull moves DONE to PULL_To_REFRESH to
	 * RELEASE_To_REFRESH, then to REFRESHING on release, and back to DONE on a short release or a
	 * completion call.
	 */
	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;
	private final static int RATIO = 3; // 实际的padding的距离与界面上偏移距离的比例
	private LayoutInflater inflater;
	private LinearLayout headView;
	private TextView tipsTextview_head;
	private ProgressBar progressBar_head;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private int head_state = DONE;

	// 判断是否刷新
	private boolean isRefreshable;
	// 是否已记录下拉的起始位置
	private boolean isHeadRecored;
	/**
	 * Set when a pull first crosses into the release state, and cleared on ACTION_UP or when the
	 * state falls back to PULL_To_REFRESH; the header and footer share this one flag.
	 */
	private boolean isBack;
	private int headContentWidth;
	/**
	 * This is measured once in init. A top padding of minus this value hides the header, and the
	 * header is fully shown once the scaled drag reaches this value.
	 */
	private int headContentHeight;
	/**
	 * Holds the Y where the current drag was first seen at an edge; the header and footer code
	 * both write this one field and measure their drag distance from it.
	 */
	private int startY;
	private int firstItemIndex;
	// 下拉刷新监听器
	private OnRefreshListener refreshListener;

	private int foot_state = DONE;
	private LinearLayout footView;
	private TextView tipsTextview_foot;
	private ProgressBar progressBar_foot;
	private int footContentWidth;
	private int footContentHeight;
	// 最后一个可见项的position
	private int lastItemIndex;
	private boolean isLoadable;
	/**
	 * True from the first DOWN or MOVE seen while the last position is visible until ACTION_UP;
	 * footer dragging is ignored while it is false.
	 */
	private boolean isFootRecored;
	// 上拉加载监听器
	private OnLoadMoreListener loadMoreListener;

	public MyPullRefreshExListView(Context context) {
		super(context);
		init(context);
	}

	public MyPullRefreshExListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("InflateParams")
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		// 初始化头部
		headView = (LinearLayout) inflater.inflate(
				R.layout.list_item_refreshing, null);
		progressBar_head = (ProgressBar) headView
				.findViewById(R.id.progressBar1);
		tipsTextview_head = (TextView) headView.findViewById(R.id.text);
		// Measuring before the view is attached gives its natural height, so the header can be
		// hidden from the start by a negative top padding of that height.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headContentWidth = headView.getMeasuredWidth();
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		MyLogger.v(DEBUG, TAG, "headView width:" + headContentWidth + " height:" + headContentHeight);
		// Passing false makes the header row unselectable.
		addHeaderView(headView, null, false);

		// 初始化尾部
		footView = (LinearLayout) inflater
				.inflate(R.layout.list_item_loading, null);
		progressBar_foot = (ProgressBar) footView
				.findViewById(R.id.progressBar1);
		tipsTextview_foot = (TextView) footView.findViewById(R.id.text);
		measureView(footView);
		footContentHeight = footView.getMeasuredHeight();
		footContentWidth = footView.getMeasuredWidth();
		footView.setPadding(0, -1 * footContentHeight, 0, 0);
		footView.invalidate();
		MyLogger.v(DEBUG, TAG, "footView width:" + footContentWidth + " height:" + footContentHeight);
		addFooterView(footView, null, false);

		// Without this registration firstItemIndex and lastItemIndex would stay 0, and the edge
		// checks in onTouchEvent would be wrong.
		setOnScrollListener(this);

		// 设置动画
		// 箭头向上转
		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// The arrow flips 180 degrees about its centre at linear speed over 250 ms, and fillAfter
		// keeps the final angle; the reverse animation below turns it back in 200 ms.
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		// 箭头向下转
		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		head_state = DONE;
		// Pull-to-refresh stays off until setOnRefreshListener supplies a listener; isLoadable
		// likewise starts false.
		isRefreshable = false;
	}

	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		// Positions count the header row, so this is 0 only while the refresh header sits at the
		// top of the visible range.
		firstItemIndex = firstVisiableItem;
		lastItemIndex = view.getLastVisiblePosition();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Updates the pull states and then always passes the event to the ListView and returns its
	 * result, so normal scrolling continues during a pull. The header block runs first and the
	 * footer block second on the same event, each only when its listener is set.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) { // 允许下拉刷新
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag is tracked only if it starts while the top row is visible; otherwise the
				// MOVE branch begins tracking once scrolling reaches the top.
				if (firstItemIndex == 0 && !isHeadRecored) {
					isHeadRecored = true;
					startY = (int) event.getY();
					MyLogger.v(DEBUG, TAG, "在down时记录当前位置‘");
				}
				break;

			case MotionEvent.ACTION_UP:

				// On release, a pull short of the threshold snaps back to DONE, and one past it
				// enters REFRESHING and calls the listener. A release during REFRESHING changes
				// nothing, so the header stays shown.
				if (isHeadRecored && head_state != REFRESHING
						&& head_state != LOADING) { // 执行刷新操作
					if (head_state == PULL_To_REFRESH) { // 下拉刷新，但是没有松开
						head_state = DONE;
						changeHeaderViewByState();
						MyLogger.v(DEBUG, TAG, "由下拉状态，到done状态");
					} else if (head_state == RELEASE_To_REFRESH) {// 放开刷新
						head_state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
						MyLogger.v(DEBUG, TAG, "由松开状态，到刷新状态");
					}
				}
				// Reset on every release so the next gesture records a fresh startY.
				isHeadRecored = false;
				isBack = false;

				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// Starting to track during a move covers a drag that began lower and scrolled the
				// list up to the top.
				if (!isHeadRecored && firstItemIndex == 0) {
					MyLogger.v(DEBUG, TAG, "在move时候记录下位置");
					isHeadRecored = true;
					startY = tempY;
				}
				if (head_state != REFRESHING && isHeadRecored
						&& head_state != LOADING) {

					// 可以松开刷新了
					if (head_state == RELEASE_To_REFRESH) {
						// Keeping position 0 selected holds the list at the top while the header
						// is revealed.
						setSelection(0);
						// 往上推了，推到了屏幕足够掩盖headView的地步，但还没有全部盖住headView
						if (((tempY - startY) / RATIO < headContentHeight)
								&& (tempY - startY) > 0) {
							// Dragging back so the scaled distance drops under the header height
							// returns to the pull state without a refresh.
							head_state = PULL_To_REFRESH;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到下拉状态");
						}
						// 一下子推到顶，没有真正的滑动
						else if (tempY - startY <= 0) {
							head_state = DONE;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到done状态");
						}
						// 往下拉了，或者还没有推到屏幕足以覆盖headView的地步
						else {
							// Example with headContentHeight 60: a 240 px drag gives 240/3 = 80,
							// so the top padding is 80 - 60 = 20 and the header stretches 20 px
							// past its height; integer division drops remainders.
							headView.setPadding(0,
									(tempY - startY) / RATIO - headContentHeight,
									0, 0);
						}
					}
					// 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态
					else if (head_state == PULL_To_REFRESH) {
						setSelection(0);
						// 下拉到可以进入RELEASE_TO_REFRESH的状态
						if ((tempY - startY) / RATIO >= headContentHeight) {
							// Example with headContentHeight 60: a 180 px drag gives 180/3 = 60,
							// which meets the height, so a release now would refresh; a 179 px
							// drag gives 59 and stays in the pull state.
							head_state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由下拉状态，到松开状态");
						}
						// 上推到顶了
						else if (tempY - startY <= 0) {
							head_state = DONE;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由下拉状态，到done状态");
						}
						// 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态
						else {
							// For a partial reveal, a 90 px drag with height 60 gives -60 + 30 =
							// -30, which shows the lower half of the header.
							headView.setPadding(
									0,
									-1
											* headContentHeight
											+ (tempY - startY) / RATIO, 0, 0);
						}
					} else if (head_state == DONE) {
						// Any downward movement from DONE starts a pull; the padding follows on
						// the next MOVE.
						if (tempY - startY > 0) {
							head_state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
				}
			default:
				break;
			}
		}
		if (isLoadable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// getCount() includes the header and footer rows, so this check passes when the
				// footer row is the last visible position.
				if (lastItemIndex == getCount() - 1 && !isFootRecored) {
					isFootRecored = true;
					// This writes the same startY the header uses, so the footer's distance is
					// measured from this DOWN.
					startY = (int) event.getY();
					MyLogger.v(DEBUG, TAG, "在up时候记录当前位置‘");
				}
				break;

			case MotionEvent.ACTION_UP:

				// Mirrors the header release: a short pull returns to DONE, and a pull past the
				// threshold shows the spinner and calls onLoadMore.
				if (isFootRecored && foot_state != REFRESHING
						&& foot_state != LOADING) { // 执行加载操作
					if (foot_state == PULL_To_REFRESH) { // 上拉加载，但是没有松开
						foot_state = DONE;
						changeFooterViewByState();
						MyLogger.v(DEBUG, TAG, "由上拉状态，到done状态");
					} else if (foot_state == RELEASE_To_REFRESH) {// 放开加载
						foot_state = REFRESHING;
						changeFooterViewByState();
						onLoadMore();
						MyLogger.v(DEBUG, TAG, "由松开状态，到刷新状态");
					}
				}
				isFootRecored = false;
				isBack = false;

				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isFootRecored && lastItemIndex == getCount() - 1) {
					MyLogger.v(DEBUG, TAG, "在move时候记录下位置");
					isFootRecored = true;
					startY = tempY;
				}

				if (foot_state != REFRESHING && isFootRecored
						&& foot_state != LOADING) {

					// 可以松开加载了
					if (foot_state == RELEASE_To_REFRESH) {
						// Keeps the list pinned to its last row while the footer is pulled up.
						setSelection(getCount() - 1);
						// 往回拉了，但还没有全部盖住footerView
						if (((startY - tempY) / RATIO < footContentHeight)
								&& (startY - tempY) > 0) {
							foot_state = PULL_To_REFRESH;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到上拉状态");
						}
						// 一下子拉回原位，没有真正的滑动
						else if (startY - tempY <= 0) {
							foot_state = DONE;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到done状态");
						}
						// 继续上拉
						else {
							// Here the distance is startY - tempY because the finger moves up.
							// Example with footContentHeight 50: 180 px up gives 60, so the
							// padding is 60 - 50 = 10.
							footView.setPadding(0,
									(startY - tempY) / RATIO - footContentHeight, 0, 0);
						}
					}
					// 还没有到达显示松开加载的时候,DONE或者是PULL_To_REFRESH状态
					else if (foot_state == PULL_To_REFRESH) {
						setSelection(getCount() - 1);
						// 上拉到可以进入RELEASE_TO_REFRESH的状态
						if ((startY - tempY) / RATIO >= footContentHeight) {
							// Example with footContentHeight 50: 150 px up gives 150/3 = 50, which
							// meets the height, so a release now triggers onLoadMore.
							foot_state = RELEASE_To_REFRESH;
							isBack = true;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由上拉状态，到松开状态");
						}
						// 拉回原位了
						else if (startY - tempY <= 0) {
							foot_state = DONE;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由上拉状态，到done状态");
						}
						// 还没有到达显示松开加载的时候,DONE或者是PULL_To_REFRESH状态
						else {
							footView.setPadding(
									0,
									-1
											* footContentHeight
											+ (startY - tempY) / RATIO, 0, 0);
						}
					} else if (foot_state == DONE) {
						// Any upward movement from DONE starts the footer pull.
						if (startY - tempY > 0) {
							foot_state = PULL_To_REFRESH;
							changeFooterViewByState();
						}
					}
				}
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The pull states show a hint and hide the spinner, leaving padding to onTouchEvent.
	 * REFRESHING sets zero padding so the whole header stays visible with the spinner, and DONE
	 * hides it again with negative padding.
	 */
	private void changeHeaderViewByState() {
		switch (head_state) {
		case RELEASE_To_REFRESH:
			progressBar_head.setVisibility(View.GONE);
			tipsTextview_head.setVisibility(View.VISIBLE);
			tipsTextview_head.setText("↑  松开后获取");
			MyLogger.v(DEBUG, TAG, "当前状态，松开");
			break;
		case PULL_To_REFRESH:
			progressBar_head.setVisibility(View.GONE);
			tipsTextview_head.setVisibility(View.VISIBLE);
			tipsTextview_head.setText("↓  获取最新");
			if (isBack) {
				isBack = false;
			}
			MyLogger.v(DEBUG, TAG, "当前状态，下拉");
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar_head.setVisibility(View.VISIBLE);
			tipsTextview_head.setText("正在获取...");
			MyLogger.v(DEBUG, TAG, "当前状态,正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar_head.setVisibility(View.GONE);
			tipsTextview_head.setText("↓  获取最新");
			MyLogger.v(DEBUG, TAG, "当前状态，done");
			break;
		default:
			break;
		}
	}

	/**
	 * Same layout rules as the header, with the hint arrows reversed for an upward pull.
	 */
	private void changeFooterViewByState() {
		switch (foot_state) {
		case RELEASE_To_REFRESH:
			progressBar_foot.setVisibility(View.GONE);
			tipsTextview_foot.setVisibility(View.VISIBLE);
			tipsTextview_foot.setText("↓  松开后加载");
			MyLogger.v(DEBUG, TAG, "当前状态，松开");
			break;
		case PULL_To_REFRESH:
			progressBar_foot.setVisibility(View.GONE);
			tipsTextview_foot.setVisibility(View.VISIBLE);
			tipsTextview_foot.setText("↑  加载更多");
			if (isBack) {
				isBack = false;
			}
			MyLogger.v(DEBUG, TAG, "当前状态，上拉");
			break;
		case REFRESHING:
			footView.setPadding(0, 0, 0, 0);
			progressBar_foot.setVisibility(View.VISIBLE);
			tipsTextview_foot.setText("正在加载...");
			MyLogger.v(DEBUG, TAG, "当前状态,正在刷新...");
			break;
		case DONE:
			footView.setPadding(0, -1 * footContentHeight, 0, 0);
			progressBar_foot.setVisibility(View.GONE);
			tipsTextview_foot.setText("↑  加载更多");
			MyLogger.v(DEBUG, TAG, "当前状态，done");
			break;
		default:
			break;
		}
	}

	// 设置当前ListView处于下拉刷新状态，监听器可以从接口回调获取事件
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// A null listener turns pull-to-refresh off, so touches no longer move the header.
		isRefreshable = (refreshListener == null) ? false : true;
	}

	/**
	 * The host must call this after its refresh work. Until it does, head_state stays REFRESHING
	 * and later pulls on the header are ignored.
	 */
	public void onRefreshComplete() {
		head_state = DONE;
		changeHeaderViewByState();
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
		isLoadable = (loadMoreListener == null) ? false : true;
	}

	/**
	 * Until this is called, foot_state stays REFRESHING and the footer ignores further pulls.
	 */
	public void onLoadMoreComplete() {
		foot_state = DONE;
		changeFooterViewByState();
	}

	private void onLoadMore() {
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Measures a view that is not yet attached so that its natural size can be read from
	 * getMeasuredHeight; the view gets MATCH_PARENT by WRAP_CONTENT params if it has none.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			// 初始化高低布局参数
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// 生成子控件的宽度规则
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; MATCH_PARENT or WRAP_CONTENT fall through
		// to UNSPECIFIED, so the content decides the height.
		if (lpHeight > 0) {
			// 指定
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		// 测量子控件的宽高
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Java picks this overload for arguments whose static type is BaseAdapter or a subclass; other
	 * adapter types go to ExpandableListView's own setAdapter methods.
	 */
	public void setAdapter(final BaseAdapter adapter) {
		// Each row of the plain adapter is shown as a group with no children.
		super.setAdapter(new BaseExpandableListAdapter() {
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				// Forwarding observers lets the wrapped adapter's notifyDataSetChanged reach this
				// list directly.
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public int getGroupCount() {
				return adapter.getCount();
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// Returning zero makes every group childless, so expanding a group shows nothing
				// more.
				return 0;
			}

			@Override
			public Object getGroup(int groupPosition) {
				return adapter.getItem(groupPosition);
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return null;
			}

			@Override
			public long getGroupId(int groupPosition) {
				return adapter.getItemId(groupPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return 0;
			}

			@Override
			public boolean hasStableIds() {
				return adapter.hasStableIds();
			}

			@Override
			public int getGroupTypeCount() {
				// Forwarding view types lets the list recycle group views by the wrapped adapter's
				// own types.
				return adapter.getViewTypeCount();
			}

			@Override
			public int getGroupType(int groupPosition) {
				return adapter.getItemViewType(groupPosition);
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				// isExpanded is ignored; each group row is simply the wrapped adapter's row view.
				return adapter.getView(groupPosition, convertView, parent);
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				return null;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return false;
			}

			@Override
			public boolean isEmpty() {
				return adapter.isEmpty();
			}
		});
	}

	/**
	 * Interface definition for a callback to be invoked when list should be
	 * refreshed.
	 */
	public interface OnRefreshListener {
		/**
		 * Runs from onTouchEvent when a header pull past the threshold is released; call
		 * onRefreshComplete when the work is done.
		 */
		public void onRefresh();
	}

	/**
	 * Interface definition for a callback to be invoked when list should be
	 * appended.
	 */
	public interface OnLoadMoreListener {
		/**
		 * Runs from onTouchEvent when a footer pull past the threshold is released; call
		 * onLoadMoreComplete when the work is done.
		 */
		public void onLoadMore();
	}
}
