/*
 * Shows the user's earlier repair requests. Each resume registers the screen under id 37, builds a
 * new adapter over the shared list field, shows a progress view and queues task 69. A refresh for
 * id 69 replaces the list contents with the returned "List" and hides the progress view. The inner
 * adapter draws each request with a status icon and text taken from its "Flag", plus its content
 * and time. Going back switches to the request form.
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

public class BaoXiuListFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
    /**
     * Created once per fragment and shared by every adapter that initUI builds, so refresh fills
     * the same list the current adapter reads.
     */
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private BaoXiuListAdapter adapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = ".BaoXiuListFragment";
        FRAG_ID = 37;
        
        /** 绑定布局 */
        View rootView = inflater.inflate(R.layout.baoxiu_fragment_list, container, false);
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        MainActivity.putToFragmentList(FRAG_ID, this);
        initUI(getView());
        
        // Runs on every resume, so returning to this screen always fetches the list again.
        getListData();    
    }
    
    private void initUI(View rootView) {
        getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
        
        // 初始化ListView数据源
        ListView mListView = (ListView) getView().findViewById(R.id.list1);
        
        // A new adapter is built on each resume but wraps the same list, so rows from the last
        // load appear at once while the new request runs.
        adapter = new BaoXiuListAdapter(getActivity(), list);
        mListView.setAdapter(adapter);
        
        // 通知列表（如果列表为空，则显示该文字）
        TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);
        emptyView.setOnClickListener(this);
        // The ListView shows this text only while the adapter has no rows. It also gets this
        // fragment as its click listener, but onClick acts on the back button id alone.
        mListView.setEmptyView(emptyView);
    }
    
    /**
     * 从服务器抓取数据到列表中
     */
    private void getListData() {
        MyUIHelper.showProgressView(getActivity(), 
                getString(R.string.msg_processing), 
                getResources().getColor(android.R.color.black));
        
        // 向服务器发送请求
        List<ServiceTask> taskList = new ArrayList<ServiceTask>();
        
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("Flag", "");
        taskList.add(new ServiceTask(69, param));    
        
        // Only queued here; the reply comes back through refresh with id 69.
        TaskService.AddToTaskQuene(false, taskList);
    }
    
    /**
     * 返回前一个画面
     */
    @Override
    public void onBackClick() {
        MyUIHelper.hideKeyBoard(getActivity());
        // Hides the progress view too, since a list request may still be pending when the user
        // leaves.
        MyUIHelper.hideProgressView(getActivity());
        
        MainActivity.removeFragmentByName(TAG);
        Fragment fragment = MainActivity.getFragmentByName(".BaoXiuFragment");
        if (fragment == null) {
            fragment = new BaoXiuFragment();
        }
        MyUIHelper.changeFragment(getActivity(), fragment, 0);
    }
    
    @Override
    public void refresh(int taskId, Object args) { 
        // Only replies for task 69 are handled.
        if (taskId == 69) {
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (Integer)result.get("Result");
            if (res == 0) {
                List<Map<String, Object>> tempList = (List<Map<String, Object>>) result.get("List");
                
                // A failed reply or an empty list keeps the current rows; only a non-empty list
                // replaces them. For example, with 3 rows shown, a reply with 5 entries clears the
                // 3 and adds the 5.
                if (tempList.size() > 0) {
                    list.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                    // The list is updated in place rather than reassigned, because the adapter
                    // holds this same list object.
                    list.addAll(tempList);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            
            // Reached on every task 69 reply that gets this far, whether or not rows changed.
            MyUIHelper.hideProgressView(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_titleLeft:    // 返回
                onBackClick();
                break;
        }
    }
    
    /**
     * 自定义适配器
     */
    private class BaoXiuListAdapter extends BaseAdapter {
        /**
         * Used only to reach the layout inflater for new rows.
         */
        private Activity activity;
        private List<Map<String, Object>> list;
        
        public BaoXiuListAdapter(Activity activity, List<Map<String, Object>> list) {
            this.activity = activity;
            this.list = list;
        }
        
        @Override
        public int getCount() {
            // No null guard: the list it is given is the fragment's field, which is created at
            // construction.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams") @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaoXiuListHolder holder;
            
            if (convertView == null) {
                // Child views are looked up only when a row is first inflated; reused rows take
                // them from the tag.
                convertView = (View) activity.getLayoutInflater().inflate(R.layout.baoxiu_list_item, null);
                
                holder = new BaoXiuListHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.statusView = (TextView) convertView.findViewById(R.id.status);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                
                convertView.setTag(holder);
            } else {
                holder = (BaoXiuListHolder) convertView.getTag();
            }
            
            try {
                Map<String, Object> item = (Map<String, Object>) getItem(position);
                
                // 状态
                int ExamFlag = (Integer)item.get("Flag");
                if (ExamFlag == 0) {
                    holder.iconView.setImageResource(R.drawable.icon_gray);
                    holder.statusView.setText("未处理");
                } else if (ExamFlag == 1) {
                    holder.iconView.setImageResource(R.drawable.icon_green);
                    holder.statusView.setText("处理完毕");
                } else if (ExamFlag == -1) {
                    holder.iconView.setImageResource(R.drawable.icon_yellow);
                    holder.statusView.setText("不需处理");
                }
                
                // 内容
                holder.contentView.setText(item.get("Content") + "");
                
                // 时间
                holder.timeView.setText(item.get("Time") + "");
            } catch (Exception e) {
                // A malformed entry, such as a missing "Flag", is logged, and its row is returned
                // partly filled.
                MyExceptionHelper.printStackTrace(e);
            }
            
            return convertView;
        }
        
        /**
         * 自定义Holder
         */
        class BaoXiuListHolder {
            /**
             * Child views of one request row, cached when the row is first inflated.
             */
            ImageView iconView;
            TextView statusView;
            TextView contentView;
            TextView timeView;
        }
    }
          
}
