/*
 * Adds pull-down-to-refresh and pull-up-to-load-more to a ListView. init inflates a header row and
 * a footer row, measures each, and hides it with a negative top padding equal to its height.
 * onScroll caches the first and last visible positions, and onTouchEvent uses them to start a drag
 * only at the top or bottom edge. During a drag, the distance divided by RATIO sets the padding
 * and moves each row's state through DONE, PULL_To_REFRESH and RELEASE_To_REFRESH; releasing in
 * the last of these moves it to REFRESHING, which calls the registered listener. The caller must
 * then call onRefreshComplete or onLoadMoreComplete to return that row to DONE and hide it again.
 */
package com.zalmerio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmerio.base.MyLogger;
import com.zensaro.teachers.R;

//刷新列表
public class MyPullRefreshListView extends ListView implements AbsListView.OnScrollListener
{
	private final static String TAG = ".MyPullRefreshListView";
	private final static boolean DEBUG=false;
	/**
	 * Finger travel is divided by this before it becomes padding, so a 60-pixel row needs a
	 * 180-pixel drag to reach the release threshold.
	 */
	private final static int RATIO = 3;
	// 刷新是否有效标志
	private boolean isRefreshable;		
	//加载更多是否有效标志
	private boolean isLoadable;
	//header布局
	private LinearLayout headView;				
	//footer布局
	private LinearLayout footView;	
	//header布局进度显示
	private ProgressBar progressBar_head;					
	//footer布局进度显示
	private ProgressBar progressBar_foot;					
	//header布局提示文字显示
	private TextView tipsTextview_head;					
	//footer布局提示文字显示
	private TextView tipsTextview_foot;					
	//屏幕首行位置
	private int firstItemIndex;			
	//屏幕最后一行位置
	private int lastItemIndex;			
	//header布局初始高度
	private int headContentHeight;				
	//footer布局初始高度
	private int footContentHeight;				
	//点击时候的纵坐标位置
	private int startY;					
	//HEAD状态标记
	private static final int RELEASE_To_REFRESH = 0;		
	/**
	 * The row is partly pulled out but below the release threshold, so letting go returns it to
	 * DONE.
	 */
	private static final int PULL_To_REFRESH = 1;			
	private static final int REFRESHING = 2;				
	/**
	 * The row is hidden by negative padding and no drag or request is in progress.
	 */
	private static final int DONE = 3;					
	/**
	 * Starts at DONE and is changed by onTouchEvent, doRefresh and onRefreshComplete.
	 */
	private int head_state = DONE;
	//FOOT状态标记
	private static final int LOADING = 4;					
	/**
	 * The footer reuses the header's constants, and REFRESHING here means a load is in progress.
	 */
	private int foot_state = DONE;
	//下拉反弹状态
	private boolean isBack;							
	//头部是否在点击第一项时候可拉动标记
	private boolean isHeadRecored;							
	//底部是否在最后一行可拉动标记
	private boolean isFootRecored;	

	//刷新监听
	private OnRefreshListener refreshListener;	
	//加载更多监听
	private OnLoadMoreListener loadMoreListener;

	//刷新监听接口
	public interface OnRefreshListener
	{
		/**
		 * Called once the header enters REFRESHING; the implementer must call onRefreshComplete
		 * when finished.
		 */
		public void onRefresh();
	}

	//加载更多监听接口
	public interface OnLoadMoreListener
	{
		/**
		 * Called once the footer enters REFRESHING; the implementer must call onLoadMoreComplete
		 * when finished.
		 */
		public void onLoadMore();
	}

	public MyPullRefreshListView(Context context)
	{
		super(context);
		// Both constructors share init, so the header and footer are added before any adapter can
		// be set.
		init(context);
	}

