/*
 * Shows one chat conversation in its own layout, which has no attachment panel and no add button.
 * Each onResume registers the fragment under its ID, runs the common setup, wires the back and
 * send buttons, sets a title with a bracketed prefix and loads messages from lastMsgID. Send
 * always stays visible but is enabled only while the input holds non-blank text. A text watcher
 * keeps that state current as the user types.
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

public class ChatDetailFragment_Student extends ChatDetailBaseFragment implements IFragment, View.OnClickListener, AdapterView.OnItemLongClickListener {
	private static boolean DEBUG = false;
	public ChatDetailFragment_Student() {
		super();
		TAG = ".ChatDetailFragment_Student";
		// Registry key passed to MainActivity in onResume; the sibling variants use 46, 47 and 48.
		FRAG_ID = 45;	
		dataList = new ArrayList<>();
    }	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLogger.d(DEBUG, TAG, "onCreateView");
		
		// Only the layout is inflated here, and the buttons are wired later in initUI on each
		// resume.
		View rootView = inflater.inflate(R.layout.chatdetail_fragment_student, container, false);
		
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
		// There is no attachment panel to close, so pausing only hides the keyboard.
		MyUIHelper.hideKeyBoard(getActivity());
	}
	
	private void initUI(final View rootView) {
		try {
			rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
			rootView.findViewById(R.id.btn_send).setOnClickListener(this);
			
			// If curChatInfo is not set yet, this throws and the catch below skips the title, the
			// send state and the watcher.
			title = "【学生】" + curChatInfo.getString("ChatUserName"); 
			
			TextView titleTV = (TextView) rootView.findViewById(R.id.title);
			titleTV.setText(title);
			
			EditText inputEt = (EditText) rootView.findViewById(R.id.inputEt);
			if(MyUtils.isBlank(inputEt.getText().toString())){
				// Example: an empty box gives a disabled send button, and typing text that isBlank
				// rejects enables it.
				rootView.findViewById(R.id.btn_send).setEnabled(false);
			} else {
				rootView.findViewById(R.id.btn_send).setEnabled(true);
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
	            	EditText inputEt = (EditText) rootView.findViewById(R.id.inputEt);
	            	if(MyUtils.isBlank(inputEt.getText().toString())){
	    					// Same enable rule as above, run after each edit.
	    					rootView.findViewById(R.id.btn_send).setEnabled(false);
	    			} else {
	    				rootView.findViewById(R.id.btn_send).setEnabled(true);
	    			}
	            }
	        });
		} catch (Exception e) {
			// Only logged, so a failure leaves the rest of the setup undone.
			MyExceptionHelper.printStackTrace(e);
		}
	}
}
