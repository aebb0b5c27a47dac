/*
 * Shows a list of records fetched through the task service and lets the user return to the
 * QingJiaFragment screen. On every resume the fragment registers itself with MainActivity under
 * FRAG_ID, binds a new adapter to the shared list and queues task 67 without a progress dialog.
 * The result comes back through refresh, which replaces the list contents and notifies the
 * adapter. Each row is drawn from a map, and its Flag value picks the status icon and text.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请假单列表
 */
public class QingJiaListFragment extends MyFragmentBase implements View.OnClickListener, IFragment  {
	/**
	 * The adapter holds this same list instance, so changes made in refresh appear once
	 * notifyDataSetChanged runs.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private QingJiaListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// TAG is the name onBackClick passes to MainActivity.removeFragmentByName, so it
		// identifies this fragment there.
		TAG=".QingJiaListFragment";
		FRAG_ID=39;
		View rootView = inflater.inflate(R.layout.qingjia_fragment_list,
				container, false);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.putToFragmentList(FRAG_ID, this);
		// This runs on every resume, so a new adapter is built each time over the same list, and
		// the old rows stay visible until refresh replaces them.
		initUI(getView());
		// The adapter is already set by this point, before the request is queued.
		getListData();
	}
	
	private void initUI(View rootView) {
		//返回
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		ListView mListView =(ListView)getView().findViewById(R.id.list1);
		adapter=new QingJiaListAdapter(getActivity(),list);
		mListView.setAdapter(adapter);
		// The ListView shows this view while the adapter count is zero. Its clicks reach onClick,
		// which matches no case for it and does nothing.
		TextView emptyView =(TextView)getView().findViewById(R.id.emptyView);
		emptyView.setOnClickListener(this);
		mListView.setEmptyView(emptyView);
	}
	
	private void getListData(){
		List<ServiceTask> taskList=new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("Flag", "");
		// 67 is the task id that refresh checks for.
		taskList.add(new ServiceTask(67, param));
		//不显示进度框
		TaskService.AddToTaskQuene(false, taskList);
	}
	
	/**
	 * 返回键/退出键
	 */
	@Override
	public void onBackClick(){
		MyUIHelper.hideKeyBoard(getActivity());
		MainActivity.removeFragmentByName(TAG);
		Fragment frag=MainActivity.getFragmentByName(".QingJiaFragment");
		// If MainActivity has no fragment registered under that name, a new QingJiaFragment is
		// created.
		if(frag == null){
			frag=new QingJiaFragment();
		}
		
		MyUIHelper.changeFragment(getActivity(), frag, 0);
	}
	
	@Override
	public void refresh(int taskId, Object args) {
		if(taskId==67){
			Map<String, Object> result = (Map<String, Object>)args;
			// args must be a map with an Integer under "Result", and a List under "List" when
			// Result is 0. Other types make these casts throw.
			int res=(Integer)result.get("Result");
			if(res == 0){
				List<Map<String, Object>> tempList=(List<Map<String, Object>>)result.get("List");
				// An empty result leaves the current entries in place, so rows from an earlier
				// load stay on screen.
				if(tempList.size()>0){
					list.clear();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
					list.addAll(tempList);
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
			}	
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_titleLeft:
			//返回
			onBackClick();
			break;
		default:
			break;
		}
	}
	
	private class QingJiaListAdapter extends BaseAdapter{
		private List<Map<String, Object>> list;
		private Activity activity;
		
		public QingJiaListAdapter(Activity activity, List<Map<String, Object>> list){
			this.activity=activity;
			this.list=list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {			
			// The position doubles as the item id, so ids follow list order and change when
			// refresh reloads the list.
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QingJiaListHolder holder = null;
			
			// A new row is inflated only when there is no recycled view. The holder stored in the
			// tag saves the findViewById lookups on reuse.
			if(convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.qingjia_list_item,null);
				holder=new QingJiaListHolder();
				holder.iconView=(ImageView)convertView.findViewById(R.id.icon);
				holder.statusView=(TextView)convertView.findViewById(R.id.status);
				holder.nameView=(TextView)convertView.findViewById(R.id.name);
				holder.classNameView=(TextView)convertView.findViewById(R.id.class_name);
				holder.contentView=(TextView)convertView.findViewById(R.id.content);
				holder.askTimeView=(TextView)convertView.findViewById(R.id.askTime);
				holder.timeLenView=(TextView)convertView.findViewById(R.id.askLen);
			
				convertView.setTag(holder);
			}else{
				holder = (QingJiaListHolder)convertView.getTag();
			}
			
			try {
				Map<String, Object> item = list.get(position);
				// Flag must be an Integer. For any value other than 0, 1 or -1 the icon and status
				// keep whatever a recycled row last showed.
				int ExamFlag = (Integer)item.get("Flag");
				if(ExamFlag == 0){
					holder.iconView.setImageResource(R.drawable.icon_gray);
					holder.statusView.setText("未处理");
				}else if(ExamFlag == 1){
					holder.iconView.setImageResource(R.drawable.icon_green);
					holder.statusView.setText("同　意");
				}else if(ExamFlag == -1){
					holder.iconView.setImageResource(R.drawable.icon_red);
					holder.statusView.setText("不同意");
				}
				// Concatenating with an empty string turns a missing key into the text "null"
				// rather than throwing.
				holder.nameView.setText(""+item.get("Name"));
				holder.classNameView.setText(""+item.get("ClassName"));
				holder.contentView.setText(""+item.get("Content"));
				holder.askTimeView.setText(""+item.get("AskTime"));
				holder.timeLenView.setText(""+item.get("AskLen"));	
			} catch (Exception e) {
				// A failed cast or lookup is only logged, and the row is returned with whatever
				// fields were already set.
				MyExceptionHelper.printStackTrace(e);
			}
			
			return convertView;
		}
		
		class QingJiaListHolder {
			ImageView iconView;
			TextView statusView;
			TextView nameView;
			TextView classNameView;
			TextView contentView;
			TextView askTimeView;
			TextView timeLenView;
		}
	}

}
