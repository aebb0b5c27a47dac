/*
 * Manages picture attachment slots for a message, backed by imageList and the three views
 * imageView1 to imageView3 with their delete icons. Tapping a slot records it in curPictureIndex
 * and shows a popup offering camera or gallery, and the result later arrives through refresh with
 * tag 4, where updataPicture writes it into that slot. A deletion removes an entry and appends an
 * empty one, so filled pictures stay packed at the front and the list keeps its length.
 * updateImageViewStatus then shows the filled slots with delete icons and the first empty slot as
 * an add button, and hides the rest.
 */
package com.zalmerio.ui.fragment;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.media.MyImageUtils;
import com.zalmerio.ui.MyImageViewHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.PictureInfo;
import com.zensaro.teachers.R;

import java.util.List;
import java.util.Map;

/**
 * 留言带图片发送FRAGMENT
 */
public class MyPictureSendFragmentBase extends MyFragmentBase implements IFragment {
	
	/**
	 * Starts null, so a subclass must assign a list before onResume, and resetImageList then fills
	 * it with maxPicCnt empty entries; every slot method indexes it directly.
	 */
	protected List<PictureInfo> imageList = null;
	/**
	 * Only indexes 0 to 2 map to views, so a larger value leaves extra entries with no view.
	 */
	protected int maxPicCnt = 3;
	/**
	 * Slot that the next camera or gallery result is written into; it is set by the image view
	 * taps.
	 */
	protected int curPictureIndex = 0;
	protected int curPictureCnt = 0;

