/*
 * Shows the signed-in teacher's profile page and routes taps to other screens. onCreateView sets
 * the inherited TAG and FRAG_ID and inflates the layout. Each onResume registers the fragment with
 * MainActivity under FRAG_ID and rewires the views in initUI, and it queues tasks 100 and 97 on
 * TaskService while the inherited list is empty. refresh consumes results keyed by task id: it
 * updates the list, the score text and per-entry new-message counts, and passes unknown ids to the
 * base class. Each navigation drops this fragment's MainActivity registration by TAG before
 * switching, and reuses a registered target fragment when there is one.
 */
package com.zensaro.teachers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyCircleImageView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.NoticeTypeInfo;
import com.zensaro.common.ui.FaXianBaseFragment;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.common.ui.JiFenFragment;
import com.zensaro.common.ui.PasswordChangeFragment;
import com.zensaro.common.ui.SettingFragment;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * list, adapterGrid, webView, TAG, FRAG_ID and rootTitle are not declared in this class; they come
 * from FaXianBaseFragment.
 */
public class MainFragment_S2 extends FaXianBaseFragment implements IFragment, View.OnClickListener {
    private final boolean DEBUG = false;

    /**
     * The list starts empty, so the first onResume sees size 0 and requests its data.
     */
    public MainFragment_S2() {
        list = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.d(DEBUG, TAG, "onCreateView");

        // TAG is the key passed to MainActivity.removeFragmentByName and FRAG_ID the key passed to
        // putToFragmentList in onResume, so both must be set before the fragment resumes.
        TAG = ".MainFragment_S2";
        FRAG_ID = 59;

        // rootTitle falls back to an empty string when no UserName preference is stored.
        rootTitle = MyUtils.getSharedPreference(getActivity()).getString("UserName", "");

        View rootView = inflater.inflate(R.layout.main_fragment_s2, container, false);

        MyUIHelper.resizeLayout(rootView, this.getResources());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is repeated on every resume because each navigation path below removes it
        // by TAG before switching away.
        MainActivity.putToFragmentList(FRAG_ID, this);

        // initUI runs on every resume, so the profile texts are reloaded from the stored
        // CurUserInfo and the listeners are set again each time.
        initUI(getView());

        // Only an empty list triggers the fetch. Task 100 fills the list and task 97 refreshes the
        // score, both handled in refresh, so later resumes with a filled list skip both requests.
        if (list.size() == 0){
            List<ServiceTask> taskList = new ArrayList<>();
            taskList.add(new ServiceTask(100, null));
            taskList.add(new ServiceTask(97, null));
            TaskService.AddToTaskQuene(false, taskList);
        }
    }

    private void initUI(View rootView) {
        rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
        rootView.findViewById(R.id.btn_titleRight).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);

        rootView.findViewById(R.id.leftLayout).setOnClickListener(this);

        rootView.findViewById(R.id.btnScore).setOnClickListener(this);
        rootView.findViewById(R.id.btnChangePassword).setOnClickListener(this);
        rootView.findViewById(R.id.btnSetting).setOnClickListener(this);

        // All profile fields share one try block. If the stored JSON is missing or malformed,
        // nothing is filled. If one key is absent, getString throws: the fields before it are set,
        // and that field and the ones after it keep their layout text.
        try {
            JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", ""));

            ((TextView)rootView.findViewById(R.id.title)).setText(curUserInfo.getString("UserName"));

            ((TextView)rootView.findViewById(R.id.mySchoolName)).setText(curUserInfo.getString("SchoolName"));
            ((TextView)rootView.findViewById(R.id.myUserCode)).setText(curUserInfo.getString("UserCode"));
            ((TextView)rootView.findViewById(R.id.mySex)).setText(curUserInfo.getString("Sex"));
            ((TextView)rootView.findViewById(R.id.myPhone)).setText(curUserInfo.getString("Telephone"));
            ((TextView)rootView.findViewById(R.id.myScore)).setText(curUserInfo.getString("Integral"));

            // The head image URL is read last, so any earlier failure also skips loading the
            // picture.
            String headImageUrl = curUserInfo.getString("HeadImageUrl");
            MyCircleImageView headPicView = (MyCircleImageView)rootView.findViewById(R.id.headPic);
            MyUIHelper.showCircleHeadImage(headPicView, headImageUrl);
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }

