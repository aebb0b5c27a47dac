/*
 * Shows the contact directory for the signed-in user as a fragment. It reads role flags from the
 * stored user JSON and builds a tab bar from them: teachers, grades, classes, and three kinds of
 * group. It fills two lists by queuing numbered ServiceTask requests with TaskService. The
 * alphabetical sortListView shows teacherList or sortList, and listView1 shows the map rows in
 * dataList. Each request's param map carries one of this fragment's own lists. When refresh later
 * receives the same task id with a result map, it mostly notifies adapters and reads list sizes,
 * so it relies on those lists having been filled. Drill-down and back navigation share state
 * through curTabID, the title text and view visibility. Detail panels lead to a call/SMS/copy
 * popup or to startChat, which hands chat setup to another fragment through shared preferences.
 */
package com.zensaro.contacts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.ui.sortlist.ClearEditText;
import com.zalmerio.ui.sortlist.SideBar;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.ParentInfo;
import com.zensaro.common.ui.ChatDetailFragment;
import com.zensaro.common.ui.ChatDetailFragment_Class;
import com.zensaro.common.ui.ChatDetailFragment_Parent;
import com.zensaro.common.ui.ChatDetailFragment_Student;
import com.zensaro.common.ui.ChatDetailFragment_Teacher;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.common.ui.FuWuFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WoDeFragment;
import com.zensaro.teachers.models.ContactInfo;
import com.zensaro.teachers.models.StudentInfo;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//老师、年级、班级、行政组、教学组、临时组、学生
public class ContactsFragment extends MyFragmentBase implements IFragment,View.OnClickListener,AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * These constants double as the RadioButton view ids given in addTabMenu, so a tab's
     * onCheckedChanged receives them directly as checkedId. curTabID holds one of them, and
     * onBackClick compares against the literals 1 and 2 for the grade and class tabs, so
     * renumbering these needs matching edits there.
     */
    private final static int TAB_TEACHER = 0;
    private final static int TAB_GRADE = 1;
    private final static int TAB_CLASS = 2;
    private final static int TAB_GROUP_XINGZHENG = 3;
    private final static int TAB_GROUP_JIAOXUE = 4;
    private final static int TAB_GROUP_TEMP = 5;
    /**
     * Kept from onCreateView so that addTabMenu, which runs later from initUI, can inflate tab
     * buttons.
     */
    private LayoutInflater mInflater;
    /**
     * Filled only by a successful task 48 result. The teacher chat and phone buttons read it, and
     * those buttons get this fragment as listener only after it is set.
     */
    private ContactInfo curContactInfo = null;
    /**
     * Filled only by a successful task 54 result. The student and parent buttons in onClick read
     * it, and startChat type 7 reads it for the target user.
     */
    private StudentInfo curStudentInfo = null;
    /**
     * Adapter for the alphabetical sortListView. updateListView switches its content between
     * teacherList, sortList and a filtered copy.
     */
    private ContactsSortAdapter contactsSortAdapter;
    private ListView sortListView;
    /**
     * Adapter for listView1 over dataList. Grade, class and group rows are shown through it, and
     * its row buttons come back to the listener built in initUI.
     */
    private ContactsAdapter adapter = null;
    /**
     * Number picked by the last phone button in a detail panel. The popup's call, message and copy
     * buttons all act on this value.
     */
    private String curPhone = "";
    /**
     * The checked tab, as one of the TAB_ constants. It decides which list the search box filters,
     * which detail panel a sorted-list click opens, which chat type a row button uses, and how
     * onBackClick steps back.
     */
    private int curTabID = 0;
    /**
     * Stays 1 unless the stored user JSON parses. A value of 0 makes the user a manager regardless
     * of IsManager.
     */
    private int userType = 1;
    /**
     * isManager or isGradeManager adds the grade tab, and hasClass adds the class tab, when initUI
     * builds the tab bar.
     */
    private boolean isManager = false;
    private boolean isGradeManager = false;
    private boolean hasClass = false;
    /**
     * Name of the grade last drilled into. onBackClick puts it back in the title when leaving a
     * class that was reached through that grade.
     */
    private String curGradeName = "";
    /**
     * Flag from the last row picked on the class tab; it starts at 2. showStudentDetail forwards
     * it with task 54. Picking a class inside a grade sends Flag 0 with task 53 but leaves this
     * field as it was.
     */
    private int classFlag = 2;
    /**
     * Shown while the task 44 refresh runs and hidden when refresh receives task 44.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Teachers for the teacher tab. Task 45 fills it. initUI only requests it while it is empty,
     * so it persists across resumes of this instance until a successful task 44 triggers a
     * refetch.
     */
    private List<ContactsSortModel> teacherList = new ArrayList<ContactsSortModel>();
    /**
     * Members of the class or group last opened, filled by task 53 or 47. The label_total count is
     * read from its size once the result arrives.
     */
    private List<ContactsSortModel> sortList = new ArrayList<ContactsSortModel>();
    /**
     * Rows for listView1: grades, classes or groups. The code reads the keys "ID", "Name" and, on
     * the class tab, "Flag". Every request that refills it clears it first and notifies the
     * adapter, so stale rows disappear while loading.
     */
    private List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
    /**
     * Parents of the student whose detail was last loaded, replaced on each successful task 54.
     * startChat with type 2 builds its targets from this list.
     */
    private List<ParentInfo> parentList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG names this fragment for MainActivity.removeFragmentByName, and FRAG_ID is the key
        // onResume registers it under.
        TAG = ".ContactsFragment";
        FRAG_ID = 3;
        mInflater = inflater;

        try {
            // If the preference is missing or malformed, or any key read below is absent, the
            // JSONException is caught. Flags not yet assigned at that point keep their field
            // defaults: userType 1, and the three booleans false.
            JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo",""));
            userType = curUserInfo.getInt("UserType");
            isManager = ( userType == 0 ||  1 == curUserInfo.getInt("IsManager")) ;
            isGradeManager = ( !MyUtils.isBlank(curUserInfo.getString("ManageGrade")));
            // True if the user either manages or teaches at least one class. Either one is enough
            // to show the class tab.
            hasClass = ( !MyUtils.isBlank(curUserInfo.getString("ManageClass")))
                    || !MyUtils.isBlank(curUserInfo.getString("TeachClass"));
        } catch (JSONException e) {
            MyExceptionHelper.printStackTrace(e);
        }

        View rootView = null;
        // A Style of 1 picks the first layout, and any other value, including the default 2, picks
        // the s2 layout. addTabMenu and onBackClick make the same choice, so all three stay in
        // step.
        int styleID = MyUtils.getSharedPreference(getActivity()).getInt("Style",2);
        if(styleID == 1) {
            rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
        }
        else{
            rootView = inflater.inflate(R.layout.contacts_fragment_s2, container, false);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers before initUI so MainActivity can find this fragment by FRAG_ID while the
        // initial requests queued in initUI are outstanding.
        MainActivity.putToFragmentList(FRAG_ID,this);

        // initUI runs on every resume, not once, so listeners and both adapters are rebuilt each
        // time. The tab bar itself is built only on the first pass, because of the child-count
        // check further down.
        initUI(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Wires the title, popup and detail-back buttons, the bottom navigation, the letter side bar,
     * the sorted list, the search box, listView1 and its row buttons, and the tab bar. It then
     * queues the teacher fetch if needed. contactsSortAdapter has to exist before the tab-bar
     * block calls updateListView on it, so that order matters.
     */
    private void initUI(View rootView)  {
        rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
        rootView.findViewById(R.id.btn_titleRight).setOnClickListener(this);
        rootView.findViewById(R.id.panel_popup_mask).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pop_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_call).setOnClickListener(this);
        rootView.findViewById(R.id.btn_message).setOnClickListener(this);
        rootView.findViewById(R.id.btn_copy).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back2).setOnClickListener(this);

        //底部切换
        RadioGroup bottomBar = (RadioGroup) rootView.findViewById(R.id.bottom_bar);
        // Marks the contacts item before this pass attaches its listener, so selecting it here
        // does not navigate away.
        bottomBar.check(R.id.btn_tongxunlu);
        bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each bottom item reuses the fragment MainActivity has registered under that tag,
                // or creates a new one. Any other id, including the contacts item itself, leaves
                // fragment null, and nothing happens.
                Fragment fragment = null;
                int animType = 0;
                switch (checkedId){
                    case  R.id.btn_goutong:
                        fragment = MainActivity.getFragmentByName(".MainFragment");
                        if( null == fragment ) fragment = new MainFragment();
                        animType = 0;
                        break;
                    case R.id.btn_faxian:
                        fragment = MainActivity.getFragmentByName(".FaXianFragment");
                        if( null == fragment ) fragment = new FaXianFragment();
                        animType = 0;
                        break;
                    case R.id.btn_fuwu:
                        fragment = MainActivity.getFragmentByName(".FuWuFragment");
                        if( null == fragment ) fragment = new FuWuFragment();
                        animType = 0;
                        break;
                    case R.id.btn_wode:
                        fragment = MainActivity.getFragmentByName(".WoDeFragment");
                        if( null == fragment ) fragment = new WoDeFragment();
                        animType = 0;
                        break;
                    case R.id.btn_main:
                        fragment = MainActivity.getFragmentByName(".MainFragment_S2");
                        if( null == fragment ) fragment = new MainFragment_S2();
                        animType = 0;
                        break;
                }

                if( null != fragment ) {
                    MyUIHelper.hideKeyBoard(getActivity());
                    // Drops this fragment from MainActivity's registry under TAG before switching.
                    // onResume registers it again if it comes back.
                    MainActivity.removeFragmentByName(TAG);
                    MyUIHelper.changeFragment(getActivity(), fragment, animType);
                }
            }
        });

        SideBar sideBar = (SideBar)rootView. findViewById(R.id.sidrbar);
        TextView dialog = (TextView) rootView.findViewById(R.id.dialog);
        // The side bar writes the letter being touched into this TextView.
        sideBar.setTextView(dialog);

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = contactsSortAdapter. getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }

            }
        });

        sortListView = (ListView) rootView.findViewById(R.id.sortlist);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyUIHelper.hideKeyBoard(getActivity());
                // The teacher tab and the three group tabs open the teacher detail panel. The
                // grade and class tabs, whose sorted list holds class members, open the student
                // detail panel.
                if( curTabID == TAB_TEACHER || curTabID == TAB_GROUP_XINGZHENG ||curTabID == TAB_GROUP_JIAOXUE || curTabID == TAB_GROUP_TEMP){
                    showTeacherDetail((ContactsSortModel) contactsSortAdapter.getItem(position));
                }
                else {
                    showStudentDetail((ContactsSortModel) contactsSortAdapter.getItem(position));
                }
            }
        });


        // Starts on the list of the current tab. Tab changes and searches then swap the shown
        // list through updateListView.
        contactsSortAdapter = new ContactsSortAdapter(getActivity(), curTabID == TAB_TEACHER ? teacherList : sortList);
        sortListView.setAdapter(contactsSortAdapter);

        ClearEditText mClearEditText = (ClearEditText) rootView.findViewById(R.id.filter_edit);

        // 根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当在编辑框中输入时，我们去寻找有没有内容相同的联系人

                String filterStr = s.toString().toUpperCase();
                List<ContactsSortModel> filterDateList = new ArrayList<ContactsSortModel>();
                List<ContactsSortModel> sourceDateList = null;
                // The teacher tab filters teacherList. Every other tab filters sortList, which
                // holds the open class or group.
                if( curTabID == TAB_TEACHER) {
                    sourceDateList = teacherList;
                }
                else{
                    sourceDateList = sortList;
                }

                if (TextUtils.isEmpty(filterStr)) {
                    // With an empty box, the adapter gets the whole source list object back, not a
                    // filtered copy.
                    filterDateList = sourceDateList;
                } else {
                    filterDateList.clear();
                    for (ContactsSortModel sortModel : sourceDateList) {
                        String shortLetter = sortModel.getSortLetters();
                        if (shortLetter.indexOf(filterStr.toString()) != -1 || shortLetter.startsWith(filterStr.toString())) {
                            filterDateList.add(sortModel);
                        }
                    }
                }

                contactsSortAdapter.updateListView(filterDateList);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //按关键字搜索时,点击回车键,隐藏软键盘
        mClearEditText.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only Enter is consumed, to hide the keyboard. Other keys return false so the
                // edit box still handles them.
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                	MyUIHelper.hideKeyBoard(getActivity());
                    result = true;
                }
                return result;
            }

        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {

                // The row position indexes dataList directly, because listView1's adapter is built
                // over the same dataList.
                Map<String,Object> item = dataList.get(arg2);
                String id = "";
                MyUIHelper.hideKeyBoard(getActivity());
                switch (curTabID){
                    case TAB_GRADE: {
                        // On the grade tab, listView1 has two levels. At the top, the title reads
                        // "通讯录" and the rows are grades. After a grade is picked, the title is the
                        // grade name and the rows are its classes. The title text is the only
                        // thing telling the two levels apart here.
                        String curTitle = "" + ((TextView) getView().findViewById(R.id.title)).getText();
                        if (curTitle.equals("通讯录")) {
                            id = "" + item.get("ID");
                            // Remembered so onBackClick can restore this title when backing out of
                            // one of this grade's classes.
                            curGradeName = "" + item.get("Name");
                            ((TextView) getView().findViewById(R.id.title)).setText(curGradeName);
                            getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.btn_titleRight).setVisibility(View.INVISIBLE);

                            // dataList is emptied and refilled in place by task 52, which is given
                            // a GradeCode, so the same listView1 goes on to show this grade's
                            // classes.
                            dataList.clear();
                            if (null != adapter) adapter.notifyDataSetChanged();

                            List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                            Map<String, Object> param = new HashMap<>();
                            param.put("List", dataList);
                            param.put("GradeCode", id);
                            taskList.add(new ServiceTask(52, param));
                            TaskService.AddToTaskQuene(false, taskList);
                            break;
                        }
                        else{
                            // Second grade level: a class inside the chosen grade was picked. The
                            // view switches to the sorted list and task 53 fills sortList with
                            // Flag 0. The count is appended to label_total when refresh receives
                            // task 53.
                            id = "" + item.get("ID");
                            // sortList is cleared and handed to the adapter before the request, so
                            // members of a previously opened class or group do not show while this
                            // one loads.
                            sortList.clear();
                            if(null != contactsSortAdapter){
                                contactsSortAdapter.updateListView(sortList);
                                contactsSortAdapter.notifyDataSetChanged();
                            }
                            getView().findViewById(R.id.listView1).setVisibility(View.INVISIBLE);
                            getView().findViewById(R.id.field_sortlist).setVisibility(View.VISIBLE);

                            ((TextView) getView().findViewById(R.id.title)).setText("" + item.get("Name"));
                            getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.btn_titleRight).setVisibility(View.INVISIBLE);
                            // The tab bar is hidden while inside a class or group. Every path in
                            // onBackClick that returns to a list shows it again.
                            getView().findViewById(R.id.tab_type1).setVisibility(View.INVISIBLE);
                            TextView labelTotal = (TextView) getView().findViewById(R.id.label_total);
                            labelTotal.setText("班级人数：");
                            labelTotal.setVisibility(View.VISIBLE);


                            List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                            Map<String, Object> param = new HashMap<>();
                            param.put("SortList",sortList);
                            param.put("ClassCode", id);
                            param.put("Flag",0);
                            taskList.add(new ServiceTask(53, param));
                            TaskService.AddToTaskQuene(false, taskList);
                        }
                        break;
                    }
                    case TAB_CLASS:
                    {
                        // Picked straight from the class tab. This differs from the grade path
                        // only in unboxing the row's Flag, so rows on this tab need an integer
                        // "Flag". The value is kept in classFlag for showStudentDetail.
                        id = "" + item.get("ID");
                        sortList.clear();
                        if(null != contactsSortAdapter){
                            contactsSortAdapter.updateListView(sortList);
                            contactsSortAdapter.notifyDataSetChanged();
                        }
                        getView().findViewById(R.id.listView1).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.field_sortlist).setVisibility(View.VISIBLE);

                        ((TextView) getView().findViewById(R.id.title)).setText("" + item.get("Name"));
                        getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.btn_titleRight).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.tab_type1).setVisibility(View.INVISIBLE);
                        TextView labelTotal = (TextView) getView().findViewById(R.id.label_total);
                        labelTotal.setText("班级人数：");
                        labelTotal.setVisibility(View.VISIBLE);


                        List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                        Map<String, Object> param = new HashMap<>();
                        param.put("SortList",sortList);
                        param.put("ClassCode", id);
                        classFlag = (int)item.get("Flag");
                        param.put("Flag",classFlag);
                        taskList.add(new ServiceTask(53, param));
                        TaskService.AddToTaskQuene(false, taskList);
                        break;
                    }
                    // The three group tabs share one path. Members go into sortList through task
                    // 47 with the row's ID as GroupCode, and refresh appends the member count to
                    // "群组人数：".
                    case TAB_GROUP_JIAOXUE:
                    case TAB_GROUP_TEMP:
                    case TAB_GROUP_XINGZHENG:
                    {
                        sortList.clear();
                        if(null != contactsSortAdapter){
                            contactsSortAdapter.updateListView(sortList);
                            contactsSortAdapter.notifyDataSetChanged();
                        }

                        getView().findViewById(R.id.listView1).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.field_sortlist).setVisibility(View.VISIBLE);
                        String groupName = "" +item.get("Name");
                        ((TextView) getView().findViewById(R.id.title)).setText(groupName);
                        getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.btn_titleRight).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.tab_type1).setVisibility(View.INVISIBLE);

                        TextView labelTotal = (TextView) getView().findViewById(R.id.label_total);
                        labelTotal.setText("群组人数：");
                        labelTotal.setVisibility(View.VISIBLE);

                        List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                        Map<String, Object> param = new HashMap<>();
                        param.put("SortList",sortList);
                        param.put("GroupCode",""+item.get("ID"));
                        taskList.add(new ServiceTask(47, param));
                        TaskService.AddToTaskQuene(false, taskList);

                        break;
                    }
                }
            }
        });

        adapter = new ContactsAdapter(getActivity(),dataList,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyUIHelper.hideKeyBoard(getActivity());
                // The three row buttons each parse their row's position from the clicked view's
                // content description, then look up that row in dataList.
                switch (v.getId()){//sixin,chatParent,chatStudent
                    case R.id.btn_sixin:{
                        ImageView imageView = (ImageView)v;
                        int position = Integer.parseInt(""+imageView.getContentDescription());
                        Map<String, Object> item = dataList.get(position);
                        String chatUserCode = "" + item.get("ID");
                        String chatUserName = "" + item.get("Name");
                        // The teacher tab does not show listView1, so a private-chat tap falls
                        // through with no chat there. Grade and class rows open chat type 11, and
                        // group rows open chat type 10, which startChat sends to the generic chat
                        // fragment.
                        if( curTabID == TAB_GRADE){
                            startChat(chatUserCode, chatUserName, 11, "", 0, 0);
                        }
                        else if( curTabID == TAB_CLASS){
                            startChat(chatUserCode, chatUserName, 11, "", 0, 0);
                        }
                        else if( curTabID == TAB_GROUP_XINGZHENG || curTabID == TAB_GROUP_JIAOXUE || curTabID == TAB_GROUP_TEMP ) {
                            startChat(chatUserCode, chatUserName, 10, "", 0, 0);
                        }
                        break;
                    }
                    case R.id.btnChatParent:{
                        ImageView imageView = (ImageView)v;
                        int position = Integer.parseInt(""+imageView.getContentDescription());
                        Map<String, Object> item = dataList.get(position);
                        String chatUserCode = "" + item.get("ID");
                        // Class-wide chat aimed at parents. The displayed name gets "的家长们" ("'s
                        // parents") appended, and ChatParent is 1.
                        String chatUserName = "" + item.get("Name")+"的家长们";
                        startChat(chatUserCode,chatUserName,11,"",0,1);
                        break;
                    }
                    case R.id.btnChatStudent:{
                        ImageView imageView = (ImageView)v;
                        int position = Integer.parseInt(""+imageView.getContentDescription());
                        Map<String, Object> item = dataList.get(position);
                        String chatUserCode = "" + item.get("ID");
                        // Class-wide chat aimed at students. The name gets "的学生们" appended, and
                        // ChatStudent is 1.
                        String chatUserName = "" + item.get("Name")+"的学生们";
                        startChat(chatUserCode,chatUserName,11,"",1,0);
                        break;
                    }
                }
            }
        });
        listView.setAdapter(adapter);

        RadioGroup tabType1 =(RadioGroup)rootView.findViewById(R.id.tab_type1);
        // The tab bar is built only while empty. On later resumes the existing tabs, the checked
        // tab, curTabID and the tab listener all carry over.
        if( null != tabType1 && tabType1.getChildCount() == 0) {
            int screenWidth = MyUtils.getScreenWidth(getActivity());
            int itemWidth = 0;
            //老师、年级、班级、行政组、教学组、临时组
            if((isManager || isGradeManager) && hasClass){
                int cnt = 6;
                itemWidth = screenWidth / cnt;
                addTabMenu(tabType1, "老师", TAB_TEACHER, itemWidth);
                addTabMenu(tabType1, "年级", TAB_GRADE, itemWidth);
                addTabMenu(tabType1, "班级", TAB_CLASS, itemWidth);
                addTabMenu(tabType1, "行政组", TAB_GROUP_XINGZHENG, itemWidth);
                addTabMenu(tabType1, "教学组", TAB_GROUP_JIAOXUE, itemWidth);
                addTabMenu(tabType1, "临时组", TAB_GROUP_TEMP, screenWidth - itemWidth * (cnt-1));
            }
            else if( isManager || isGradeManager){
                int cnt = 5;
                itemWidth = screenWidth / cnt;
                addTabMenu(tabType1, "老师", TAB_TEACHER, itemWidth);
                addTabMenu(tabType1, "年级", TAB_GRADE, itemWidth);
                addTabMenu(tabType1, "行政组", TAB_GROUP_XINGZHENG, itemWidth);
                addTabMenu(tabType1, "教学组", TAB_GROUP_JIAOXUE, itemWidth);
                addTabMenu(tabType1, "临时组", TAB_GROUP_TEMP, screenWidth - itemWidth * (cnt-1));
            }
            else if( hasClass){
                int cnt = 5;
                itemWidth = screenWidth / cnt;
                addTabMenu(tabType1, "老师", TAB_TEACHER, itemWidth);
                addTabMenu(tabType1, "班级", TAB_CLASS, itemWidth);
                addTabMenu(tabType1, "行政组", TAB_GROUP_XINGZHENG, itemWidth);
                addTabMenu(tabType1, "教学组", TAB_GROUP_JIAOXUE, itemWidth);
                addTabMenu(tabType1, "临时组", TAB_GROUP_TEMP, screenWidth - itemWidth * (cnt-1));
            }
            else {
                int cnt = 4;
                itemWidth = screenWidth / cnt;
                addTabMenu(tabType1, "老师", TAB_TEACHER, itemWidth);
                addTabMenu(tabType1, "行政组", TAB_GROUP_XINGZHENG, itemWidth);
                addTabMenu(tabType1, "教学组", TAB_GROUP_JIAOXUE, itemWidth);
                addTabMenu(tabType1, "临时组", TAB_GROUP_TEMP, screenWidth - itemWidth * (cnt-1));
            }

            // The teacher tab is checked before this listener is attached, so no tab request
            // fires. The teacher list is shown directly, and its fetch is queued at the end of
            // initUI.
            tabType1.check(TAB_TEACHER);
            curTabID = TAB_TEACHER;
            contactsSortAdapter.updateListView(teacherList);
            tabType1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                	MyUIHelper.hideKeyBoard(getActivity());
                    // Any tab change returns to the top level. The title becomes "通讯录", back is
                    // hidden and refresh is shown. The grade-row click and onBackClick test the
                    // title against this exact string to tell the top level apart.
                    curTabID = checkedId;
                    ((TextView) getView().findViewById(R.id.title)).setText("通讯录");
                    getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.btn_titleRight).setVisibility(View.VISIBLE);

                    try {
                        switch (checkedId) {
                            case TAB_TEACHER:
                                // The teacher tab only swaps the adapter's list and sends no
                                // request, because teacherList is fetched separately and kept.
                                contactsSortAdapter.updateListView(teacherList);

                                getView().findViewById(R.id.field_sortlist).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.listView1).setVisibility(View.INVISIBLE);
                                break;
                            case TAB_GRADE: {
                                // Grade list: task 51 with Flag 2 fills dataList. The grade
                                // drill-down then uses task 52 with a GradeCode to list that
                                // grade's classes.
                                dataList.clear();
                                if (null != adapter) adapter.notifyDataSetChanged();
                                getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
                                getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);

                                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                                Map<String, Object> param = new HashMap<>();
                                param.put("List",dataList);
                                param.put("Flag",2);
                                taskList.add(new ServiceTask(51, param));
                                TaskService.AddToTaskQuene(false, taskList);
                                break;
                            }
                            case TAB_CLASS: {
                                getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);


                                dataList.clear();
                                if (null != adapter) adapter.notifyDataSetChanged();


                                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                                Map<String, Object> param = new HashMap<>();
                                param.put("List",dataList);
                                param.put("Flag",3);
                                // The class tab also uses task 52, but with Flag 3 and no
                                // GradeCode, in contrast to the grade drill-down.
                                taskList.add(new ServiceTask(52, param));
                                TaskService.AddToTaskQuene(false, taskList);
                                break;
                            }
                            case TAB_GROUP_XINGZHENG: {//行政组
                                getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);

                                dataList.clear();

                                if (null != adapter) adapter.notifyDataSetChanged();

                                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                                Map<String, Object> param = new HashMap<>();
                                param.put("List",dataList);
                                // The three group tabs send the same task 46 and differ only in
                                // GroupType: 1 for this tab, 2 for the teaching groups, and 3 for
                                // the temporary groups.
                                param.put("GroupType", 1);
                                param.put("Flag",0);
                                taskList.add(new ServiceTask(46, param));
                                TaskService.AddToTaskQuene(false, taskList);
                                break;
                            }
                            case TAB_GROUP_JIAOXUE: { //教学组
                                getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);

                                dataList.clear();

                                if (null != adapter) adapter.notifyDataSetChanged();

                                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                                Map<String, Object> param = new HashMap<>();
                                param.put("List",dataList);
                                param.put("GroupType", 2);
                                param.put("Flag",0);
                                taskList.add(new ServiceTask(46, param));
                                TaskService.AddToTaskQuene(false, taskList);
                                break;
                            }
                            case TAB_GROUP_TEMP: { //临时组
                                getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);

                                dataList.clear();


                                if (null != adapter) adapter.notifyDataSetChanged();

                                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                                Map<String, Object> param = new HashMap<>();
                                param.put("List",dataList);
                                param.put("GroupType", 3);
                                param.put("Flag",0);
                                taskList.add(new ServiceTask(46, param));
                                TaskService.AddToTaskQuene(false, taskList);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        MyExceptionHelper.printStackTrace(e);
                    }

                }
            });
        }

        // Runs on every resume, but only while teacherList is empty. The same task 45 request is
        // queued again after a successful task 44.
        if( teacherList.size() == 0) {
            List<ServiceTask> taskList = new ArrayList<ServiceTask>();
            Map<String, Object> param = new HashMap<>();
            param.put("SortList",teacherList);
            param.put("UserType",1);
            taskList.add(new ServiceTask(45, param));
            TaskService.AddToTaskQuene(false, taskList);
        }
    }

    @SuppressLint("InflateParams")
    private void addTabMenu(RadioGroup radioGroup,String name,int id,int itemWidth){
        if( null != radioGroup ){
            RadioButton rdbtn = null;
            int styleID = MyUtils.getSharedPreference(getActivity()).getInt("Style",2);
            if(styleID == 1) {
                rdbtn = (RadioButton) mInflater.inflate(R.layout.tabmenu_radiobutton, null);
            }
            else{
                rdbtn = (RadioButton) mInflater.inflate(R.layout.s2_tabmenu_radiobutton, null);
            }
            rdbtn.setId(id);
            rdbtn.setText(name);
            if( itemWidth != 0){
                rdbtn.setWidth(itemWidth);
                rdbtn.setHeight(getResources().getDimensionPixelSize(R.dimen.tab_height));
            }
            radioGroup.addView(rdbtn);
        }
    }

    /**
     * Fills the head image, name and code at once from the list row, then asks task 48 for the
     * rest. Sex, phones and all button listeners are applied only when refresh receives that
     * result, so those buttons stay inactive until then.
     */
    private void showTeacherDetail(ContactsSortModel userInfo){
        MyUIHelper.showHeadImage((ImageView) getView().findViewById(R.id.detail_teacher_headView), userInfo.getHeadImageUrl());
        ((TextView)getView().findViewById(R.id.detail_teacher_name)).setText(userInfo.getName());
        ((TextView)getView().findViewById(R.id.detail_teacher_code)).setText(userInfo.getID());
        List<ServiceTask> taskList = new ArrayList<ServiceTask>();
        Map<String, Object> param = new HashMap<>();
        param.put("UserCode",userInfo.getID());
        taskList.add(new ServiceTask(48, param));
        TaskService.AddToTaskQuene(false, taskList);

        getView().findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.field_detail_teacher).setVisibility(View.VISIBLE);
    }

    /**
     * Works like showTeacherDetail but uses task 54 and sends classFlag. The chat and phone
     * buttons are set up in refresh once the student result arrives.
     */
    private void showStudentDetail(ContactsSortModel userInfo){
        MyUIHelper.showHeadImage((ImageView) getView().findViewById(R.id.detail_student_headView), userInfo.getHeadImageUrl());
        ((TextView)getView().findViewById(R.id.detail_student_name)).setText(userInfo.getName());
        ((TextView)getView().findViewById(R.id.detail_student_code)).setText(userInfo.getID());
        List<ServiceTask> taskList = new ArrayList<ServiceTask>();
        Map<String, Object> param = new HashMap<>();
        param.put("UserCode",userInfo.getID());
        param.put("Flag",classFlag);
        taskList.add(new ServiceTask(54, param));
        TaskService.AddToTaskQuene(false, taskList);

        getView().findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.field_detail_student).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
        return false;
    }

    /**
     * Handles the title, back and popup buttons, which initUI wires. It also handles the
     * detail-panel buttons, which refresh wires only when their data is present.
     */
    @Override
    public void onClick(View v) {
        MyUIHelper.hideKeyBoard(getActivity());
        switch (v.getId()) {
            case R.id.btn_back1:
            case R.id.btn_back2:
            // All three back controls share onBackClick, so the title-bar back and the
            // detail-panel backs step back the same way.
            case R.id.btn_titleLeft:
                onBackClick();
                break;
            case R.id.panel_popup_mask:
            // Tapping the dimmed mask or cancel closes the popup. curPhone is left as it is.
            case R.id.btn_pop_cancel:
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_titleRight:
            {
                // A refresh only happens once the user accepts the confirmation. Task 44 is queued
                // with no params. When it returns, refresh hides the progress dialog, shows the
                // message, and on success refetches the teachers.
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        progressDialog = MyUIHelper.showProgressDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_refreshing), false);
                        List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                        taskList.add(new ServiceTask(44, null));
                        TaskService.AddToTaskQuene(false, taskList);
                    }
                };
                MyUIHelper.showConfirmDialog(getActivity(), getString(R.string.app_name), getString(R.string.warning_time), yesListener);
                break;
            }
            case R.id.btnChatTeacher:
                // curContactInfo is set by task 48 before refresh attaches this listener. Chat
                // type 1 opens the teacher chat fragment.
                startChat(curContactInfo.getID(),curContactInfo.getName(),1,curContactInfo.getHeadImgUrl(),0,0);
                break;
            case R.id.btnTeacherMobile:
                // Each phone button stores its number and opens the popup. The popup's call,
                // message and copy actions then use curPhone.
                curPhone = curContactInfo.getUserMobile();
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
                break;
            case R.id.btnTeacherPhone:
                curPhone = curContactInfo.getShortMobile();
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
                break;
            case R.id.btnChatStudent:
                // The student chat uses type 7 with ChatStudent 1. startChat then targets the
                // student's watch serial rather than the code passed here.
                startChat(curStudentInfo.getID(),curStudentInfo.getName(),7, curStudentInfo.getHeadImgUrl(),1,0);
                break;
            case R.id.btnChatParent:
                // The parent chat uses type 2 with ChatParent 1. startChat ignores the passed code
                // and uses parentList instead.
                startChat(curStudentInfo.getID(),curStudentInfo.getName(),2, curStudentInfo.getHeadImgUrl(),0,1);
                break;
            case R.id.btnStudentMobile:
                curPhone = curStudentInfo.getWatchPhone();
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
                break;
            case R.id.btnParentPhone:
                curPhone = curStudentInfo.getUserMobile();
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
                break;
            case R.id.btnParentPhone1:
                curPhone = curStudentInfo.getParentPhone1();
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
                break;
            case R.id.btnParentPhone2:
                curPhone = curStudentInfo.getParentPhone2();
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
                break;
            case R.id.btnParentPhone3:
                curPhone = curStudentInfo.getParentPhone3();
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
                break;
            case R.id.btn_call:{
                // The popup closes first, so it is already gone when the dialer or SMS screen
                // returns.
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
                MyUtils.makePhoneCall(getActivity(), curPhone);
                break;
            }
            case R.id.btn_message:{
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
                MyUtils.callSMSUI(getActivity(), curPhone);
                break;
            }
            case R.id.btn_copy:
                getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
                MyUtils.copyTextToClipboard(getActivity(), curPhone);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void refresh(int taskId, Object args) {
        // Each result map carries an int "Result", where 0 means success. For tasks 44, 48 and 54,
        // a nonzero code shows no error message.
        if( taskId == 44){
            MyUIHelper.hideProgressDialog(progressDialog);
            Map<String,Object> result = (Map<String,Object>) args;
            int res = (int)result.get("Result");
            MyUIHelper.showShortToast(getActivity(), ""+result.get("ErrMsg"));
            if( res == 0){
                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                Map<String, Object> param = new HashMap<>();
                param.put("SortList",teacherList);
                param.put("UserType",1);
                taskList.add(new ServiceTask(45, param));
                TaskService.AddToTaskQuene(false, taskList);

                ((RadioGroup) getView().findViewById(R.id.tab_type1)).check(0);
            }
        }
        else if( taskId == 45){
            MyUIHelper.hideProgressView(getActivity());
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (int) result.get("Result");
            if( res == 0){
                // teacherList arrived through the task 45 param map, so a notify is all that is
                // needed.
                if(null != contactsSortAdapter) contactsSortAdapter.notifyDataSetChanged();
            }
            else{
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }
        else if( taskId == 51){//年级
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (int) result.get("Result");
            if( res == 0){
                if(null != adapter) adapter.notifyDataSetChanged();
            }
            else{
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }
        else if( taskId == 52){//班级
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (int) result.get("Result");
            if( res == 0){
                if(null != adapter) adapter.notifyDataSetChanged();
            }
            else{
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }
        else if( taskId == 46){//组群
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (int) result.get("Result");
            if( res == 0){
                if(null != adapter) adapter.notifyDataSetChanged();
            }
            else{
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }
        else if( taskId == 53){//班级人员
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (int) result.get("Result");
            if( res == 0){
                if(null != contactsSortAdapter){
                    contactsSortAdapter.notifyDataSetChanged();
                }
                ((TextView) getView().findViewById(R.id.label_total)).setText("班级人数："+sortList.size());
            }
            else{
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }
        else if( taskId == 48){//教师详情
            Map<String,Object> result = (Map<String,Object>) args;
            int res = (int)result.get("Result");
            if( res == 0){
                // Stored before the buttons are wired, since the teacher detail clicks read it.
                curContactInfo = (ContactInfo)result.get("Data");
                RelativeLayout teacherDetail= (RelativeLayout) getView().findViewById(R.id.field_detail_teacher);
                ((TextView)teacherDetail.findViewById(R.id.detail_teacher_sex)).setText(curContactInfo.getSex());

                ((TextView)teacherDetail.findViewById(R.id.detail_teacher_mobile)).setText(curContactInfo.getUserMobile());
                // With a blank mobile number, the button's listener is removed and tapping it does
                // nothing. The short-number row is hidden as well when that number is blank.
                if( !MyUtils.isBlank(curContactInfo.getUserMobile())){
                    teacherDetail.findViewById(R.id.btnTeacherMobile).setOnClickListener(this);
                }
                else{
                    teacherDetail.findViewById(R.id.btnTeacherMobile).setOnClickListener(null);
                }


                ((TextView)teacherDetail.findViewById(R.id.detail_teacher_phone)).setText(curContactInfo.getShortMobile());
                if( !MyUtils.isBlank(curContactInfo.getShortMobile())){
                    teacherDetail.findViewById(R.id.detail_teacher_phone).setVisibility(View.VISIBLE);
                    teacherDetail.findViewById(R.id.btnTeacherPhone).setOnClickListener(this);
                }
                else{
                    teacherDetail.findViewById(R.id.detail_teacher_phone).setVisibility(View.INVISIBLE);
                    teacherDetail.findViewById(R.id.btnTeacherPhone).setOnClickListener(null);
                }

                teacherDetail.findViewById(R.id.btnChatTeacher).setOnClickListener(this);
            }
        }
        else if( taskId == 54){//学生详情
            Map<String,Object> result = (Map<String,Object>) args;
            int res = (int)result.get("Result");
            if( res == 0){
                // Stored before any student detail button is enabled, since onClick and startChat
                // read it.
                curStudentInfo = (StudentInfo)result.get("Data");
                RelativeLayout studentDetail = (RelativeLayout) getView().findViewById(R.id.field_detail_student);
                ((TextView)studentDetail.findViewById(R.id.detail_student_sex)).setText(curStudentInfo.getSex());
                ((TextView)studentDetail.findViewById(R.id.detail_student_banji)).setText(curStudentInfo.getClassName());

                // The student chat button is enabled and white only when the student has a watch
                // serial. Otherwise it is disabled and greyed. Its target in startChat is that
                // serial.
                if( !MyUtils.isBlank(curStudentInfo.getWatchSN())){
                    studentDetail.findViewById(R.id.btnChatStudent).setEnabled(true);
                    ((TextView)studentDetail.findViewById(R.id.btnChatStudent)).setTextColor(getResources().getColor(android.R.color.white));
                    studentDetail.findViewById(R.id.btnChatStudent).setOnClickListener(this);
                }
                else{
                    ((TextView)studentDetail.findViewById(R.id.btnChatStudent)).setTextColor(getResources().getColor(R.color.gray_deeper));
                    studentDetail.findViewById(R.id.btnChatStudent).setEnabled(false);
                }

                ((TextView)studentDetail.findViewById(R.id.detail_student_mobile)).setText(curStudentInfo.getWatchPhone());
                if( !MyUtils.isBlank(curStudentInfo.getWatchPhone())){
                    studentDetail.findViewById(R.id.detail_student_mobile).setVisibility(View.VISIBLE);
                    studentDetail.findViewById(R.id.btnStudentMobile).setOnClickListener(this);
                }
                else{
                    studentDetail.findViewById(R.id.detail_student_mobile).setVisibility(View.INVISIBLE);
                    studentDetail.findViewById(R.id.btnStudentMobile).setOnClickListener(null);
                }

                ((TextView)studentDetail.findViewById(R.id.detail_parent_phone)).setText(curStudentInfo.getUserMobile());
                // The parent chat button is wired only when the parent mobile is present.
                if(!MyUtils.isBlank(curStudentInfo.getUserMobile())){
                    studentDetail.findViewById(R.id.detail_parent_phone).setVisibility(View.VISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone).setOnClickListener(this);
                    studentDetail.findViewById(R.id.btnChatParent).setOnClickListener(this);
                }
                else{
                    studentDetail.findViewById(R.id.detail_parent_phone).setVisibility(View.INVISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone).setOnClickListener(null);
                }

                ((TextView)studentDetail.findViewById(R.id.detail_parent_phone1)).setText(curStudentInfo.getParentPhone1());
                if(!MyUtils.isBlank(curStudentInfo.getParentPhone1())){
                    studentDetail.findViewById(R.id.detail_parent_phone1).setVisibility(View.VISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone1).setOnClickListener(this);
                }
                else{
                    studentDetail.findViewById(R.id.detail_parent_phone1).setVisibility(View.INVISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone1).setOnClickListener(null);
                }

                ((TextView)studentDetail.findViewById(R.id.detail_parent_phone2)).setText(curStudentInfo.getParentPhone2());
                if(!MyUtils.isBlank(curStudentInfo.getParentPhone2())){
                    studentDetail.findViewById(R.id.detail_parent_phone2).setVisibility(View.VISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone2).setOnClickListener(this);
                }
                else{
                    studentDetail.findViewById(R.id.detail_parent_phone2).setVisibility(View.INVISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone2).setOnClickListener(null);
                }

                ((TextView)studentDetail.findViewById(R.id.detail_parent_phone3)).setText(curStudentInfo.getParentPhone3());
                if(!MyUtils.isBlank(curStudentInfo.getParentPhone3())){
                    studentDetail.findViewById(R.id.detail_parent_phone3).setVisibility(View.VISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone3).setOnClickListener(this);
                }
                else{
                    studentDetail.findViewById(R.id.detail_parent_phone3).setVisibility(View.INVISIBLE);
                    studentDetail.findViewById(R.id.btnParentPhone3).setOnClickListener(null);
                }

                // Replaced, not appended, so startChat type 2 sees only this student's parents.
                parentList.clear();
                parentList.addAll( (List<ParentInfo>)result.get("ParentList"));
            }
        }
        else if( taskId == 47){
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (int) result.get("Result");
            if( res == 0){
                if(null != contactsSortAdapter) contactsSortAdapter.notifyDataSetChanged();
                ((TextView) getView().findViewById(R.id.label_total)).setText("群组人数："+sortList.size());
            }
            else{
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }
    }

    /**
     * Builds a JSON description of the chat and picks the chat fragment by chatType. Type 11 opens
     * the class chat, 7 the student chat, 2 the parent chat and 1 the teacher chat. Any other
     * type, such as 10 from group rows, opens the generic chat. The code and JSON are committed to
     * preferences before the switch. If any step throws, the exception is logged and no switch
     * happens.
     */
    private void startChat(String chatUserCode,String chatUserName,int chatType,String headImageUrl,int chatStudent,int chatParent){
        try {
            JSONObject chatInfo = new JSONObject();
            // Every chat opened from this fragment carries StartFrom 3.
            chatInfo.put("StartFrom",3);
            Fragment fragment;
            if (chatType == 11) {
                chatInfo.put("ChatUserCode", chatUserCode);
                chatInfo.put("ChatUserName", chatUserName);
                chatInfo.put("ChatUserType", chatType);
                chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
                chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
                chatInfo.put("ChatStudent", chatStudent);
                chatInfo.put("ChatParent", chatParent);
                chatInfo.put("TargetUserArray","");
                fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Class");
                if (null == fragment) fragment = new ChatDetailFragment_Class();
            }
            else if (chatType == 7) {
                chatInfo.put("ChatUserCode", chatUserCode);
                chatInfo.put("ChatUserName", chatUserName);
                chatInfo.put("ChatUserType", chatType);
                chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
                chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
                chatInfo.put("ChatStudent", chatStudent);
                chatInfo.put("ChatParent", chatParent);

                // A student chat has exactly one target: the student's watch serial, name and head
                // image, with type 7 and Checked 1.
                JSONArray targetUserArray = new JSONArray();

                chatInfo.put("ChatUserType",7);
                try
                {
                    JSONObject targetUser = new JSONObject();
                    targetUser.put("TargetUserID",curStudentInfo.getWatchSN());
                    targetUser.put("TargetUserName",curStudentInfo.getName());
                    targetUser.put("HeadImgUrl",curStudentInfo.getHeadImgUrl());
                    targetUser.put("TargetUserType",7);
                    targetUser.put("Checked",1);

                    targetUserArray.put(targetUser);
                }catch (Exception e){
                    MyExceptionHelper.printStackTrace(e);
                }
                chatInfo.put("TargetUserArray",targetUserArray);
                fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Student");
                if (null == fragment) fragment = new ChatDetailFragment_Student();
            }
            else if( chatType == 2) {
                // With two or more parents, the chat code is the first parent's mobile. The name
                // is the passed name plus "的家长们", and every parent is added as a checked target.
                // With exactly one parent, that parent's mobile is the code and the name is the
                // child's name, then "的", then the relation. An empty list throws at get(0), which
                // the outer catch logs, and no chat opens.
                if( parentList.size() > 1){
                    chatInfo.put("ChatUserCode", parentList.get(0).getUserMobile());
                    chatInfo.put("ChatUserName", chatUserName+"的家长们");
                    chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
                    chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
                    chatInfo.put("ChatStudent", chatStudent);
                    chatInfo.put("ChatParent", chatParent);
                    chatInfo.put("ChatUserType", 2);

                    JSONArray targetUserArray = new JSONArray();
                    for (int i = 0; i < parentList.size(); i++) {
                        try {
                            ParentInfo parentInfo = parentList.get(i);
                            JSONObject targetUser = new JSONObject();
                            targetUser.put("TargetUserID", parentInfo.getUserMobile());
                            targetUser.put("TargetUserName", parentInfo.getName());
                            targetUser.put("HeadImgUrl", parentInfo.getHeadImgUrl());
                            targetUser.put("TargetUserType", 2);
                            targetUser.put("Checked", 1);

                            targetUserArray.put(targetUser);
                        } catch (Exception e) {
                            MyExceptionHelper.printStackTrace(e);
                        }
                    }
                    chatInfo.put("TargetUserArray", targetUserArray);
                }
                else{
                    ParentInfo parentInfo = parentList.get(0);
                    chatInfo.put("ChatUserCode", parentInfo.getUserMobile());
                    chatInfo.put("ChatUserName", parentInfo.getChildName()+"的"+parentInfo.getRelative());
                    chatInfo.put("ChatUserHeadImageUrl", parentInfo.getHeadImgUrl());
                    chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
                    chatInfo.put("ChatStudent", chatStudent);
                    chatInfo.put("ChatParent", chatParent);
                    chatInfo.put("ChatUserType", 2);
                    chatInfo.put("TargetUserArray","");
                }
                fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Parent");
                if (null == fragment) fragment = new ChatDetailFragment_Parent();
            }
            else if (chatType == 1) {
                chatInfo.put("ChatUserCode", chatUserCode);
                chatInfo.put("ChatUserName", chatUserName);
                chatInfo.put("ChatUserType", chatType);
                chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
                chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
                chatInfo.put("ChatStudent", chatStudent);
                chatInfo.put("ChatParent", chatParent);
                chatInfo.put("TargetUserArray","");
                fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Teacher");
                if (null == fragment) fragment = new ChatDetailFragment_Teacher();
            }
            else{
                chatInfo.put("ChatUserCode", chatUserCode);
                chatInfo.put("ChatUserName", chatUserName);
                chatInfo.put("ChatUserType", chatType);
                chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
                chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
                chatInfo.put("ChatStudent", chatStudent);
                chatInfo.put("ChatParent", chatParent);
                chatInfo.put("TargetUserArray","");
                fragment = MainActivity.getFragmentByName(".ChatDetailFragment");
                if (null == fragment) fragment = new ChatDetailFragment();
            }

            if (null != fragment) {
                // The chat user code goes into the default preferences and the full chatInfo into
                // the "data" file. Both are committed synchronously before the fragment switch.
                MyUtils.getSharedPreference(getActivity()).edit().putString("CurChatUserCode", chatUserCode).commit();
                getActivity().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("CurChatInfo", chatInfo.toString()).commit();
                MyUIHelper.changeFragment(getActivity(), fragment, 1);
            }
        } catch (Exception e) {
        	MyExceptionHelper.printStackTrace(e);
        }
    }

    @Override
    public void onBackClick(){
        if( getView().findViewById(R.id.field_detail_teacher).getVisibility() == View.VISIBLE) {
            getView().findViewById(R.id.field_detail_teacher).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
        }
        else if(getView().findViewById(R.id.field_detail_student).getVisibility() == View.VISIBLE){
            getView().findViewById(R.id.field_detail_student).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
        }
        else if(( "" +((TextView)getView().findViewById(R.id.title)).getText()).contains("通讯录")){
            MainActivity.removeFragmentByName(TAG);
            Fragment fragment = null;
            int styleID = MyUtils.getSharedPreference(getActivity()).getInt("Style",2);
            if(styleID == 1) {
                fragment = MainActivity.getFragmentByName(".MainFragment");
                if( null == fragment ) fragment = new MainFragment();
            }
            else{
                fragment = MainActivity.getFragmentByName(".MainFragment_S2");
                if( null == fragment ) fragment = new MainFragment_S2();
            }
            MyUIHelper.changeFragment(getActivity(), fragment, 0);
        }
        else if( curTabID == 1 ){//年级
            // On the grade tab, a title containing "班" is taken to be a class name. Back then
            // returns to the grade's classes, which dataList still holds because opening a class
            // only touched sortList.
            if(("" + ((TextView) getView().findViewById(R.id.title)).getText()).contains("班")){
                ((TextView) getView().findViewById(R.id.title)).setText(curGradeName);
                getView().findViewById(R.id.tab_type1).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.label_total).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
            }
            else{
                ((TextView) getView().findViewById(R.id.title)).setText("通讯录");
                getView().findViewById(R.id.tab_type1).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.label_total).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.btn_titleRight).setVisibility(View.VISIBLE);

                // Leaving a grade's class list: dataList holds classes, so it is cleared and
                // refilled with grades by task 51 with Flag 2, the same as selecting the grade
                // tab.
                dataList.clear();
                if (null != adapter) adapter.notifyDataSetChanged();

                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                Map<String, Object> param = new HashMap<>();
                param.put("List", dataList);
                param.put("Flag", 2);
                taskList.add(new ServiceTask(51, param));
                TaskService.AddToTaskQuene(false, taskList);
            }
        }
        else if( curTabID == 2 ){//班级
            ((TextView) getView().findViewById(R.id.title)).setText("通讯录");
            getView().findViewById(R.id.tab_type1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.label_total).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.btn_titleRight).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) getView().findViewById(R.id.title)).setText("通讯录");
            getView().findViewById(R.id.tab_type1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.label_total).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.btn_titleRight).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
        }
    }
}
