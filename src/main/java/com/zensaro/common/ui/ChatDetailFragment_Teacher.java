/*
 * Shows one chat conversation in the shared chat layout, titled with a bracketed label before the
 * other user's name. On every resume the fragment registers itself, runs the common setup, wires
 * the back, send and add buttons, requests the target user's status and then fetches messages from
 * lastMsgID. Send and add take turns in the same spot, decided by whether the input is blank. A
 * text watcher repeats that decision after each edit, and pausing closes the attachment panel and
 * the keyboard.
 */
package com.zensaro.common.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import java.util.ArrayList;

public class ChatDetailFragment_Teacher extends ChatDetailBaseFragment implements IFragment, View.OnClickListener, AdapterView.OnItemLongClickListener {
	private static boolean DEBUG = false;
	
	public ChatDetailFragment_Teacher() {
		super();
		TAG = ".ChatDetailFragment_Teacher";
		// Registry key for MainActivity; the sibling variants use 45, 47 and 48.
		FRAG_ID = 46;	
		dataList = new ArrayList<>();
    }	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLogger.d(DEBUG, TAG, "onCreateView");
		
		View rootView = inflater.inflate(R.layout.chatdetail_fragment, container, false);
		fieldAdd = rootView.findViewById(R.id.field_add);
		if(fieldAdd!=null){
			((TextView) fieldAdd.findViewById(R.id.btn_camera)).setOnClickListener(this);
			((TextView) fieldAdd.findViewById(R.id.btn_picture)).setOnClickListener(this);	
			// Hidden until opened, with its camera and picture buttons handled by this fragment's
			// onClick.
			fieldAdd.setVisibility(View.GONE);
		}
		
		return rootView;
    }

	@Override
    public void onResume(){
        super.onResume();
        MyLogger.d(DEBUG, TAG, "onResume");
        
        MainActivity.putToFragmentList(FRAG_ID, this);
        
        //get content data
        initCommonData();
		initCommonUI(getView());
        initUI(getView());
		getTargetUserStatus();
		getListData(0, lastMsgID);
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaves the attachment panel closed for the next resume.
		if (fieldAdd!=null && fieldAdd.getVisibility() == View.VISIBLE) {
			fieldAdd.setVisibility(View.GONE);
		}
		MyUIHelper.hideKeyBoard(getActivity());
	}
	
	private void initUI(final View rootView) {
		try {
			rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
			rootView.findViewById(R.id.btn_send).setOnClickListener(this);
			rootView.findViewById(R.id.btn_add).setOnClickListener(this);
			
			// Depends on curChatInfo being filled before initUI; an exception here skips the rest
			// of the setup through the catch below.
			title = "【教师】" + curChatInfo.getString("ChatUserName"); 
			
			TextView titleTV = (TextView) rootView.findViewById(R.id.title);
			titleTV.setText(title);
			
			EditText inputEt = (EditText) rootView.findViewById(R.id.inputEt);
			// Example: a blank box hides send and shows add, and typing "a" makes add invisible
			// and send visible.
			if(MyUtils.isBlank(inputEt.getText().toString())){
				rootView.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
			}
			
			inputEt.addTextChangedListener(new TextWatcher(){
	            @Override
	            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	                
	            }
	            @Override
	            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {

	            }
	            @Override
	            public void afterTextChanged(Editable arg0) {
	            	// Fetches the box again from rootView, then runs the same blank check after
	            	// every change.
	            	EditText inputEt = (EditText) rootView.findViewById(R.id.inputEt);
	            	if(MyUtils.isBlank(inputEt.getText().toString())){
	            		rootView.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
	            		rootView.findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
	    			} else {
	    				rootView.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
	    				rootView.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
	    			}
	            }
	        });
		} catch (Exception e) {
			// Failures are logged and swallowed, and the remaining setup steps are not run.
			MyExceptionHelper.printStackTrace(e);
		}
	}
}