	@Override
	public void onBackClick() {}
	
	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int tag, Object data) {
		// Tag 4 carries a map whose "Type" selects how "Data" is read: 5001 as a file path string
		// and 5002 as a content Uri resolved to a path. Any other type or null data does nothing,
		// and a bad cast or a null map is logged.
		if (tag == 4) {
			try {
				Map<String, Object> picInfo = (Map<String, Object>)data;
				int type = (Integer)picInfo.get("Type");
				Object obj_uri = picInfo.get("Data");
				if (obj_uri != null) {
					PictureInfo newPic = new PictureInfo();
					if (type == 5001) {
						//照相完成
						String filePath = "" + obj_uri;
						if (!MyUtils.isBlank(filePath)) {
							//显示
							newPic.setName("" + filePath.substring(filePath.lastIndexOf("/") + 1));
							newPic.setLocation(filePath);
							updataPicture(curPictureIndex, newPic);
						}
					}
					else if (type == 5002) {
						Uri mediaUri = (Uri)obj_uri;
						String filePath = "" + MyUtils.getRealPathByUri(getActivity(), mediaUri);
						if (!MyUtils.isBlank(filePath)) {
							//显示
							String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0,
									MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
							newPic.setName(desFileName + ".jpg");
							newPic.setLocation(filePath);
							updataPicture(curPictureIndex, newPic);
						}
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}
	
	private View.OnClickListener mOnPictureClick = new View.OnClickListener() {
	    @Override	 
	    public void onClick(View v) {
	    	switch (v.getId()) {
	    	// Each image view records its slot index before the popup opens, so the later result
	    	// lands in that slot.
	    	case R.id.imageView1:
	    		MyUIHelper.hideKeyBoard(getActivity());
				curPictureIndex = 0;
				getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
	    		break;
	    	// Deleting a slot shifts the later pictures forward.
	    	case R.id.deleteIcon1:
	    		deletePicture(0);
				break;
	    	case R.id.imageView2:
	    		MyUIHelper.hideKeyBoard(getActivity());
	    		curPictureIndex = 1;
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
	    	case R.id.panel_popup_mask:
	    	case R.id.btn_pop_cancel:
				getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
	    		break;
			case R.id.btn_camera:
				getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
				
				// The camera writes to a temp file in the notice cache, and that directory prefix
				// is what lets updataPicture delete the file if it cannot be shown.
				String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0,
						MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
				String fileName = APP_DATA.USER_DATA_CACHE_NOTICE + "/" + desFileName + "_temp.jpg";
				MyImageUtils.openCameraImage(getActivity(), fileName);
	    		break;
			case R.id.btn_picture:
				getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
				MyImageUtils.openLocalImage(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
				break;
	    	}
	    }
	};

	@Override
	public void onResume() {
		super.onResume();
        // Listeners are attached again and the slots redrawn on every resume, so getView() must
        // already be non-null here.
        View view = getView();
        
        view.findViewById(R.id.imageView1).setOnClickListener(mOnPictureClick);
        view.findViewById(R.id.imageView2).setOnClickListener(mOnPictureClick);
        view.findViewById(R.id.imageView3).setOnClickListener(mOnPictureClick);
        
        view.findViewById(R.id.deleteIcon1).setOnClickListener(mOnPictureClick);
        view.findViewById(R.id.deleteIcon2).setOnClickListener(mOnPictureClick);
        view.findViewById(R.id.deleteIcon3).setOnClickListener(mOnPictureClick);
        
        view.findViewById(R.id.panel_popup_mask).setOnClickListener(mOnPictureClick);
        view.findViewById(R.id.btn_pop_cancel).setOnClickListener(mOnPictureClick);
        view.findViewById(R.id.btn_camera).setOnClickListener(mOnPictureClick);
        view.findViewById(R.id.btn_picture).setOnClickListener(mOnPictureClick);
        
        updateImageViewStatus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Replaces all entries with maxPicCnt empty PictureInfo objects, which leaves no picture
	 * selected.
	 */
	protected void resetImageList() {
		imageList.clear();
		for (int i=0; i<maxPicCnt; i++) {
			PictureInfo pic = new PictureInfo();
			imageList.add(pic);
		}
	}
	
	private void updataPicture(int index, PictureInfo newPic) {
		// The existing entry is updated in place rather than replaced.
		imageList.get(index).setName(newPic.getName());
		imageList.get(index).setLocation(newPic.getLocation());
				
		ImageView imageView = getImageView(index);
		if (imageView != null) {
			// If the file can't be shown, a camera file in the notice cache is deleted from disk
			// and the slot is emptied, shifting later pictures down.
			boolean bRet = MyImageViewHelper.showLocalImage(imageView, newPic.getLocation(), null);
			if (bRet) 
				updateImageViewStatus();
			else {
				if (newPic.getLocation().startsWith(APP_DATA.USER_DATA_CACHE_NOTICE + "/"))
					MyFileHelper.deleteFile(newPic.getLocation());
				deletePicture(index);
			}
		}
	}
	
	private void deletePicture(int index) {
		// Removing one entry and appending another keeps the length fixed and the pictures packed:
		// [A,B,C] with index 0 becomes [B,C,empty].
		imageList.remove(index);
		
		PictureInfo newPic = new PictureInfo();
		imageList.add(newPic);
		
		updateImageViews();
	}
	
	private void updateImageViews() {
		for (int i=0; i<imageList.size(); i++) {
			PictureInfo pic = imageList.get(i);
			ImageView imageView = getImageView(i);
			// Filled slots load their file, and empty ones show the add-picture background.
			if (imageView != null && !MyUtils.isBlank(pic.getLocation())) {
				MyImageViewHelper.showLocalImage(imageView, pic.getLocation(), null);
			}
			else {
				imageView.setBackgroundResource(R.drawable.addpicture);
			}
		}
		updateImageViewStatus();
	}
	
	private void updateImageViewStatus() {
		int i = 0;
		// Counts filled slots from the front and stops at the first blank location; for
		// [A,empty,empty] the loop ends with i = 1.
		for (i=0; i<imageList.size(); i++) {
			PictureInfo pic = imageList.get(i);
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			if (imageView != null) {
				if (MyUtils.isBlank(pic.getLocation())) {
					break;
				}
				else {
					imageView.setVisibility(View.VISIBLE);
					deleteIcon.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// i is the count of leading filled slots, so [A,empty,empty] shows "1/3".
		curPictureCnt = i;
		
		TextView selectCnt = (TextView)getView().findViewById(R.id.addCount);
		selectCnt.setText("附加图片：" + i + "/" + maxPicCnt);
		
		// The first empty slot stays visible as an add button without a delete icon. When every
		// slot is full there is no such slot, and the method returns.
		if (i < imageList.size()) {
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.INVISIBLE);
			}
		}
		else {
			return;
		}
		
		// Slots after the first empty one are hidden, so pictures can only be added in order.
		i++;
		if (i < imageList.size()) {
			for (int m=i; m<imageList.size(); m++) {
				ImageView imageView = getImageView(m);
				ImageView deleteIcon = getDeleteIcon(m);
				if (imageView != null) {
					imageView.setVisibility(View.INVISIBLE);
					deleteIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
		else {
			return;
		}
	}
	
	/**
	 * Maps slots 0 to 2 to their views; any other index gives null.
	 */
	private ImageView getImageView(int index) {
		ImageView imageView = null;
		switch (index) {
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
	
	private ImageView getDeleteIcon(int index) {
		ImageView imageView = null;
		switch (index) {
		case 0:
			imageView = (ImageView)getView().findViewById(R.id.deleteIcon1);
			break;
		case 1:
			imageView = (ImageView)getView().findViewById(R.id.deleteIcon2);
			break;
		case 2:
			imageView = (ImageView)getView().findViewById(R.id.deleteIcon3);
			break;
		default:
			break;
		}
		
		return imageView;
	}
}
