/*
 * Shows the about screen and leaves it through the title bar's left button. onCreateView sets the
 * tag and fragment ID and inflates the layout; onResume hands the fragment to
 * MainActivity.putToFragmentList and wires the button. onBackClick passes the tag to
 * MainActivity.removeFragmentByName, then gives MyUIHelper.changeFragment the fragment found under
 * ".SettingFragment", or a new SettingFragment when that lookup returns null.
 */
package com.zensaro.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

public class AboutFragment extends MyFragmentBase implements IFragment, View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and FRAG_ID are set here, not at construction, so onResume and onBackClick see these
        // values only after the view has been created.
        TAG = ".AboutFragment";

        FRAG_ID = 62;

        View rootView = inflater.inflate(R.layout.about_fragment, container, false); // 加载fragment界面xml文件

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        MainActivity.putToFragmentList(FRAG_ID, this); // 初始化完毕后自己加入到全局管理中
        // getView returns the view made in onCreateView; the listener is set again on every
        // resume.
        View v = getView();
        v.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_titleLeft:
                onBackClick();
                break;
        }
    }

    /**
     * refresh ignores its arguments, since nothing on this screen is updated from outside.
     */
    @Override
    public void refresh(int fragId, Object uiBeanCollection) {

    }


    @Override
    public void onBackClick() {
        MainActivity.removeFragmentByName(TAG);
        Fragment fragment = MainActivity.getFragmentByName(".SettingFragment");
        if(fragment == null){
            fragment = new SettingFragment();
        }
        MyUIHelper.changeFragment(getActivity(), fragment, 2);
    }
}
