/*
 * A form screen for sending a repair request. On each resume it registers with MainActivity under
 * id 36 and wires up the title buttons, a spinner of preset issues that prefills the text box, and
 * a watcher that enables the send button only while the box has text. Sending shows a progress
 * dialog and queues task 70 on TaskService with the text as "MsgContent". The result comes back
 * through refresh, which closes the dialog and shows either success or an error. The right title
 * button switches to the request list, and the left one returns to the discovery screen.
 */
package com.zensaro.teachers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaoXiuFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
    /**
     * Kept in a field because the dialog is opened in onClick but closed later in refresh, when
     * the task 70 reply arrives.
     */
    private ProgressDialog progressDialog;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here, before onResume registers under FRAG_ID and onBackClick removes the screen by
        // TAG.
        TAG = ".BaoXiuFragment";
        FRAG_ID = 36;
        
        /** 绑定布局 */
        View rootView = inflater.inflate(R.layout.baoxiu_fragment, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        MainActivity.putToFragmentList(FRAG_ID, this);
        // Runs on every resume, so listeners are attached again and the spinner is reset to its
        // first entry each time the screen returns.
        initUI(getView());
     }
    
    private void initUI(View rootView) {
        getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this); 
        getView().findViewById(R.id.btn_titleRight).setOnClickListener(this); 
        getView().findViewById(R.id.btn_send).setOnClickListener(this);
        
        // 内容
        Spinner spinnerView_content = (Spinner) getView().findViewById(R.id.spinner_content); 
        // Entry 0 is the free-form choice and never touches the text box; entries 1 to 3 each
        // prefill it.
        String[] spinnerArray_content = {"自定义", "桌椅损坏", "灯损坏", "窗户损坏"};
        ArrayAdapter<String> adapter_content = 
            new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, spinnerArray_content);  
        spinnerView_content.setAdapter(adapter_content);
        // Starting at 0 means the spinner's initial selection callback leaves the text box
        // unchanged.
        spinnerView_content.setSelection(0);
        spinnerView_content.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Checks the id so only selections on the content spinner act, even though this
                // listener is attached to that spinner alone.
                switch(parent.getId()) {    
                    case R.id.spinner_content:
                        // Picking entry 2, for example, replaces whatever was typed with that
                        // entry's text followed by "，地点：", so the user only has to add the place.
                        if (position != 0) {
                            TextView itemView = (TextView) view;
                            if (itemView != null) {
                                String content = itemView.getText() + "";
                                
                                EditText contentView = (EditText) getView().findViewById(R.id.content);
                                contentView.setText(content + "，地点：");
                            }
                        }
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }    
        });
                
        // 监听输入框的内容，以便控制发送按钮的状态
        EditText content = (EditText) getView().findViewById(R.id.content);
        content.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Length counts spaces too, so whitespace alone enables the button; the isBlank
                // check in onClick is what rejects such text.
                int number = s.length();
                
                if (number > 0) {
                    getView().findViewById(R.id.btn_send).setEnabled(true);
                } else {
                    getView().findViewById(R.id.btn_send).setEnabled(false);
                }
            }
        });
    }
    
    /**
     * 返回发现画面
     */
    @Override
    public void onBackClick() {
        // Removes this screen from MainActivity's registry by TAG before switching, and reuses an
        // existing discovery fragment if one is registered.
        MyUIHelper.hideKeyBoard(getActivity());
        MainActivity.removeFragmentByName(TAG);
        Fragment fragment = MainActivity.getFragmentByName(".FaXianFragment");
        if (fragment == null) {
            fragment = new FaXianFragment();
        }
        MyUIHelper.changeFragment(getActivity(), fragment, 0);
    }
    
    @Override
    public void refresh(int taskId, Object args) {
        // Only replies for task 70, the one queued by the send button, are handled; any other id
        // is ignored.
        if (taskId == 70) {
            MyUIHelper.hideProgressDialog(progressDialog);
            
            Map<String, Object> result = (Map<String, Object>) args;
            // A "Result" of 0 means the request succeeded; any other code is handed to showErrMsg.
            // Unboxing throws if the key is missing.
            int res = (Integer)result.get("Result");
            if (res == 0) {
                MyUIHelper.showShortToast(getActivity(), getString(R.string.msg_action_finish));
            } else {
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_titleLeft:    // 返回
                onBackClick();
                break;
            case R.id.btn_titleRight:
                MyUIHelper.hideKeyBoard(getActivity());
                MainActivity.removeFragmentByName(TAG);
                // Reuses the list fragment registered by that name if there is one; otherwise a
                // new one is created.
                Fragment fragment = MainActivity.getFragmentByName(".BaoXiuListFragment");
                if (fragment == null) {
                    fragment = new BaoXiuListFragment();
                }
                MyUIHelper.changeFragment(getActivity(), fragment, 0);
                break;
            case R.id.btn_send:
                {
                    MyUIHelper.hideKeyBoard(getActivity());
                    EditText contentView = (EditText) getView().findViewById(R.id.content);
                    String content = contentView.getText() + "";
                    
                    // 判断用户输入
                    if (MyUtils.isBlank(content)) {
                        MyUIHelper.showShortToast(getActivity(), "没有内容");
                        break;
                    }
                    
                    // Opened before queueing so it is already showing when refresh closes it on
                    // the reply.
                    progressDialog = MyUIHelper.showProgressDialog(getActivity(), 
                            getString(R.string.app_name), 
                            getString(R.string.msg_processing));
                    
                    /** 向服务器发送请求 */
                    List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                    
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("MsgContent", content);
                    taskList.add(new ServiceTask(70, param));
                    
                    // The request is only queued here; its reply arrives later through refresh
                    // with the same id, 70.
                    TaskService.AddToTaskQuene(false, taskList);
                };
                break;
        }
    }
    
}
