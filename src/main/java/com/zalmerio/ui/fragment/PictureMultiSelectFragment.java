/*
 * Manages a row of picture slots where the user attaches up to maxPicCnt images, with views for
 * three of them. Tapping a slot stores its index in curPictureIndex and opens a popup that offers
 * the camera or the album. The chosen source is launched through MyImageUtils, and its result
 * comes back through refresh, which builds a PictureInfo and passes it to updataPicture for that
 * index. imageList stays packed: filled entries come first, and deletePicture removes one entry
 * and appends a blank, so the size never changes. updateImageViewStatus then shows filled slots
 * with delete icons, shows the first empty slot as the add button and hides the rest.
 */
package com.zalmerio.ui.fragment;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.media.MyImageUtils;
import com.zalmerio.ui.MyImageViewHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.PictureInfo;
import com.zensaro.teachers.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PictureMultiSelectFragment extends MyFragmentBase implements IFragment
{
	private final static boolean DEBUG = false;

	/**
	 * One entry per slot, where a blank location marks an empty slot. The list starts empty, so
	 * resetImageList must fill it before any slot can be updated.
	 */
	protected List<PictureInfo> imageList = new ArrayList<PictureInfo>();
	
	/**
	 * Number of slots resetImageList creates, and the denominator of the count label. Only indexes
	 * 0 to 2 have views.
	 */
	protected int maxPicCnt = 3;
	/**
	 * Slot the user tapped last; refresh writes the returned picture there.
	 */
	protected int curPictureIndex = 0;
	/**
	 * Number of leading filled slots, recomputed by updateImageViewStatus.
	 */
	protected int curPictureCnt = 0;
	/**
	 * Camera photos are written here, and files under this directory are deleted when they cannot
	 * be shown.
	 */
	protected String cacheImgDir = "";

	/**
	 * Call this before resetImageList, which reads maxPicCnt to size the list.
	 */
	protected void setParam(int _maxPicCnt, String _cacheImgDir)
	{
		maxPicCnt = _maxPicCnt;
		cacheImgDir = _cacheImgDir;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		MyLogger.d(DEBUG, TAG, "onResume");

		View rootView = this.getView();

		// All ten views share mOnClickListener, which dispatches on the view id.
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
	 * Replaces the list with maxPicCnt blank entries; for example, 3 gives three empty slots.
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
	 * Stores the picture in the slot. If the file cannot be shown, it deletes the file when it lies
	 * in cacheImgDir and drops the slot, so a broken image never stays in the list.
	 */
	protected void updataPicture(int index, PictureInfo picInfo)
	{
		// Copies into the existing entry rather than replacing it, so the list keeps its size.
		// index must lie inside the list.
		imageList.get(index).setName(picInfo.getName());
		imageList.get(index).setLocation(picInfo.getLocation());

		ImageView imageView = getImageView(index);
		if (imageView != null) {
			if (MyImageViewHelper.showLocalImage(imageView, picInfo.getLocation(), null)) {
				updateImageViewStatus();
			}
			else {
				// The trailing slash stops a sibling directory with the same prefix from matching:
				// with cacheImgDir /a/img, the path /a/img2/x.jpg is kept.
				if (!MyUtils.isBlank(cacheImgDir) && picInfo.getLocation().startsWith(cacheImgDir + "/")) {
					MyFileHelper.deleteFile(picInfo.getLocation());
				}
				// This also compacts the list and redraws, so the failed slot ends up blank at the
				// end.
				deletePicture(index);
			}
		}
	}

	/**
	 * Removing an entry and appending a blank keeps the size fixed and the filled entries at the
	 * front. For example, deleting index 0 of [A, B, C] gives [B, C, blank].
	 */
	protected void deletePicture(int index)
	{
		imageList.remove(index);
		PictureInfo picInfo = new PictureInfo();
		imageList.add(picInfo);
		updateImageViews();
	}

	/**
	 * Redraws every slot after a shift. Indexes without an image view are skipped.
	 */
	protected void updateImageViews()
	{
		for (int i = 0; i < imageList.size(); i++) {
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			if (imageView != null && !MyUtils.isBlank(info.getLocation())) {
				MyImageViewHelper.showLocalImage(imageView, info.getLocation(), null);
			}
			else if (imageView != null) {
				// Empty slots get the add-picture drawable as their background.
				imageView.setBackgroundResource(R.drawable.addpicture);
			}
		} 
		updateImageViewStatus();
	}

	/**
	 * Counts filled slots up to the first blank one among the slots that have views, stores that
	 * count in curPictureCnt and sets visibility in three bands. With [A, B, blank] the label
	 * reads 2/3, slots 0 and 1 show delete icons and slot 2 is the add button. With [A, blank,
	 * blank], slot 1 is the add button and slot 2 is hidden.
	 */
	private void updateImageViewStatus()
	{
		int i = 0;
		for (i = 0; i < imageList.size(); i++) {
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			// deleteIcon is non-null whenever imageView is, because both lookups cover the same
			// indexes 0 to 2.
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
		addCount.setText("附加图片：" + i + "/" + maxPicCnt);

		// first empty slot stays visible as the "add picture" button
		if (i < imageList.size()) {
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.INVISIBLE);
			}
			// Steps past the add button so the loop below hides only the slots after it.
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
	 * Maps a slot index to its view. Any index outside 0 to 2 gives null, which is why every
	 * caller checks for null.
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
	 * Tapping a slot selects it and opens the source popup. Tapping a delete icon drops that slot
	 * at once, with no popup.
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
			// Tapping the mask around the popup or the cancel button only closes the popup.
			case R.id.panel_popup_mask:
			case R.id.btn_pop_cancel:
				getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
				break;
			case R.id.btn_camera:
				{
					getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
					String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()),
							0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
					// Camera shots go into cacheImgDir with a _temp.jpg suffix, so updataPicture
					// can delete them when they cannot be shown.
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

	/**
	 * Receives the camera or album result and writes it into the slot at curPictureIndex.
	 */
	@Override
	public void refresh(int taskId, Object args)
	{
		// task 4: an image file was obtained
		if (taskId == 4) {		
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) args;
				// A missing Type makes the unboxing throw. The catch below absorbs that, as well
				// as a failed cast of args or data.
				int type = (Integer)result.get("Type");
				Object data = result.get("Data");
				if (data != null) {
					PictureInfo picInfo = new PictureInfo();
					// 5001: taken with the camera, data is the file path
					if (type == 5001) {
						String srcFile = data+"";
						if (!MyUtils.isBlank(srcFile)) {	  				
							// The name is the last path segment: /d/x_temp.jpg gives x_temp.jpg.
							// With no slash, lastIndexOf returns -1 and the whole string is kept.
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
							// Album picks get a name built from the current time and the stored
							// UserCode, while the location stays the source path.
							picInfo.setName(desFileName + ".jpg");		
							picInfo.setLocation(srcFile);  
							  		                     
							updataPicture(curPictureIndex, picInfo);
						}
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}
}
