/*
 * Lets a teacher pick a receiver group, write a notice with up to three pictures and queue it for
 * sending, switching between a group-selection panel, a compose panel and a sub-receiver panel by
 * visibility. On resume it queues tasks 77 (receiver groups) and 79 (notice types) on TaskService,
 * and their results come back through refresh(), which builds group rows whose buttons carry a
 * colon-separated descriptor. Tapping a row button parses that descriptor, fills the notice-type
 * spinner and queues task 78 for the group's individual receivers, which the user may narrow
 * before sending. Sending checks title and type, then queues task 80 with the descriptor fields,
 * text and picture slots; a successful reply clears the form and returns to group selection.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.media.MyImageUtils;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.ui.MyImageViewHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.ItemSelectAdapter;
import com.zensaro.common.adapter.SpinnerAdapter;
import com.zensaro.common.models.ItemInfo;
import com.zensaro.common.models.PictureInfo;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles every button wired in initUI and initArray through onClick, and overrides refresh and
 * onBackClick. Its fields hold state shared between task results and UI events, and the lists are
 * kept across resumes.
 */
public class NoticeSendFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
    private static final boolean DEBUG = false;
    //0 - 学校,1 -年级,2 -学部,3 -班级(管理),4 -班级(上课),教师|家长
    private String curSelectType = "";   
    /**
     * Area lists from the last task 77 result; initArray builds the rows from them.
     */
    private List<ItemInfo> gradeList = null;
    private List<ItemInfo> groupList = null;
    private List<ItemInfo> classList = null;
    private List<ItemInfo> teachClassList = null;
    
    /**
     * Individual receivers of the picked group from task 78, shown in the sub-receiver list with a
     * tick state per item.
     */
    private List<ItemInfo> subList = null;
    private ItemSelectAdapter subListAdapter = null;
    /**
     * Number of ticked entries in subList; when it equals subList.size(), the whole group is
     * addressed and no customization is made.
     */
    private int checkCnt = 0;
    
    /**
     * Customized descriptor in curSelectType's format, with the group ID replaced by the ticked
     * receiver IDs; empty when the whole group is addressed.
     */
    private String curCustomizeType = "";
    
    //通知类型
    private Spinner noticeTypeView = null;
    private SpinnerAdapter spinnerAdapter = null;   
    /**
     * Spinner position kept across pause and resume.
     */
    private int curSpinnerIndex = 0;
    /**
     * Backing list of the spinner: a placeholder entry followed by the type list for the current
     * audience.
     */
    private List<ItemInfo> noticeType = null;
    /**
     * Notice types for teacher and parent audiences, as stored from task 79.
     */
    private List<ItemInfo> teacherNoticeType = null;
    private List<ItemInfo> parentNoticeType = null;
    
    //图片
    private List<PictureInfo> imageList = null;
    /**
     * Picture slot count; imageList always holds this many entries, with blank ones after the
     * filled ones. getImageView and getDeleteIcon have cases for indexes 0 to 2 only.
     */
    private int maxPicCnt = 3;
    /**
     * Slot index chosen before the camera or gallery opens; the task 4 picture result is stored in
     * this slot.
     */
    private int curPictureIndex = 0;
    /**
     * Number of filled slots at the front of imageList, as counted by updateImageViewStatus;
     * sendNotice attaches pictures only when it is above 0.
     */
    private int curPictureCnt = 0;
    
    /**
     * imageList is allocated before resetImageList fills it with maxPicCnt blank slots; maxPicCnt
     * is already 3 from its initializer at that point.
     */
    public NoticeSendFragment(){
        noticeType = new ArrayList<ItemInfo>();
        curSpinnerIndex = 0;
        
        imageList = new ArrayList<PictureInfo>();
        resetImageList();
        maxPicCnt = 3;
        
        subList = new ArrayList<ItemInfo>();
    }
    
    /**
     * TAG and FRAG_ID are set here, before onResume uses FRAG_ID to register the fragment and
     * onCloseClick uses TAG to remove it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        TAG =  ".NoticeSendFragment";
        FRAG_ID = 29;
        
        View rootView = inflater.inflate(R.layout.notice_frament_send, container, false);

        curSpinnerIndex = 0;

        return rootView;
    }
    
    /**
     * Registers this fragment under FRAG_ID in MainActivity's list and rebinds the whole UI each
     * time, so listeners and adapters are recreated on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyLogger.d(DEBUG, TAG, "onResume");
        
        MainActivity.putToFragmentList(FRAG_ID, this);
 
        initUI(getView());

        // noticeType stays empty until a group is picked in showSendView, so tasks 77 and 79 are
        // queued again on each resume until then.
        if (noticeType.size() == 0){
            List<ServiceTask> taskList = new ArrayList<ServiceTask>();
            taskList.add(new ServiceTask(77, null));
            taskList.add(new ServiceTask(79, null));
            TaskService.AddToTaskQuene(false, taskList);
        }
    }
    
    /**
     * Saves the spinner position so initUI can restore it on the next resume; onCreateView resets
     * it to 0 when the view is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        // 记录最后一次的选择点
        curSpinnerIndex = noticeTypeView.getSelectedItemPosition();
    }

    /**
     * Wires every static button to onClick; the receiver-row buttons are wired later in initArray.
     * Takes rootView but also calls getView(); onResume passes getView(), so both refer to the
     * same view.
     */
    private void initUI(View rootView) {
        getView().findViewById(R.id.btn_back1).setOnClickListener(this); 
        getView().findViewById(R.id.btn_close1).setOnClickListener(this); 
        getView().findViewById(R.id.btn_back2).setOnClickListener(this); 
        getView().findViewById(R.id.btn_close2).setOnClickListener(this); 
        getView().findViewById(R.id.btn_send).setOnClickListener(this); 
        getView().findViewById(R.id.btnCustomize).setOnClickListener(this); 

        // 图片处理
        getView().findViewById(R.id.imageView1).setOnClickListener(this);
        getView().findViewById(R.id.imageView2).setOnClickListener(this);
        getView().findViewById(R.id.imageView3).setOnClickListener(this);
        getView().findViewById(R.id.deleteIcon1).setOnClickListener(this);
        getView().findViewById(R.id.deleteIcon2).setOnClickListener(this);
        getView().findViewById(R.id.deleteIcon3).setOnClickListener(this);

        // 自定义接收人确认/取消
        getView().findViewById(R.id.btn_ok).setOnClickListener(this);
        getView().findViewById(R.id.btn_cancel).setOnClickListener(this);
        
        // 照片弹出框
        rootView.findViewById(R.id.panel_popup_mask).setOnClickListener(this);  // 防止穿透
        getView().findViewById(R.id.btn_pop_cancel).setOnClickListener(this);
        getView().findViewById(R.id.btn_camera).setOnClickListener(this);
        getView().findViewById(R.id.btn_picture).setOnClickListener(this);
        
        // 下拉框控件,请选择需要通知的类型
        noticeTypeView = (Spinner)rootView.findViewById(R.id.noticeType);
        // The adapter shows noticeType, which showSendView rebuilds in place and then notifies the
        // adapter about.
        spinnerAdapter = new SpinnerAdapter(getActivity(), noticeType);
        noticeTypeView.setAdapter(spinnerAdapter);
        noticeTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Restores the position saved in onPause.
        noticeTypeView.setSelection(curSpinnerIndex);

        // 设置title/Content的回车事件
        EditText editTitle = (EditText)rootView.findViewById(R.id.noticeTitle);
        editTitle.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Enter, so it closes the keyboard instead of adding a
                // line break in either field.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    MyUIHelper.hideKeyBoard(getActivity());
                    return true;
                }
                return false;
            }
        });
       
        // 设置title/Content的回车事件
        EditText editContent = (EditText)rootView.findViewById(R.id.noticeContent);
        editContent.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    MyUIHelper.hideKeyBoard(getActivity());
                    return true;
                }
                return false;
            }
        });
        
        // 设置显示的图片和图片移除按钮
        updateImageViewStatus();

        // 自定义发送处理
        ListView listView = (ListView)rootView.findViewById(R.id.subList);

        // Toggles one receiver and keeps checkCnt equal to the number ticked, which updateReciever
        // compares with subList.size().
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (subList.get(position).getCheck()){
                    subList.get(position).setCheck(false);
                    checkCnt--;
                }
                else{
                    subList.get(position).setCheck(true);
                    checkCnt++;
                }
                
                if (subListAdapter != null){
                    subListAdapter.notifyDataSetChanged();
                }
            }
        });
        
        // A new adapter is made over the same subList each time initUI runs; subList itself is
        // only cleared or appended to and is never replaced.
        subListAdapter = new ItemSelectAdapter(getActivity(), subList, false);
        listView.setAdapter(subListAdapter);

        CheckBox chkSelectAll = (CheckBox)rootView.findViewById(R.id.btnSelectAll);
        // Select-all ticks or unticks every receiver and sets checkCnt to match.
        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i=0; i<subList.size(); i++){
                    subList.get(i).setCheck(isChecked);
                }
                checkCnt = isChecked ? subList.size() : 0;
                if (subListAdapter != null){
                    subListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    // 构建学校、年级、学部、班级的发送按钮列表
    @SuppressLint("InflateParams")
    private void initArray(View rootView, Map<String, Object> param) {
        // Builds the selection panel from the task 77 result map. Each area is built in its own
        // try block, so an error in one area does not stop the others. A missing list hides that
        // area. Rows are inflated without a parent, which is why InflateParams is suppressed.
        try {
            if ( param.get("School") != null){   
                // 学校: 教师按钮
                ItemInfo item = (ItemInfo )param.get("School");
            
                ((TextView)getView().findViewById(R.id.schoolName)).setText(""+item.getName());
                
                // Descriptor fields, later split on ':': area index (0 school, 1 grade, 2
                // department, 3 managed class, 4 taught class), receive type, audience (1 teacher,
                // 2 parent), display name and ID. For a school named X with ID 7, the teacher
                // button reads 0:1:1:X:7.
                getView().findViewById(R.id.sendSchoolTeacher).setContentDescription("0:1:1:"+item.getName()+":"+item.getID());
                getView().findViewById(R.id.sendSchoolTeacher).setOnClickListener(this);

                // 学校: 家长按钮
                getView().findViewById(R.id.sendSchoolParent).setContentDescription("0:2:2:"+item.getName()+":"+item.getID());
                getView().findViewById(R.id.sendSchoolParent).setOnClickListener(this);
                
                getView().findViewById(R.id.field_school).setVisibility(View.VISIBLE);
            }else{
                getView().findViewById(R.id.field_school).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }
        
        //年级
        try {
            // Each grade row offers both a teacher button (receive type 4) and a parent button
            // (receive type 5).
            if ( param.get("GradeList") != null){  
                gradeList = (List<ItemInfo>) param.get("GradeList");  

                LinearLayout viewGroup = (LinearLayout)rootView.findViewById(R.id.gradeArray);
                // Old rows are removed first, so a repeated task 77 result does not duplicate
                // rows.
                viewGroup.removeAllViews();
                for (int i=0; i<gradeList.size(); i++){
                    ItemInfo item = gradeList.get(i);
                    View itemView = getActivity().getLayoutInflater().inflate(R.layout.notice_list_item_send, null); 
                    ((TextView)itemView.findViewById(R.id.itemName)).setText(""+item.getName());
                    
                    // Example: a grade named G with ID 12 gives 1:4:1:G:12 for teachers and
                    // 1:5:2:G:12 for parents.
                    itemView.findViewById(R.id.sendTeacher).setContentDescription("1:4:1:"+item.getName()+":"+item.getID());
                    itemView.findViewById(R.id.sendTeacher).setOnClickListener(this);
                    
                    itemView.findViewById(R.id.sendParent).setContentDescription("1:5:2:"+item.getName()+":"+item.getID());
                    itemView.findViewById(R.id.sendParent).setOnClickListener(this);
                    
                    viewGroup.addView(itemView);
                }
            }else{
                getView().findViewById(R.id.field_grade).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }
        
        // 学部(年级组,department)
        try {
            // Department rows offer only a teacher button.
            if ( param.get("GroupList") != null){
                groupList = (List<ItemInfo>)param.get("GroupList");
                LinearLayout viewGroup = (LinearLayout)rootView.findViewById(R.id.departmentArray);
                viewGroup.removeAllViews();
                for (int i=0; i<groupList.size(); i++){
                    ItemInfo item = groupList.get(i);
                    View itemView = getActivity().getLayoutInflater().inflate(R.layout.notice_list_item_send, null); 
                    ((TextView)itemView.findViewById(R.id.itemName)).setText(""+item.getName());
                    
                    itemView.findViewById(R.id.sendTeacher).setContentDescription("2:13:1:"+item.getName()+":"+item.getID());
                    itemView.findViewById(R.id.sendTeacher).setOnClickListener(this);
                    
                    itemView.findViewById(R.id.sendParent).setVisibility(View.GONE);
                    
                    viewGroup.addView(itemView);
                }
            }else{
                getView().findViewById(R.id.field_department).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }
     
        // 班级(管理)
        try {
            // Managed-class rows offer only a parent button.
            if ( param.get("ClassList") != null){  
                classList = (List<ItemInfo>)param.get("ClassList");
                LinearLayout viewGroup = (LinearLayout)rootView.findViewById(R.id.manageClassArray);
                viewGroup.removeAllViews();
                for (int i=0; i<classList.size(); i++){
                    ItemInfo item = classList.get(i);
                    View itemView = getActivity().getLayoutInflater().inflate(R.layout.notice_list_item_send, null); 
                    ((TextView)itemView.findViewById(R.id.itemName)).setText(""+item.getName());
                    
                    itemView.findViewById(R.id.sendParent).setContentDescription("3:8:2:"+item.getName()+":"+item.getID());
                    itemView.findViewById(R.id.sendParent).setOnClickListener(this);
                    
                    itemView.findViewById(R.id.sendTeacher).setVisibility(View.GONE);
                    
                    viewGroup.addView(itemView);
                }
            }else{
                getView().findViewById(R.id.field_class_manage).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }
       
        try {
            // Taught-class rows also offer only a parent button with receive type 8; they differ
            // from managed classes only by area index 4.
            if ( param.get("TeachClassList") != null){  
                // 班级(上课)
                teachClassList = (List<ItemInfo>)param.get("TeachClassList");
                LinearLayout viewGroup = (LinearLayout)rootView.findViewById(R.id.teachClassArray);
                viewGroup.removeAllViews();
                for (int i=0; i<teachClassList.size(); i++){
                    ItemInfo item = teachClassList.get(i);
                    View itemView = getActivity().getLayoutInflater().inflate(R.layout.notice_list_item_send, null); 
                    ((TextView)itemView.findViewById(R.id.itemName)).setText(""+item.getName());
                    
                    itemView.findViewById(R.id.sendParent).setContentDescription("4:8:2:"+item.getName()+":"+item.getID());
                    itemView.findViewById(R.id.sendParent).setOnClickListener(this);
                    
                    itemView.findViewById(R.id.sendTeacher).setVisibility(View.GONE);
                    
                    viewGroup.addView(itemView);
                }
            }else{
                getView().findViewById(R.id.field_class_teach).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }
    }
    
    /**
     * Parses the tapped button's descriptor into curSelectType and clears any earlier customized
     * receiver choice, since a new group starts with all of its receivers. Field 3, the name, is
     * shown in both the receiver label and the sub-panel title.
     */
    private void showSendView(ImageButton v){
        curSelectType = ""+v.getContentDescription();
        curCustomizeType = "";
        String[] ids = curSelectType.split(":");

        ((TextView)getView().findViewById(R.id.noticeReceiver)).setText(ids[3]);
        ((TextView)getView().findViewById(R.id.subTitle)).setText(ids[3]);

        try{
            // Rebuilds the spinner list in place: a placeholder with ID 0 at position 0, then the
            // parent types for audience 2 or the teacher types otherwise. sendNotice recognizes
            // the placeholder by this exact text.
            noticeType.clear();
            ItemInfo item = new ItemInfo();
            item.setID("0");
            item.setName("==请选择通知类型==");
            noticeType.add(item);
            
            if (ids[2].equals("2")){
                noticeType.addAll(parentNoticeType);
            }else{
                noticeType.addAll(teacherNoticeType);
            }
            if (spinnerAdapter != null)
                spinnerAdapter.notifyDataSetChanged();
            noticeTypeView.setSelection(0);
        }catch (Exception e){
            MyExceptionHelper.printStackTrace(e);
        }
        
        // Switches from group selection to the compose panel.
        getView().findViewById(R.id.panel_select).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.panel_send).setVisibility(View.VISIBLE);

        // The list is emptied before task 78 refills it. Ticking select-all right after this runs
        // its listener only if the box was unticked, which resets checkCnt to 0 for the empty
        // list.
        subList.clear();
        if (subListAdapter != null){
            subListAdapter.notifyDataSetChanged();
        }
        ((CheckBox)getView().findViewById(R.id.btnSelectAll)).setChecked(true);
        
        // Task 78 loads the group's individual receivers: ArrayIndex is the area, IsParent is 1
        // for audience 2, and QueryCode is the group ID.
        List<ServiceTask> taskList = new ArrayList<ServiceTask>();
        
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ArrayIndex", ids[0]);
        param.put("IsParent", ids[2].equals("2")? 1 : 0);   //0-教师;1-家长
        param.put("QueryCode", ids[4]); 
        
        taskList.add(new ServiceTask(78, param));
        TaskService.AddToTaskQuene(false, taskList);
    }
    
	/**
	 * Clears title, content, pictures and receivers after a successful send or an abandoned edit.
	 * The spinner list and curCustomizeType are left as they are; showSendView resets both on the
	 * next group pick.
	 */
	private void resetSendView() {
		((EditText)getView().findViewById(R.id.noticeTitle)).setText("");
		((EditText)getView().findViewById(R.id.noticeContent)).setText("");
       
		resetImageList();
		updateImageViews();
		
		subList.clear();
		if (subListAdapter != null){
			subListAdapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Runs when the sub-receiver panel is confirmed. If every loaded receiver is still counted as
     * ticked, the group descriptor is used as it is. Otherwise it writes a customized descriptor
     * that holds a comma-joined list of ticked IDs in place of the group ID, with a receive type
     * chosen by area and audience.
     */
    private void updateReciever(){
        // 如果全部选择了，就不需要自定义类型了。
        if (subList.size()  == checkCnt){ 
        	// Empty means sendNotice falls back to curSelectType.
        	curCustomizeType = "";
        }else{
        	// The comma is added only once recvCode already holds an ID, so the list has no
        	// leading comma.
        	String recvCode = "";
        	for (int i=0; i<subList.size(); i++){
        		ItemInfo info = subList.get(i);
        		if (info.getCheck()){
        			if (!MyUtils.isBlank(recvCode))
        				recvCode += ",";
        			recvCode += info.getID();
        		}
        	}

            // Customized receive types: school teachers 4, school parents 5, grade teachers 10,
            // grade parents 8, department 10, and either class kind 10 for teachers or 11 for
            // parents.
            String[] ids =  curSelectType.split(":");
        	
            if (ids[0].equals("0")){    //0 - 学校
                if (ids[2].equals("1")){     //0:1:1,老师           
                    ids[1] = "4";
                }else{  // 0:2:2,家长
                    ids[1] = "5";
                }
            }else if (ids[0].equals("1")){  // 1 -年级
                if (ids[2].equals("1")){     // 老师 
                    ids[1] = "10";
                }else{  // 家长
                    ids[1] = "8";
                }
            }else if (ids[0].equals("2")){  // 2 -学部
                 ids[1] = "10";
            }else if (ids[0].equals("3")){   // 3 -班级(管理),都是家长
                if (ids[2].equals("1")){     // 老师 
                    ids[1] = "10";
                }else{  // 家长
                    ids[1] = "11";
                }
            }else if (ids[0].equals("4")){  // 4 -班级(上课)
                if (ids[2].equals("1")){
                    ids[1] = "10";
                }else{
                    ids[1] = "11";
                }
            }

            // Example: group 1:5:2:Grade 1:G1 with receivers P1, P2 and P3, of which only P1 and
            // P3 are ticked, gives 1:8:2:Grade 1:P1,P3. With none ticked, the last field is empty.
            curCustomizeType = ids[0]+":"+ids[1]+":"+ids[2]+":"+ids[3]+":"+recvCode;
       }
    }
    
    /**
     * Fills imageList with maxPicCnt blank PictureInfo slots, dropping any pictures it held.
     */
    private void resetImageList(){
        imageList.clear();
        for (int i=0; i<maxPicCnt; i++){
            PictureInfo picInfo = new PictureInfo();
            imageList.add(picInfo);
        }
    }
    
    /**
     * Copies the name and location into the slot picked in onClick rather than storing picInfo
     * itself. Hidden slots cannot be tapped, so the index is either a filled slot, which is
     * replaced, or the first blank one.
     */
    private void updataPicture(int index, PictureInfo picInfo){
        imageList.get(index).setName(picInfo.getName());
        imageList.get(index).setLocation(picInfo.getLocation());
        
        ImageView imageView = getImageView(index);
        if (imageView != null){
            // If the image cannot be shown, the slot is cleared. Only a file under the notice cache
            // directory is deleted from disk; a gallery pick's own source file is kept.
            if (MyImageViewHelper.showLocalImage(imageView, picInfo.getLocation(), null)){
                updateImageViewStatus();
            }else{
                if (picInfo.getLocation().startsWith(APP_DATA.USER_DATA_CACHE_NOTICE + "/"))
                    MyFileHelper.deleteFile(picInfo.getLocation());
                deletePicture(index);
            }
        }
    } 
    
    /**
     * Removes the slot and appends a blank one, so later pictures move down and the list keeps
     * maxPicCnt entries. Example: deleting slot 0 of [a, b, c] gives [b, c, blank], and then every
     * ImageView is redrawn.
     */
    private void deletePicture(int index){
        imageList.remove(index);
        PictureInfo picInfo = new PictureInfo();
        imageList.add(picInfo);
        
        updateImageViews();
    }
    
    /**
     * Redraws all slots from imageList after a delete or reset: a filled slot loads its local
     * file, a blank one falls back to the add-picture background, and then visibility and count
     * are refreshed.
     */
    private void updateImageViews(){
        for (int i=0; i<imageList.size(); i++){
            PictureInfo info = imageList.get(i);
            
            ImageView imageView = getImageView(i);           
            if (imageView != null && !MyUtils.isBlank(info.getLocation())){
                MyImageViewHelper.showLocalImage(imageView, info.getLocation(), null);
             }else{
                imageView.setBackgroundResource(R.drawable.addpicture);
            }
        }
        
        updateImageViewStatus();
    }
    
    /**
     * Slots fill from the front, so the first blank location ends the filled run. Example with
     * pictures in slots 0 and 1: i stops at 2, the label reads 2/3, slots 0 and 1 show with delete
     * icons, and slot 2 shows as the add target without one. With all three filled it returns
     * after setting the label; with none, slot 0 is the add target and slots 1 and 2 are hidden.
     */
    private void updateImageViewStatus(){
        int i;
        for (i=0; i<imageList.size(); i++){
            PictureInfo info = imageList.get(i);
            ImageView imageView = getImageView(i);
            ImageView deleteIcon = getDeleteIcon(i);

            if (imageView != null){
                if (MyUtils.isBlank(info.getLocation())){
                    break;
                }else{
                    imageView.setVisibility(View.VISIBLE);
                    deleteIcon.setVisibility(View.VISIBLE);
                }                   
            }
        }

        // sendNotice relies on this count to decide whether to attach imageList.
        curPictureCnt = i;
        ((TextView)getView().findViewById(R.id.addCount)).setText("附加图片："+i+"/"+maxPicCnt);
        
        // The first blank slot stays visible as the tap target for adding a picture, with its
        // delete icon hidden.
        if (i < imageList.size()){
            ImageView imageView = getImageView(i);
            ImageView deleteIcon = getDeleteIcon(i);

            if (imageView != null){
                imageView.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.INVISIBLE);
            }
    
            i++;
        }else{
            return;
        }
        
        // Any slots after the first blank one are hidden entirely.
        if (i < imageList.size()){
            for (; i<imageList.size(); i++){
                ImageView imageView = getImageView(i);
                ImageView deleteIcon = getDeleteIcon(i);
   
                if (imageView != null){
                    imageView.setVisibility(View.INVISIBLE);
                    deleteIcon.setVisibility(View.INVISIBLE);
                }
            } 
         }else{
             return;
         }
    }
    
    /**
     * Maps slot indexes 0 to 2 to their ImageViews; any other index gives null.
     */
    private ImageView getImageView(int index){
        ImageView imageView = null;
        switch (index){
        case 0:
            imageView = (ImageView)getView().findViewById(R.id.imageView1);
            break;  
        case 1:
            imageView = (ImageView)getView().findViewById(R.id.imageView2);
            break;  
        case 2:
            imageView = (ImageView)getView().findViewById(R.id.imageView3);
            break;
        default:
            break;
        }
        
        return imageView;
    }
    
    /**
     * Same mapping as getImageView, for the delete icons.
     */
    private ImageView getDeleteIcon(int index){
        ImageView imageView = null;
        
        switch (index){
        case 0:
            imageView = (ImageView) getView().findViewById(R.id.deleteIcon1);
            break;  
        case 1:
            imageView = (ImageView) getView().findViewById(R.id.deleteIcon2);
            break;  
        case 2:
            imageView = (ImageView) getView().findViewById(R.id.deleteIcon3);
            break;   
        default:
            break;
        }

        return imageView;
    }
    
    /**
     * Reads the title and type from the views, checks them, and queues task 80. The progress view
     * shown here is hidden in refresh when task 80 returns.
     */
    private void sendNotice() {
        MyUIHelper.hideKeyBoard(getActivity());
        
        EditText titleView = ((EditText)getView().findViewById(R.id.noticeTitle));
        String title = ""+titleView.getText();

        int spinnerIndex = ((Spinner)getView().findViewById(R.id.noticeType)).getSelectedItemPosition();

        // A blank title is rejected first. Then spinner entry 0, the placeholder added in
        // showSendView, is rejected by matching its text.
        if (MyUtils.isBlank(title)){
        	MyUIHelper.showShortToast(getActivity(), "请输入标题");
        }else if (noticeType.get(spinnerIndex).getName().equals("==请选择通知类型==")){
        	MyUIHelper.showShortToast(getActivity(), "请选择通知类型");
        }else{
        	MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_processing), getResources().getColor(android.R.color.black));
        	
            EditText contentView = ((EditText)getView().findViewById(R.id.noticeContent));
            String content = ""+contentView.getText();
            
            String[] ids;
            // A customized descriptor can end in an empty ID list, so it is split with limit -1 to
            // keep the trailing empty field; a plain split would drop it and leave no ids[4].
            if (MyUtils.isBlank(curCustomizeType))
            	ids = curSelectType.split(":");
            else
            	ids = curCustomizeType.split(":", -1);
            
            List<ServiceTask> taskList = new ArrayList<ServiceTask>();
            
            Map<String, Object> param = new HashMap<String, Object>();
            // All receiver fields come from the descriptor: the audience field gives
            // IsParentNotice, field 1 gives the receive type, and field 4 gives the group ID or
            // the list of ticked IDs.
            param.put("IsParentNotice", ids[2].equals("2")? 1 : 0);   //0-教师;1-家长
            param.put("RecvType", ids[1]);
            param.put("RecvCode", ids[4]); 
            param.put("NoticeTitle", title);
            param.put("NoticeType", noticeType.get(spinnerIndex).getID());
            param.put("NoticeTypeName", noticeType.get(spinnerIndex).getName());
            param.put("NoticeContent", content); 
            // ImageList is the whole slot list, blank slots included; it is added only when at
            // least one leading slot is filled.
            if (imageList != null && curPictureCnt > 0) {
                param.put("ImageList", imageList);
            } 
            
            // Task 80 does the send; its reply arrives in refresh.
            taskList.add(new ServiceTask(80, param));
            TaskService.AddToTaskQuene(false, taskList);
        }
    }
    
    @Override
    public void onBackClick() {
        // Back is ignored while the progress view shows, for example while task 80 is pending.
        if(!MyUIHelper.isProgressViewVisible(getActivity())) {
            MyUIHelper.hideKeyBoard(getActivity());
            MyUIHelper.hideProgressView(getActivity());
         
            // Steps back one panel: from the sub-receiver panel to the compose panel, from the
            // compose panel to selection after a confirmation that also clears the form, and from
            // the selection panel it closes the screen.
            if (getView().findViewById(R.id.panel_select_sub).getVisibility() == View.VISIBLE){
                
                getView().findViewById(R.id.panel_select_sub).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.panel_send).setVisibility(View.VISIBLE);
                
            }else if (getView().findViewById(R.id.panel_send).getVisibility() == View.VISIBLE){
                MyUIHelper.showConfirmDialog(getActivity(), getString(R.string.app_name),
                        "是否要退出当前编辑？\n退出后已编辑的内容会被清空。",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getView().findViewById(R.id.panel_send).setVisibility(View.INVISIBLE);
                                getView().findViewById(R.id.panel_select).setVisibility(View.VISIBLE);

                                resetSendView();
                            }
                });
            }else{
                onCloseClick();
            }
        }
    }
    
	/**
	 * Leaves the screen: drops this fragment from MainActivity's list by TAG and shows the home
	 * fragment for the stored Style preference, reusing a cached instance when one exists.
	 */
	private void onCloseClick() {
        MainActivity.removeFragmentByName(TAG);
        // 退出
        Fragment fragment;
        // Style 1 selects FaXianFragment; any other value, including the default 2, selects
        // MainFragment_S2.
        if (MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1) {
            fragment = MainActivity.getFragmentByName(".FaXianFragment");
            if (fragment == null)
                fragment = new FaXianFragment();
        }
        else {
            fragment = MainActivity.getFragmentByName(".MainFragment_S2");
            if (fragment == null)
                fragment = new MainFragment_S2();
        }
    
        MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}
	
    /**
     * Dispatches queued-task results by task ID. For tasks 77, 78 and 79 the map carries an
     * Integer Result, where 0 means success and any other code is passed to showErrMsg.
     */
    @Override
    public void refresh(int taskId, Object args) {
        // Task 77: receiver areas for the selection panel.
        if (taskId == 77) { 
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (Integer) result.get("Result");
            if (res == 0) {
                initArray(getView(), result);
            } else {
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }else if (taskId == 79){
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (Integer) result.get("Result");
            if (res == 0) {
            	// Task 79: only stored here; the lists are copied into the spinner when a group is
            	// picked.
            	teacherNoticeType = (List<ItemInfo>)result.get("TeacherNoticeType");
            	parentNoticeType = (List<ItemInfo>)result.get("ParentNoticeType");
            } else {
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }else if (taskId == 78){
            Map<String, Object> result = (Map<String, Object>) args;
            int res = (Integer) result.get("Result");
            if (res == 0) {
            	// Task 78: appends to the subList that showSendView emptied and sets checkCnt to
            	// the full size, so updateReciever treats the group as unchanged until the user
            	// toggles an item.
            	subList.addAll((List<ItemInfo>)result.get("List"));
            	checkCnt = subList.size();
            	
                if (subListAdapter != null){
                    subListAdapter.notifyDataSetChanged();
                }
            } else {
                MyUIHelper.showErrMsg(getActivity(), res);
            }
        }else if (taskId == 80){
            // Task 80: hides the progress view shown by sendNotice whatever the outcome; on
            // success it returns to group selection with a cleared form.
            MyUIHelper.hideProgressView(getActivity());  

            Map<String, Object> result = (Map<String, Object>) args;
            int res = (Integer) result.get("Result");
            if (res == 0) {
            	getView().findViewById(R.id.panel_send).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.panel_select).setVisibility(View.VISIBLE);

                resetSendView();
            }
            // The server's ErrMsg is toasted on success and failure alike.
            MyUIHelper.showShortToast(getActivity(), ""+result.get("ErrMsg"));
        }else if (taskId == 4){
            try{
                Map<String, Object> result = (Map<String, Object>) args;
                // Task 4 carries a picked picture: Type 5001 with a file path and Type 5002 with a
                // content Uri. It is stored in slot curPictureIndex.
                int type = (Integer) result.get("Type");
                Object data = result.get("Data");
                                
                if(data != null){
                    PictureInfo picInfo = new PictureInfo();
                    
                    // Camera: Data is the file path, and the name is its last path segment.
                    if (type == 5001) {                     //相机
                        String srcFile = ""+data;
                        if (!MyUtils.isBlank(srcFile)){
                            picInfo.setName(""+srcFile.substring(srcFile.lastIndexOf("/")+1));
                            picInfo.setLocation(srcFile);
                            
                            // 直接显示图片
                            updataPicture(curPictureIndex, picInfo);
                        }
                    }else if (type == 5002) {                 //本地
                        // Gallery: the Uri is resolved to a file path and the picture is shown
                        // from there; only the upload name is generated, from the time and
                        // UserCode, with a .jpg suffix.
                        Uri uri = (Uri)data;
    
                        String srcFile = ""+MyUtils.getRealPathByUri(getActivity(), uri);
                        if (!MyUtils.isBlank(srcFile)){
                            String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()),
                                    0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
                            picInfo.setName(desFileName+".jpg");
                            picInfo.setLocation(srcFile);
    
                            // 直接显示一下图片
                            updataPicture(curPictureIndex, picInfo);
                        }
                    }
                }
            }catch (Exception e){
                MyExceptionHelper.printStackTrace(e);
            }
        }
    }
    
    /**
     * Handles every wired button by view ID.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Opens the sub-receiver panel. The choice made there takes effect only when btn_ok runs
        // updateReciever; btn_cancel goes back without changing curCustomizeType.
        case R.id.btnCustomize:
        	MyUIHelper.hideKeyBoard(getActivity());
        	
        	getView().findViewById(R.id.panel_send).setVisibility(View.INVISIBLE);
    		getView().findViewById(R.id.panel_select_sub).setVisibility(View.VISIBLE);
        	
        	break;
        // 图片处理
        case R.id.imageView1:
            MyUIHelper.hideKeyBoard(getActivity());
            
            // Remembers which slot the coming picture result fills, then opens the camera/gallery
            // popup.
            curPictureIndex = 0;
            getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
            break;
        case R.id.deleteIcon1:
            deletePicture(0);
            break;
        case R.id.imageView2:
            MyUIHelper.hideKeyBoard(getActivity());
            
            curPictureIndex =1;
            getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
            break;
        case R.id.deleteIcon2:
            deletePicture(1);
            break;
        case R.id.imageView3:
            MyUIHelper.hideKeyBoard(getActivity());
            
            curPictureIndex = 2;
            getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
            break;
        case R.id.deleteIcon3:
            deletePicture(2);
            break;
        // Tapping the mask outside the popup, or cancel, closes the popup.
        case R.id.panel_popup_mask:
        case R.id.btn_pop_cancel:
            getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
            break;
        case R.id.btn_camera:
            getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
            
            // The camera writes to a new file in the notice cache directory, named from the
            // current time and the stored UserCode.
            String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()),
                    0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
            String filePath = APP_DATA.USER_DATA_CACHE_NOTICE+"/"+desFileName+"_temp.jpg";
            
            MyImageUtils.openCameraImage(getActivity(), filePath);
            break;
        case R.id.btn_picture:
            getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
            // Opens the gallery picker for JPEG images in external storage.
            MyImageUtils.openLocalImage(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
            break;
        case R.id.btn_send:
            // Sending needs a network connection.
            if (MyNetHelper.isNetworkAvailable(getActivity())) {
                sendNotice();
            } else {
                MyUIHelper.showErrMsg(getActivity(), 9);
            }
            break;
        case R.id.btn_cancel:
        case R.id.btn_back1:
        case R.id.btn_back2:
            onBackClick();
            break;
        // Applies the sub-receiver choice to curCustomizeType before going back to the compose
        // panel.
        case R.id.btn_ok:
        	updateReciever();
        	
        	getView().findViewById(R.id.panel_select_sub).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.panel_send).setVisibility(View.VISIBLE);

        	break;
        case R.id.btn_close1:
            onCloseClick();
            break;
        case R.id.btn_close2:
            // Close from the compose panel asks for confirmation first, since the edit would be
            // lost; close from the selection panel (btn_close1) leaves directly.
            MyUIHelper.showConfirmDialog(getActivity(), getString(R.string.app_name),
                    "是否要退出当前编辑？\n退出后已编辑的内容会被清空。",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCloseClick();
                        }
                    });
            break;
        // The school and receiver-row buttons share one handler; their descriptor, not their view
        // ID, tells which group and audience were picked.
        case R.id.sendSchoolTeacher:
        case R.id.sendSchoolParent:
        case R.id.sendTeacher:
        case R.id.sendParent:
            showSendView((ImageButton)v);
            break;    
        }
    }
}
