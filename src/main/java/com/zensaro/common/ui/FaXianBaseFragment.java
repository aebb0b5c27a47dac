package com.zensaro.common.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.MyWebFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.FaXianGridAdapter;
import com.zensaro.common.adapter.FaXianListAdapter;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.teachers.BaoXiuFragment;
import com.zensaro.teachers.CaptureActivity;
import com.zensaro.teachers.DuanXinSendStudentFragment;
import com.zensaro.teachers.DuanXinSendTeacherFragment;
import com.zensaro.teachers.DuanXinWebFragment;
import com.zensaro.teachers.ExChangeListFragment;
import com.zensaro.teachers.HonorClassFragment;
import com.zensaro.teachers.HonorFragment;
import com.zensaro.teachers.HonorPersonalFragment;
import com.zensaro.teachers.HonorRankFragment;
import com.zensaro.teachers.HonorSendFragment;
import com.zensaro.teachers.HonorSendListFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.NoticeSendFragment;
import com.zensaro.teachers.NoticeSendListFragment;
import com.zensaro.teachers.QingJiaFragment;
import com.zensaro.teachers.QingJiaFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaXianBaseFragment extends MyWebFragmentBase{

	
	// 树状图的父子继承关系
	protected List<String>  parentList = null;
	
	// 画面上显示的所有元素列表数据
	protected List<FaXianInfo> list = null;
	// 列表适配器对象
	protected FaXianListAdapter adapterList = null;
	// 列表适配器对象
	protected FaXianGridAdapter adapterGrid = null;
	
	
	/**
	 * 构造函数: FaXianBaseFragment 函数功能描述：Fragment的初始化处理 参数说明： 说明：
	 */
	public FaXianBaseFragment() 
	{
		// Both lists are created in the constructor, so they already exist when onResume hands
		// list to an adapter.
		parentList = new ArrayList<String>();
		// 应用列表
		list = new ArrayList<FaXianInfo>();
	}
	
	
	/**
	 * 函数名: onResume 函数功能描述：从其它Fragment切换过来显示时调用 参数说明： 说明：
	 */
	@Override
	public void onResume() 
	{
		// The layout decides the display. If it has R.id.listView, that view is used and any
		// gridView is ignored; the grid is looked up only when there is no list view. A layout
		// with neither gets no adapter and no tap handling.
		super.onResume();

		// 如果用列表方式显示，则用ListView
		if(null != getView().findViewById(R.id.listView))
		{
			ListView listView = (ListView)getView().findViewById(R.id.listView);
			// 设置列表点击事件处理
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// 跳转界面处理
					switchTo(position);
					
				}
			});
			// A new adapter is built on each resume over the same list object, so items loaded
			// earlier are shown again without reloading.
			adapterList = new FaXianListAdapter(getActivity(), list);
			listView.setAdapter(adapterList);
		}
		// 如果用九宫格方式显示，则用GridView
		else if(null != getView().findViewById(R.id.gridView))
		{
			GridView gridView = (GridView)getView().findViewById(R.id.gridView);
			adapterGrid = new FaXianGridAdapter(getActivity(), list);
			gridView.setAdapter(adapterGrid);
			// 设置列表点击事件处理
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// 跳转界面处理
					switchTo(position);
					
				}
			});
		}
	}

	private void openWebView(String targetUrl)
	{
		// 显示小的web浏览器
		getView().findViewById(R.id.field_webView).setVisibility(View.VISIBLE);
		// The empty listener makes the overlay consume taps, so touches on its blank area do not
		// reach the list or grid underneath.
		getView().findViewById(R.id.field_webView).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// 拦截点击，不做处理
			}
		});
		// Loading a new URL replaces whatever page the overlay showed before.
		webView.loadUrl(targetUrl);
	}

	/**
	 * 扫码结果(任务99): 网址如web模块的目标在小浏览器中打开, 其他内容提示给用户
	 */
	protected void onScanResult(String text)
	{
		if(text.startsWith("http://") || text.startsWith("https://"))
		{
			openWebView(text);
		}
		else
		{
			MyUIHelper.showLongToast(getActivity(), text);
		}
	}

	/**
	 * 函数名: switchTo 函数功能描述：点击内容的跳转界面处理 参数说明： 说明：
	 */
	protected void switchTo(int position) 
	{
		
		// Only modes 2 and 1 act. Mode 2 with a non-blank URL opens the overlay, mode 1 with a URL
		// switches screens, and mode 1 without one drills down. Mode 2 with a blank URL, and any
		// other mode, do nothing. Every mode 1 URL first stores the item's model params as
		// CurModelParams, even when no suffix below matches, and an unmatched suffix navigates
		// nowhere.
		final FaXianInfo item = list.get(position);
		final String targetUrl = item.getTargetUrl();
		final int displayMode = item.getDisplayMode();
		
		// 页面跳转方式
		if(2 == displayMode && !MyUtils.isBlank(targetUrl))
		{
			openWebView(targetUrl);
		}
		// 切换Fragment
		else if(1 == displayMode)
		{
			// 是页面时
			if(!MyUtils.isBlank(targetUrl))
			{
				// 记录模块参数
				MyUtils.getSharedPreference(getActivity()).edit().putString("CurModelParams", item.getModelParams()).commit();

				
				// 切换Fragment
				if(targetUrl.endsWith(":Notice"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".NoticeFragment");
					// Each screen branch follows the same steps: drop this fragment from the cache
					// by TAG, reuse the cached target by its name or create a new one, then switch
					// with mode 0.
					if (fragment == null) 
					{
						fragment = new NoticeFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				else if(targetUrl.endsWith(":SendNotice"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".NoticeSendFragment");
					if (fragment == null) 
					{
						fragment = new NoticeSendFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				else if(targetUrl.endsWith(":SendNoticeHistory"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".NoticeSendListFragment");
					if (fragment == null) 
					{
						fragment = new NoticeSendListFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				else if(targetUrl.endsWith(":Alert"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".AlertFragment");
					if (fragment == null) 
					{
						fragment = new AlertFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				else if(targetUrl.endsWith(":Chat"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".ChatListFragment");
					if (fragment == null) 
					{
						fragment = new ChatListFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				else if(targetUrl.endsWith(":ScanCode"))
				{
					//启动二维码扫描Activity
					Intent openCameraIntent = new Intent(getActivity(),CaptureActivity.class);
					// Unlike the other branches, this one neither removes this fragment from the
					// cache nor switches screens. It only launches the scanner activity with
					// request code 5101.
					startActivityForResult(openCameraIntent, 5101);
					
				}
				else if(targetUrl.endsWith(":AskLeave"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".QingJiaFragment_S2");
					if (fragment == null) 
					{
						fragment = new QingJiaFragment_S2();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				// 报修、请假(本地)、短信: 模块 "Local:Repair" / "Local:QingJia" / "Local:DuanXinTeacher" / "Local:DuanXinStudent" / "Local:DuanXinWeb"
				else if(targetUrl.endsWith(":Repair") || targetUrl.endsWith(":QingJia") || targetUrl.contains(":DuanXin"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// One suffix test picks the class, and that class's simple name then becomes
					// the cache key. For "Local:DuanXinTeacher", a DuanXinSendTeacherFragment is
					// built and ".DuanXinSendTeacherFragment" is looked up. Any other ":DuanXin"
					// text, such as "Local:DuanXinWeb", falls through to DuanXinWebFragment. The
					// new instance is discarded when a cached one exists.
					Fragment fragment = targetUrl.endsWith(":Repair") ? new BaoXiuFragment() : targetUrl.endsWith(":QingJia") ? new QingJiaFragment()
							: targetUrl.endsWith(":DuanXinTeacher") ? new DuanXinSendTeacherFragment()
							: targetUrl.endsWith(":DuanXinStudent") ? new DuanXinSendStudentFragment() : new DuanXinWebFragment();
					// 从缓存中找
					Fragment cached = MainActivity.getFragmentByName("." + fragment.getClass().getSimpleName());
					MyUIHelper.changeFragment(getActivity(), cached != null ? cached : fragment, 0);
				}
				// 光荣榜
				else if(targetUrl.endsWith(":Honor"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".HonorFragment");
					if (fragment == null) 
					{
						fragment = new HonorFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				// 光荣榜排名
				else if(targetUrl.endsWith(":Honor:Rank"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".HonorRankFragment");
					// The earlier ":Honor" test does not catch ":Honor:Rank" or the other longer
					// Honor targets, because endsWith compares only the final characters.
					if (fragment == null) 
					{
						fragment = new HonorRankFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				// 光荣榜发送记录
				else if(targetUrl.endsWith(":SendHonorHistory")) // 光荣榜模块 "...:Honor:SendHonorHistory" 与发现模块 "Local:SendHonorHistory"
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".HonorSendListFragment");
					if (fragment == null) 
					{
						fragment = new HonorSendListFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				// 发送光荣榜
				else if(targetUrl.endsWith(":Honor:SendStudent") || targetUrl.endsWith(":Honor:SendParent") || targetUrl.endsWith(":Honor:SendTeacherClass"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".HonorSendFragment");
					// All three sending targets open the same HonorSendFragment. The only thing
					// written here that can tell them apart is the CurModelParams preference
					// stored earlier.
					if (fragment == null) 
					{
						fragment = new HonorSendFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);

				}
				// 个人光荣榜
				else if(targetUrl.endsWith(":Honor:HonorList_Personal"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".HonorPersonalFragment");
					if (fragment == null) 
					{
						fragment = new HonorPersonalFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);
				}
				// 班级光荣榜
				else if(targetUrl.endsWith(":Honor:HonorList_Class"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".HonorClassFragment");
					if (fragment == null) 
					{
						fragment = new HonorClassFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);
				}
				// 兑换列表
				else if(targetUrl.endsWith(":Honor:ExChangeList"))
				{
					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 从缓存中找
					Fragment fragment = MainActivity.getFragmentByName(".ExChangeListFragment");
					if (fragment == null) 
					{
						fragment = new ExChangeListFragment();
					}
					MyUIHelper.changeFragment(getActivity(), fragment, 0);
				}

			}
			else
			{
				// 跳转到子项目,从服务端重新读取列表后执行刷新
				switchToSubItem(item.getParentID(), item.getID());
			}

			
		}
	}
	
	/**
	 * 函数名: switchToSubItem 函数功能描述：点击内容的跳转界面处理 参数说明： 说明：
	 */
	protected void switchToSubItem(String parentID, String subItemID) 
	{
		//添加父组件
		if(parentList.size() == 0)
		{
			// The first drill-down pushes "0" whatever parentID is, and later ones push the item's
			// parent. Tapping two nested items whose parents are "7" and then "12" leaves ["0",
			// "12"].
			parentList.add("0");
		}
		else
		{
			parentList.add(parentID);
		}
		
		try 
		{
			// 创建任务队列
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			// The children are requested with the tapped item's own ID as ParentID. No code in
			// this class reads task 43's result or pops entries from parentList.
			Map<String, Object> param = new HashMap<String, Object>();
			// 任务参数
			param.put("ParentID", subItemID);
			taskList.add(new ServiceTask(43, param));
			// 发送到服务队列
			TaskService.AddToTaskQuene(false, taskList);

		} catch (Exception e) {
			// Exceptions while queueing are only logged, and the parent pushed above stays in
			// parentList.
			MyExceptionHelper.printStackTrace(e);
		}
	}

	
}
