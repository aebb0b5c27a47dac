/*
 * Lets the user fill up to three picture slots from the camera or the album. Tapping a slot
 * records curPictureIndex and opens a popup; the chosen source is launched, and its result returns
 * through refresh, which passes a PictureInfo to updataPicture for that slot. imageList stays
 * packed, with filled entries first and a blank appended on each delete, and updateImageViewStatus
 * derives curPictureCnt and slot visibility from it. imageList starts null and is assigned nowhere
 * here, so it must be set before onResume, because updateImageViewStatus reads its size.
 */
package com.zalmerio.ui.fragment;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.base.MyLogger;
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

public class PictureSelectFragment extends MyFragmentBase implements IFragment
{
	private final static boolean DEBUG = false;
	
	/**
	 * Must be assigned a list before use. resetImageList and every slot update read it directly.
	 */
	protected List<PictureInfo> imageList = null;
	
	/**
	 * Slot count used by resetImageList and by the count label. Views exist only for indexes 0 to
	 * 2.
	 */
	protected int maxPicCnt = 3;
	/**
	 * Target slot for the next picture that refresh receives.
	 */
	protected int curPictureIndex = 0;
	/**
	 * Count of leading filled slots, set each time updateImageViewStatus runs.
	 */
	protected int curPictureCnt = 0;
	/**
	 * Camera output directory. Failed images located under it are removed from disk.
	 */
	protected String cacheImgDir = "";

