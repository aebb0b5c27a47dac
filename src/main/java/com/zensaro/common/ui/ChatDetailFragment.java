/*
 * Screen for one chat conversation, built on ChatDetailBaseFragment. This class adds the title,
 * the swap between send and add buttons, and the camera and picture buttons of the attachment
 * panel. onCreateView wires and hides that panel. onResume registers the fragment and runs the
 * inherited setup calls before loading messages from lastMsgID. onPause hides the panel and the
 * keyboard.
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

public class ChatDetailFragment extends ChatDetailBaseFragment implements IFragment, View.OnClickListener, AdapterView.OnItemLongClickListener{
	private static boolean DEBUG = false;

	public ChatDetailFragment() {
		super();
		// TAG and FRAG_ID are set at construction so they are ready when onResume registers the
		// fragment.
		TAG = ".ChatDetailFragment";
		FRAG_ID = 6;
		dataList = new ArrayList<>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLogger.d(DEBUG, TAG, "onCreateView");
		
        View v = inflater.inflate(R.layout.chatdetail_fragment, container, false);
        
        fieldAdd = v.findViewById(R.id.field_add);
		if (fieldAdd != null) {
			((TextView)fieldAdd.findViewById(R.id.btn_camera)).setOnClickListener(this);
			((TextView)fieldAdd.findViewById(R.id.btn_picture)).setOnClickListener(this);
			// The attachment panel starts hidden; onPause hides it again if it was left open.
			fieldAdd.setVisibility(View.GONE);
		}
		
        return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		
		MainActivity.putToFragmentList(FRAG_ID, this);
		
		// initCommonData and initCommonUI run before initUI and before the first getListData call,
		// which starts at index 0 from lastMsgID.
		initCommonData();
		initCommonUI(getView());
		initUI(getView());
		getListData(0, lastMsgID);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (fieldAdd != null) {
			if (fieldAdd.getVisibility() == View.VISIBLE) 
				fieldAdd.setVisibility(View.GONE);
		}
		MyUIHelper.hideKeyBoard(getActivity());
	}
	
	private void initUI(final View v) {
		try {
			v.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
			v.findViewById(R.id.btn_send).setOnClickListener(this);
			v.findViewById(R.id.btn_add).setOnClickListener(this);

			// Any exception while wiring the view, such as from reading ChatUserName out of
			// curChatInfo, is caught below and only printed.
			title = curChatInfo.getString("ChatUserName");
			((TextView) v.findViewById(R.id.title)).setText(title);

			EditText inputEt = (EditText)v.findViewById(R.id.inputEt);
			// An empty input shows the add button and any text shows send. afterTextChanged
			// repeats the same check, so the two buttons swap on each edit.
			if (MyUtils.isBlank(inputEt.getText().toString())) {
				v.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
			}
			else {
				v.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
			}

			inputEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {		
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					EditText inputEt = (EditText)v.findViewById(R.id.inputEt);
					if (MyUtils.isBlank(inputEt.getText().toString())) {
						v.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
						v.findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
					}
					else {
						v.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
						v.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
					}
			}});
		} catch(Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
	}
}