        RadioGroup bottomBar = (RadioGroup)rootView.findViewById(R.id.bottom_bar);
        // The main tab is checked before this call attaches its listener, so on the first wiring
        // the initial selection does not navigate.
        bottomBar.check(R.id.btn_main);
        bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Fragment fragment = null;
                switch (checkedId)
                {
                    // The contacts tab and the main tab both lead to ContactsFragment. An instance
                    // registered in MainActivity is reused; otherwise a new one is built.
                    case R.id.btn_tongxunlu:
                    case R.id.btn_main:{
                        fragment = MainActivity.getFragmentByName(".ContactsFragment");
                        if (fragment == null)
                            fragment = new ContactsFragment();
                        break;
                    }

                    case R.id.btn_faxian:{
                        fragment = MainActivity.getFragmentByName(".FaXianFragment");
                        if (fragment == null)
                            fragment = new FaXianFragment();
                        break;
                    }
                }

                if (fragment != null) {
                    // The registration is dropped before changeFragment, and onResume puts it back
                    // when this fragment returns.
                    MainActivity.removeFragmentByName(TAG);
                    MyUIHelper.changeFragment(getActivity(), fragment, 0);
                }
            }
        });
    }

    @Override
    public void refresh(int taskId, Object args) {
        // On Result 0, task 100 replaces the list as a whole, so entries from an earlier load
        // never linger; any other result keeps the old list.
        if (taskId == 100) {
            Map<String, Object> result = (Map<String, Object>)args;

            // The cast unboxes Result, so every result map handled here must carry Result as an
            // Integer, or this line throws.
            int res = (int)result.get("Result");
            if (res == 0) {
                list.clear();
                list.addAll((List) result.get("List"));
                if (adapterGrid != null)
                    adapterGrid.notifyDataSetChanged();
            }
        }
        else if (taskId == 99) {
            // String concatenation turns a null args into the text "null" before it reaches
            // onScanResult.
            onScanResult("" + args);
        }
        else if (taskId == 96) {
            Map<String, Object> result = (Map<String, Object>)args;

            int res = (int)result.get("Result");
            if (res == 0) {
                ((TextView) getView().findViewById(R.id.myScore)).setText(result.get("Integral")+"");
            }

            // The toast shows for every task 96 result, on success or failure; an absent ErrMsg
            // would display as "null".
            MyUIHelper.showShortToast(getActivity(), result.get("ErrMsg") + ""); //显示提示
        }
        else if (taskId == 97) {
            // Task 97 updates the score silently, unlike task 96, which also shows a toast.
            Map<String, Object> result = (Map<String, Object>)args;

            int res = (int)result.get("Result");
            if (res == 0) {
                ((TextView) getView().findViewById(R.id.myScore)).setText(result.get("Integral") + "");
            }
        }
        else if (taskId == 23 ||
                taskId == 25 ||
                taskId == 24) {
            Map<String, Object> result = (Map<String, Object>)args;

            int res = (int)result.get("Result");
            if (res == 0) {
                // The total goes to the third list entry only when the list holds at least three
                // items. For example, with three entries and TotalNewMsgCnt 5, entry 2 shows 5;
                // with two entries the count is dropped.
                int allNewMsgCnt = (int)result.get("TotalNewMsgCnt");

                if (list.size() > 2)
                    list.get(2).setNewMsgCnt(allNewMsgCnt);

                if (adapterGrid != null)
                    adapterGrid.notifyDataSetChanged();
            }
        }
        else if (taskId == 36) {
            Map<String, Object> result = (Map<String, Object>)args;

            int res = (int)result.get("Result");
            if (res == 0) {
                // NoticeTypeInfo must be present whenever Result is 0, or getTrunkType throws.
                NoticeTypeInfo noticeTypeInfo = (NoticeTypeInfo)result.get("NoticeTypeInfo");
                int noticeTrunkType = noticeTypeInfo.getTrunkType();

                // Each notice adds one to a counter instead of setting it. Trunk type 1 bumps
                // entry 0 and trunk type 0 bumps entry 1, each only when that index exists; other
                // trunk types change nothing.
                if (noticeTrunkType == 1 && list.size() > 0){  //全区广播
                    int oldNewMsgCnt = list.get(0).getNewMsgCnt();
                    list.get(0).setNewMsgCnt(oldNewMsgCnt+1);
                    if (adapterGrid != null)
                        adapterGrid.notifyDataSetChanged();
                }
                else if (noticeTrunkType == 0 && list.size() > 1) {   //学校通知
                    int oldNewMsgCnt = list.get(1).getNewMsgCnt();
                    list.get(1).setNewMsgCnt(oldNewMsgCnt + 1);
                    if (adapterGrid != null)
                        adapterGrid.notifyDataSetChanged();
                }
            }
        }
        else {
            // Any other id is handed to FaXianBaseFragment.refresh.
            super.refresh(taskId, args);
        }
    }

    @Override
    public void onBackClick() {
        // Back first walks the web view's history. Once it can't go back, the web panel is hidden,
        // blanked and its history cleared, so a later open starts fresh. Only when the panel is
        // not visible does back call quitToBackground.
        if(getView().findViewById(R.id.field_webView).getVisibility() ==View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE);
                webView.loadUrl("about:blank");

                webView.clearHistory();
            }
        }else {
            MyUIHelper.quitToBackground(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_titleLeft:{
                // This fragment is passed in as the menu's click listener.
                MyUIHelper.showLeftSlideMenu(getView(), this);
                break;
            }

            case R.id.btn_titleRight:{
                List<ServiceTask> taskList = new ArrayList<>();
                // refresh answers task 96 by updating the score and showing ErrMsg as a toast.
                taskList.add(new ServiceTask(96, null));
                TaskService.AddToTaskQuene(false, taskList);
                break;
            }

            // initUI sets no listener on the mask view, so this case depends on what
            // showLeftSlideMenu does with the listener it receives.
            case R.id.mask:{
                MyUIHelper.hideLeftSlideMenu(getView());
                break;
            }

            case R.id.btn_back:{
                onBackClick();
                break;
            }

            case R.id.btn_close:{
                // Close does the same as the last step of the back path: it hides the panel, loads
                // a blank page and drops history, however much history remains.
                getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE);
                webView.loadUrl("about:blank");

                webView.clearHistory();
                break;
            }

            case R.id.btnScore:{
                // The score, password and settings buttons follow one pattern. Each reuses the
                // fragment MainActivity has registered under its tag or creates one, drops this
                // fragment's registration, and switches passing 1 as the last argument, where the
                // bottom tabs pass 0.
                Fragment fragment = MainActivity.getFragmentByName(".JiFenFragment");
                if (fragment == null)
                    fragment = new JiFenFragment();
                if (fragment != null) {
                    MainActivity.removeFragmentByName(TAG);
                    MyUIHelper.changeFragment(getActivity(), fragment, 1);
                }
                break;
            }

            case R.id.btnChangePassword:{
                Fragment fragment = MainActivity.getFragmentByName(".PasswordChangeFragment");
                if (fragment == null)
                    fragment = new PasswordChangeFragment();
                if (fragment != null) {
                    MainActivity.removeFragmentByName(TAG);
                    MyUIHelper.changeFragment(getActivity(), fragment, 1);
                }
                break;
            }

            case R.id.btnSetting:{
                Fragment fragment = MainActivity.getFragmentByName(".SettingFragment");
                if (fragment == null)
                    fragment = new SettingFragment();
                if (fragment != null) {
                    MainActivity.removeFragmentByName(TAG);
                    MyUIHelper.changeFragment(getActivity(), fragment, 1);
                }
                break;
            }
        }
    }
}