	@Override
	public void onResume()
	{
		super.onResume();

		MyLogger.d(DEBUG, TAG, "onResume");

		View rootView = this.getView();

		rootView.findViewById(R.id.imageView1).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.imageView2).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.imageView3).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.deleteIcon1).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.deleteIcon2).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.deleteIcon3).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.panel_popup_mask).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.btn_pop_cancel).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.btn_camera).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.btn_picture).setOnClickListener(mOnClickListener);

		updateImageViewStatus();
	}
	
	/**
	 * Fills the list with maxPicCnt blank entries, so maxPicCnt must be set first.
	 */
	protected void resetImageList()
	{
		imageList.clear();

		for (int i = 0; i < maxPicCnt; i++) {
			PictureInfo picInfo = new PictureInfo();
			imageList.add(picInfo);
		}
	}
	
	/**
	 * Writes into the existing entry at index. If showing the image fails, a camera file in
	 * cacheImgDir is deleted and the slot is compacted away.
	 */
	protected void updataPicture(int index, PictureInfo picInfo)
	{
		// Updates the entry in place, so the list size is unchanged and index must already exist.
		imageList.get(index).setName(picInfo.getName());
		imageList.get(index).setLocation(picInfo.getLocation());

		ImageView imageView = getImageView(index);
		if (imageView != null) {
			if (MyImageViewHelper.showLocalImage(imageView, picInfo.getLocation(), null)) {
				updateImageViewStatus();
			}
			else {
				String location = picInfo.getLocation();
				// Matching on the directory plus a slash means /a/img matches /a/img/x.jpg but not
				// /a/img2/x.jpg.
				if (!MyUtils.isBlank(cacheImgDir) && location.startsWith(cacheImgDir + "/")) {
					MyFileHelper.deleteFile(location);
				}
				deletePicture(index);
			}
		}
	}

	/**
	 * Shifts later entries down and appends a blank: deleting index 1 of [A, B, C] leaves [A, C,
	 * blank].
	 */
	protected void deletePicture(int index)
	{
		imageList.remove(index);
		PictureInfo picInfo = new PictureInfo();
		imageList.add(picInfo);
		updateImageViews();
	}

	protected void updateImageViews()
	{
		for (int i = 0; i < imageList.size(); i++) {
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			if (imageView != null && !MyUtils.isBlank(info.getLocation())) {
				MyImageViewHelper.showLocalImage(imageView, info.getLocation(), null);
			}
			else {
				imageView.setBackgroundResource(R.drawable.addpicture);
			}
		} 
		updateImageViewStatus();
	}

	/**
	 * Finds the first blank slot among those with views, then shows filled slots with delete
	 * icons, that blank slot as the add button, and hides everything after it. For example, [A,
	 * blank, blank] gives the label 1/3, slot 0 with its icon, slot 1 as the add button and slot 2
	 * hidden.
	 */
	private void updateImageViewStatus()
	{
		int i = 0;
		for (i = 0; i < imageList.size(); i++) {
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			if (imageView != null) {
				if (MyUtils.isBlank(info.getLocation())) {
					break;
				}
				imageView.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.VISIBLE);
			}
		}

		curPictureCnt = i;
		TextView addCount = (TextView) this.getView().findViewById(R.id.addCount);
		// The label shows the filled count over maxPicCnt, such as 1/3.
		addCount.setText("附加图片：" + i + "/" + maxPicCnt);

		// first empty slot stays visible as the "add picture" button
		if (i < imageList.size()) {
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.INVISIBLE);
			}
			// Moves past the add button so that only the later slots are hidden.
			i++;
		}

		if (i < imageList.size()) {
			for (int j = i; j < imageList.size(); j++) {
				ImageView imageView = getImageView(j);
				ImageView deleteIcon = getDeleteIcon(j);
				if (imageView != null) {
					imageView.setVisibility(View.INVISIBLE);
					deleteIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Indexes other than 0, 1 and 2 return null.
	 */
	private ImageView getImageView(int index)
	{
		ImageView imageView = null;
		switch (index) {
		case 0:
			imageView = (ImageView) getView().findViewById(R.id.imageView1);
			break;
		case 1:
			imageView = (ImageView) getView().findViewById(R.id.imageView2);
			break;
		case 2:
			imageView = (ImageView) getView().findViewById(R.id.imageView3);
			break;
		}
		return imageView;
	}

	/**
	 * Mirrors getImageView for the delete icons over the same three indexes.
	 */
	private ImageView getDeleteIcon(int index)
	{
		ImageView imageView = null;
		switch (index) {
		case 0:
			imageView = (ImageView) getView().findViewById(R.id.deleteIcon1);
			break;
		case 1:
			imageView = (ImageView) getView().findViewById(R.id.deleteIcon2);
			break;
		case 2:
			imageView = (ImageView) getView().findViewById(R.id.deleteIcon3);
			break;
		}
		return imageView;
	}

	/**
	 * A slot tap remembers the slot and opens the camera or album popup. A delete tap compacts the
	 * list at once.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId()) {
			case R.id.imageView1:
				MyUIHelper.hideKeyBoard(getActivity());
				curPictureIndex = 0;
				getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
				break;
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
				{
					getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
					String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()),
							0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
					// The _temp.jpg file sits under cacheImgDir, which lets updataPicture remove
					// it if it cannot be displayed.
					String filePath = cacheImgDir + "/" + desFileName + "_temp.jpg";
					MyImageUtils.openCameraImage(getActivity(), filePath);
				}
				
				break;
			case R.id.btn_picture:
				getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
				MyImageUtils.openLocalImage(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
				break;
			}
			
		}
	};

	@Override
	public void onBackClick()
	{
	}

	@Override
	public void refresh(int taskId, Object args)
	{
		// task 4: an image file was obtained
		if (taskId == 4) {		
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) args;
				// A missing Type key or a cast failure throws, and the catch below prints the
				// trace.
				int type = (Integer)result.get("Type");
				Object data = result.get("Data");
				if (data != null) {
					PictureInfo picInfo = new PictureInfo();
					// 5001: taken with the camera, data is the file path
					if (type == 5001) {
						String srcFile = data+"";
						if (!MyUtils.isBlank(srcFile)) {	  				
							// Takes the text after the last slash as the name, so /d/y_temp.jpg
							// becomes y_temp.jpg.
							picInfo.setName(srcFile.substring(srcFile.lastIndexOf("/") + 1)+""); 
							picInfo.setLocation(srcFile);
		        
							updataPicture(curPictureIndex, picInfo);
						}
					// 5002: picked from the album, data is the content Uri
					} else if (type == 5002) {
						Uri uri = (Uri)data;
						String srcFile = MyUtils.getRealPathByUri(getActivity(), uri) + "";
						if (!MyUtils.isBlank(srcFile)) {
							String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()),
									0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
							// The album result is named from the current time and UserCode, but
							// its location remains the resolved source path.
							picInfo.setName(desFileName + ".jpg");		
							picInfo.setLocation(srcFile);  
							  		                     
							updataPicture(curPictureIndex, picInfo);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