	public MyPullRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	/**
	 * 填充headView和footView组件
	 * @param context 上下文
	 */
	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// 加载header布局
		headView = (LinearLayout) inflater.inflate(R.layout.list_item_refreshing, null);		
		progressBar_head = (ProgressBar) headView.findViewById(R.id.progressBar1);
		tipsTextview_head = (TextView) headView.findViewById(R.id.text);
		// The row is not attached yet, so it is measured directly to learn its natural height.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		int headContentWidth = headView.getMeasuredWidth();
		// A negative top padding equal to the measured height pushes the content fully out of
		// view; for example, height 60 gives padding -60.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);									
		headView.invalidate();
		MyLogger.v(DEBUG, TAG, "headView width:" + headContentWidth + " height:" + headContentHeight);
		// Added as a non-selectable header, so it is position 0, and firstItemIndex 0 means the
		// list is at its top.
		this.addHeaderView(headView, null, false);
		// 加载footer布局
		footView = (LinearLayout) inflater.inflate(R.layout.list_item_loading, null);			
		progressBar_foot = (ProgressBar) footView.findViewById(R.id.progressBar1);
		tipsTextview_foot = (TextView) footView.findViewById(R.id.text);
		measureView(footView);
		footContentHeight = footView.getMeasuredHeight();
		int footContentWidth = footView.getMeasuredWidth();
		footView.setPadding(0, -1 * footContentHeight, 0, 0);					
		footView.invalidate();
		MyLogger.v(DEBUG, TAG, "footView width:" + footContentWidth + " height:" + footContentHeight);
		// The footer is the last position, so lastItemIndex == getCount() - 1 means the list is
		// scrolled to its end.
		this.addFooterView(footView, null, false);
		// 对滚动状态标记
		setOnScrollListener(this);
		/*
		 * headView 动画
		 */
		RotateAnimation animation = new RotateAnimation(0, -180
				, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		// headView 反向动画
		RotateAnimation reverseAnimation = new RotateAnimation(-180, 0
				, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		//激活状态
		head_state = DONE;
		// Pulling stays off until setOnRefreshListener supplies a listener.
		isRefreshable = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem
			, int visibleItemCount, int totalItemCount)
	{
		// Cached for onTouchEvent, which uses these to tell whether the list is at an edge.
		// Calling setOnScrollListener with another listener replaces this one and stops the
		// updates.
		firstItemIndex = firstVisiableItem;
		lastItemIndex = view.getLastVisiblePosition();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The header and footer blocks both run for every event and share startY and isBack; each
		// block acts only while its listener is set.
		if (isRefreshable)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// A drag is armed only if the list is at its top when the finger goes down, and
				// startY becomes the origin for all later distances.
				if (firstItemIndex == 0 && !isHeadRecored)
				{
					isHeadRecored = true;
					startY = (int) event.getY();
					MyLogger.v(DEBUG, TAG, "在down时记录当前位置‘");
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release below the threshold snaps back to DONE, and a release past it starts a
				// refresh; a header already REFRESHING ignores the release.
				if (isHeadRecored && head_state != REFRESHING && head_state != LOADING)
				{
					if (head_state == PULL_To_REFRESH)
					{
						head_state = DONE;
						changeHeaderViewByState();
						MyLogger.v(DEBUG, TAG, "由下拉状态，到done状态");
					}
					else if (head_state == RELEASE_To_REFRESH)
					{
						head_state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
						MyLogger.v(DEBUG, TAG, "由松开状态，到刷新状态");
					}
				}
				// Cleared on every release, so the next gesture must arm again from the top edge.
				isHeadRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// Arms the drag if the list reaches its top during this gesture, using the current
				// point as origin, so a scroll turns into a pull without lifting the finger.
				if (!isHeadRecored && firstItemIndex == 0)
				{
					MyLogger.v(DEBUG, TAG, "在move时候记录下位置");
					isHeadRecored = true;
					startY = tempY;
				}
				if (head_state != REFRESHING && isHeadRecored && head_state != LOADING)
				{
					if (head_state == RELEASE_To_REFRESH)
					{
						// Keeps the list pinned at its top while the header is being pulled.
						setSelection(0);
						// Below the threshold but still pulled down goes back to PULL_To_REFRESH,
						// and at or above the start point goes to DONE. Otherwise the header
						// grows; for example, height 60 and a 240-pixel drag give 80 - 60 = 20
						// pixels of extra padding.
						if (((tempY - startY) / RATIO < headContentHeight) && (tempY - startY) > 0)
						{
							head_state = PULL_To_REFRESH;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到下拉状态");
						}
						else if (tempY - startY <= 0)
						{
							head_state = DONE;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到done状态");
						}
						else
						{
							// 不用进行特别的操作，只用更新paddingTop的值就行了
							headView.setPadding(0, (tempY - startY) / RATIO - headContentHeight, 0, 0);
						}
					}
					else if (head_state == PULL_To_REFRESH)
					{
						setSelection(0);
						// The threshold is drag / RATIO at least the header height, for example
						// 180 / 3 = 60 for a 60-pixel header.
						if ((tempY - startY) / RATIO >= headContentHeight)
						{
							head_state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由下拉状态，到松开状态");
						}
						else if (tempY - startY <= 0)
						{
							head_state = DONE;
							changeHeaderViewByState();
							MyLogger.v(DEBUG, TAG, "由下拉状态，到done状态");
						}
						else
						{
							// Reveals the header by a third of the drag: a 90-pixel drag on a
							// 60-pixel header gives padding -60 + 30 = -30, so half of it shows.
							headView.setPadding(0, (-1 * headContentHeight)
									+ (tempY - startY) / RATIO, 0, 0);
						}
					}
					else if (head_state == DONE)
					{
						// Any downward movement from DONE enters PULL_To_REFRESH, and the padding
						// follows the finger from the next move on.
						if (tempY - startY > 0)
						{
							head_state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
				}
				break;
			}
		}
		// Mirrors the header block, with distance measured upward as startY - tempY and the list
		// pinned to its last position.
		if (isLoadable)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// Arms the footer drag only when the last position, the footer row, is visible.
				if ((lastItemIndex == getCount() - 1) && !isFootRecored)
				{
					isFootRecored = true;
					startY = (int) event.getY();
					MyLogger.v(DEBUG, TAG, "在up时候记录当前位置‘");
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isFootRecored && foot_state != REFRESHING && foot_state != LOADING)
				{
					if (foot_state == PULL_To_REFRESH)
					{
						foot_state = DONE;
						changeFooterViewByState();
						MyLogger.v(DEBUG, TAG, "由上拉状态，到done状态");
					}
					else if (foot_state == RELEASE_To_REFRESH)
					{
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
				if (!isFootRecored && lastItemIndex == getCount() - 1)
				{
					MyLogger.v(DEBUG, TAG, "在move时候记录下位置");
					isFootRecored = true;
					startY = tempY;
				}
				if (foot_state != REFRESHING && isFootRecored && foot_state != LOADING)
				{
					if (foot_state == RELEASE_To_REFRESH)
					{
						// Keeps the list pinned at its end while the footer is pulled.
						setSelection(getCount() - 1);
						if (((startY - tempY) / RATIO < footContentHeight) && (startY - tempY) > 0)
						{
							foot_state = PULL_To_REFRESH;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到上拉状态");
						}
						else if (startY - tempY <= 0)
						{
							foot_state = DONE;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由松开状态，到done状态");
						}
						else
						{
							// The padding stays on the footer's top edge, so pulling further adds
							// space above its content.
							footView.setPadding(0, (startY - tempY)	/ RATIO - footContentHeight, 0, 0);
						}
					}
					else if (foot_state == PULL_To_REFRESH)
					{
						setSelection(getCount() - 1);
						// The threshold mirrors the header: upward drag / RATIO must be at least
						// footContentHeight.
						if ((startY - tempY) / RATIO >= footContentHeight)
						{
							foot_state = RELEASE_To_REFRESH;
							isBack = true;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由上拉状态，到松开状态");
						}
						else if (startY - tempY <= 0)
						{
							foot_state = DONE;
							changeFooterViewByState();
							MyLogger.v(DEBUG, TAG, "由上拉状态，到done状态");
						}
						else
						{
							footView.setPadding(0, (-1 * footContentHeight)
									+ (startY - tempY) / RATIO, 0, 0);
						}

					}
					else if (foot_state == DONE)
					{
						// Any upward movement from DONE starts the footer pull.
						if (startY - tempY > 0)
						{
							foot_state = PULL_To_REFRESH;
							changeFooterViewByState();
						}
					}
				}
				break;
			}
		}
		// Always passes the event on, so normal list scrolling continues during a pull.
		return super.onTouchEvent(event);
	}
	
	//执行下拉刷新操作
	public void doRefresh()
	{
		// Starts a refresh without a gesture, even while isRefreshable is false: it shows the full
		// header and calls the listener. onRefreshComplete must follow.
		head_state = REFRESHING;
		changeHeaderViewByState();
		onRefresh();
	}
	
	/**
	 * 根据状态改变headView样式
	 */
	private void changeHeaderViewByState()
	{
		// Only REFRESHING and DONE set the padding; the two drag states leave it to onTouchEvent,
		// which tracks the finger.
		switch (head_state)
		{
		case RELEASE_To_REFRESH:
			progressBar_head.setVisibility(View.GONE);
			tipsTextview_head.setVisibility(View.VISIBLE);
			tipsTextview_head.setText("↑  "+"松开后获取");
			MyLogger.v(DEBUG, TAG, "当前状态，松开");
			break;
		case PULL_To_REFRESH:
			progressBar_head.setVisibility(View.GONE);
			tipsTextview_head.setVisibility(View.VISIBLE);
			tipsTextview_head.setText("↓  "+"获取最新");
			// isBack is set on entering RELEASE_To_REFRESH and is cleared when the header falls
			// back here or the finger lifts.
			if (isBack)
			{
				isBack = false;
			}
			MyLogger.v(DEBUG, TAG, "当前状态，下拉");
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the listener works.
			headView.setPadding(0, 0, 0, 0);
			progressBar_head.setVisibility(View.VISIBLE);
			tipsTextview_head.setText("正在获取...");
			MyLogger.v(DEBUG, TAG, "当前状态,正在刷新...");
			break;
		case DONE:
			// Restores the hiding padding from init.
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar_head.setVisibility(View.GONE);
			tipsTextview_head.setText("↓  "+"获取最新");
			MyLogger.v(DEBUG, TAG, "当前状态，done");
			break;
		default:
			break;
		}
	}
	
	//执行加载更多操作
	public void doLoadMore()
	{
		// Same as doRefresh, but for the footer: it ignores isLoadable and requires
		// onLoadMoreComplete afterwards.
		foot_state = REFRESHING;
		changeFooterViewByState();
		onLoadMore();	
	}
	
	/**
	 * 根据状态改变footView样式
	 */
	private void changeFooterViewByState()
	{
		switch (foot_state)
		{
		case RELEASE_To_REFRESH:
			progressBar_foot.setVisibility(View.GONE);
			tipsTextview_foot.setVisibility(View.VISIBLE);
			tipsTextview_foot.setText("↓  "+"松开后加载");
			MyLogger.v(DEBUG, TAG, "当前状态，松开");
			break;
		case PULL_To_REFRESH:
			progressBar_foot.setVisibility(View.GONE);
			tipsTextview_foot.setVisibility(View.VISIBLE);
			tipsTextview_foot.setText("↑  "+"加载更多");
			if (isBack)
			{
				isBack = false;
			}
			MyLogger.v(DEBUG, TAG, "当前状态，上拉");
			break;
		case REFRESHING:
			// Zero padding shows the whole footer while loading.
			footView.setPadding(0, 0, 0, 0);
			progressBar_foot.setVisibility(View.VISIBLE);
			tipsTextview_foot.setText("正在加载...");
			MyLogger.v(DEBUG, TAG, "当前状态,正在刷新...");
			break;
		case DONE:
			footView.setPadding(0, -1 * footContentHeight, 0, 0);
			progressBar_foot.setVisibility(View.GONE);
			tipsTextview_foot.setText("↑  "+"加载更多");
			MyLogger.v(DEBUG, TAG, "当前状态，done");
			break;
		default:
			break;
		}
	}

	/**
	 * 设置刷新状态监听
	 * @param listener 刷新状态监听对象
	 */
	public void setOnRefreshListener(OnRefreshListener listener)
	{
		this.refreshListener = listener;
		// A null listener turns header pulling off, and any non-null one turns it on.
		isRefreshable = refreshListener != null ? true : false;
	}

	/**
	 * 刷新完成后 转变状态
	 */
	public void onRefreshComplete()
	{
		// Until this is called, the header stays in REFRESHING and header drags are ignored.
		head_state = DONE;
		changeHeaderViewByState();
	}

	/**
	 * 刷新状态
	 */
	private void onRefresh()
	{
		// doRefresh can reach here with no listener set, in which case nothing happens.
		if (refreshListener != null)
		{
			refreshListener.onRefresh();
		}
	}

	/**
	 * 设置加载更多状态监听
	 * @param listener 加载更多状态监听对象
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener listener)
	{
		this.loadMoreListener = listener;
		// A null listener turns footer pulling off, and any non-null one turns it on.
		isLoadable = loadMoreListener != null ? true : false;
	}

	/**
	 * 加载完成后 转变状态
	 */
	public void onLoadMoreComplete()
	{
		// Until this is called, the footer stays in REFRESHING and footer drags are ignored.
		foot_state = DONE;
		changeFooterViewByState();
	}

	/**
	 * 加载更多
	 */
	private void onLoadMore()
	{
		if (loadMoreListener != null)
		{
			loadMoreListener.onLoadMore();
		}
	}
	
	/**
	 * 测量header size
	 * @param child 视图对象
	 */
	private void measureView(View child)
	{
		// Rows inflated with a null parent have no layout params, so a full-width, wrap-content
		// default is used.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
		{
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT
					, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// 按照规定的宽度创建测量规范
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		// 高度
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive fixed height is measured exactly; wrap or match heights are measured
		// unconstrained so the row reports its natural height.
		if (lpHeight > 0)
		{
			// 按照精确的高度创建测量规范
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight
					, MeasureSpec.EXACTLY);
		}
		else
		{
			// 不限定高度创建测量规范
			childHeightSpec = MeasureSpec.makeMeasureSpec(0
					, MeasureSpec.UNSPECIFIED);
		}
		// Afterwards, getMeasuredHeight gives the height that init uses to hide the row.
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setAdapter(BaseAdapter adapter)
	{
		// An overload that accepts only a BaseAdapter and forwards it to ListView's setAdapter.
		super.setAdapter(adapter);
	}
	
}
