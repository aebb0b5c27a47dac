/*
 * Shows one chat conversation in the shared chat layout, where the input buttons depend on the
 * inherited checkStudent field. Each onResume registers the fragment, runs the common setup, wires
 * this screen's buttons and then loads messages from lastMsgID. A text watcher keeps the send and
 * add buttons in step with whether the input is blank. Pausing closes the attachment panel and the
 * soft keyboard.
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

public class ChatDetailFragment_Class extends ChatDetailBaseFragment implements IFragment, View.OnClickListener, AdapterView.OnItemLongClickListener {
	private static boolean DEBUG = false;
	public ChatDetailFragment_Class() {
		super();
		TAG = ".ChatDetailFragment_Class";
		// Key under which onResume registers this fragment with MainActivity; the sibling variants
		// use 45, 46 and 48.
		FRAG_ID = 47;
		dataList = new ArrayList<>();
    }	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLogger.d(DEBUG, TAG, "onCreateView");
		
		View rootView = inflater.inflate(R.layout.chatdetail_fragment, container, false);
		fieldAdd = rootView.findViewById(R.id.field_add);
		if(fieldAdd!=null){
			((TextView) fieldAdd.findViewById(R.id.btn_camera)).setOnClickListener(this);
			((TextView) fieldAdd.findViewById(R.id.btn_picture)).setOnClickListener(this);	
			// The panel starts collapsed, and its camera and picture buttons report to this
			// fragment's onClick.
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
		getListData(0, lastMsgID);
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Collapses an open attachment panel so it is closed when the screen returns.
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
			
			// curChatInfo must already be set here; if reading it throws, the catch below skips
			// the title, the button state and the watcher.
			title = curChatInfo.getString("ChatUserName"); 
			
			TextView titleTV = (TextView) rootView.findViewById(R.id.title);
			titleTV.setText(title);
			
			// When checkStudent is 1, send is shown and add hidden, and the blank check below only
			// enables or disables send. Any value other than 0 or 1, such as 2, leaves both
			// visibilities as the layout set them.
			if (checkStudent == 1) {
				rootView.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
			}
			
			EditText inputEt = (EditText) rootView.findViewById(R.id.inputEt);
			// Example: with checkStudent 0 and an empty box, send is hidden and add is visible,
			// and typing one letter swaps them. With checkStudent 1, the same empty box leaves
			// send visible but disabled.
			if(MyUtils.isBlank(inputEt.getText().toString())){
				if (checkStudent != 0) {
					rootView.findViewById(R.id.btn_send).setEnabled(false);
				} else {
					rootView.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
					rootView.findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
				}
			} else {
				if (checkStudent != 0) {
					rootView.findViewById(R.id.btn_send).setEnabled(true);
				} else {
					rootView.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
					rootView.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
				}
			}
			
			// Re-applies the rule above after every edit, reading checkStudent again each time.
			inputEt.addTextChangedListener(new TextWatcher(){
	            @Override
	            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	                
	            }
	            @Override
	            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {

	            }
	            @Override
	            public void afterTextChanged(Editable arg0) {
	            	EditText inputEt = (EditText) rootView.findViewById(R.id.inputEt);
	            	if(MyUtils.isBlank(inputEt.getText().toString())){
	            		if (checkStudent != 0) {
	    					rootView.findViewById(R.id.btn_send).setEnabled(false);
	    				} else {
	    					rootView.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
	    					rootView.findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (checkStudent != 0) {
	    					rootView.findViewById(R.id.btn_send).setEnabled(true);
	    				} else {
	    					rootView.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
	    					rootView.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
	    				}
	    			}
	            }
	        });
		} catch (Exception e) {
			// A failure is only logged, and the steps after it in this method do not run.
			MyExceptionHelper.printStackTrace(e);
		}
	}
}
