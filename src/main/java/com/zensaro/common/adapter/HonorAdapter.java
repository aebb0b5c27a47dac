/*
 * Shows a person's honor records in a list. Position 0 is a header built from the userInfo JSON:
 * name, class, a gender head image, and flower and star counts. Every later position shows the
 * HonorRecord at that index. Each getView call inflates a fresh view instead of reusing
 * convertView, so header and item layouts never get mixed. Record pictures are fetched through
 * MyImageLoaderThread, whose callback hands each bitmap to onLoadImageFinish, which posts it
 * through updateImageHandler. Tapping a picture opens the full-size version through
 * MyUIHelper.showFullPicture.
 */
package com.zensaro.common.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.media.MyImageLoaderThread;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.HonorRecord;
import com.zensaro.teachers.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HonorAdapter extends BaseAdapter{
	private FragmentActivity activity;
	
	private JSONObject userInfo;
	
	/**
	 * Starts at 0 and nothing in this class changes it, so getCurSelectItem returns the list's
	 * first element.
	 */
	private int curSelectIndex = 0;

	private List<HonorRecord> list;
	
	public HonorAdapter(FragmentActivity activity, JSONObject userInfo, List<HonorRecord> list) {
		this.activity = activity;
		this.userInfo = userInfo;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public Object getCurSelectItem(){
		return list.get(curSelectIndex);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Position 0 always shows the header, whatever list element 0 holds; records are shown
			// from position 1 onward.
			if(position == 0){
				//header
				convertView = this.activity.getLayoutInflater().inflate(R.layout.honor_personal_list_header, null);
				// getString throws JSONException for a missing key; it is caught here, so the
				// header fields after the missing one keep their layout defaults.
				try {
					((TextView)convertView.findViewById(R.id.student_name)).setText(this.userInfo.getString("UserName"));
					((TextView)convertView.findViewById(R.id.class_name)).setText(this.userInfo.getString("ClassName"));
					
					String gender = this.userInfo.getString("Sex");
					// Only these two exact values change the head image; any other value keeps the
					// layout's default.
					if(gender.equals("Local:girl")){
						((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_girl);
					}else if(gender.equals("Local:boy")){
						((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_boy);
					}
					
					((TextView)convertView.findViewById(R.id.flower_count)).setText(this.userInfo.getString("Flower"));
					((TextView)convertView.findViewById(R.id.star_count)).setText(this.userInfo.getString("Star"));
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
				
			}else{
				//list
				convertView = this.activity.getLayoutInflater().inflate(R.layout.honor_list_item, null);
				
				HonorRecord hr = list.get(position);
				
				String sendName = hr.getSendName();
				int sendUserType = hr.getSendUserType();
				String recvName = hr.getRecvName();
				String typeName = hr.getTypeName();
				String content = hr.getContent();
				int showType = hr.getShowType();
				int showCount = hr.getShowCount();
				String time = hr.getTime();
				String imageUrls = hr.getImageUrls();
				
				// Only the picture slots get click listeners; the row itself has none.
				convertView.setOnClickListener(null);
				
				((TextView)convertView.findViewById(R.id.honorSendName)).setText(sendName);
				
				// Sender types other than 1, 2 and 7 keep the layout's head image.
				if(sendUserType == 1){
					((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_man);
				}else if(sendUserType == 2){
					((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_woman);
				}else if(sendUserType == 7){
					((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_boy);
				}
				
				((TextView)convertView.findViewById(R.id.honorTypeName)).setText("【" + typeName + "】");
				((TextView)convertView.findViewById(R.id.honorRecvName)).setText(recvName);
				
				// showType 1 shows the flower icon; any other value shows the star icon.
				if(showType == 1){
					convertView.findViewById(R.id.honorStar).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.honorFlower).setVisibility(View.VISIBLE);
				}else{
					convertView.findViewById(R.id.honorFlower).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.honorStar).setVisibility(View.VISIBLE);
				}
				((TextView)convertView.findViewById(R.id.honorShowCount)).setText(showCount + "");
				
				if(MyUtils.isBlank(content)){
					((TextView)convertView.findViewById(R.id.honorContent)).setVisibility(View.INVISIBLE);
				}else{
					((TextView)convertView.findViewById(R.id.honorContent)).setText(content);
				}
				
				if(MyUtils.isBlank(imageUrls)){
					convertView.findViewById(R.id.honorPicGroup).setVisibility(View.GONE);
				}else{
					View picGroup = convertView.findViewById(R.id.honorPicGroup);
					// Entries fill honorPic1 to honorPic3 by index. Blank entries hide their slot,
					// and entries after the third find no slot and are skipped. Example:
					// 'x_min.jpg,,y.jpg' loads x into slot 1, hides slot 2 and loads y into slot
					// 3.
					String[] imgUrlArray = imageUrls.split(",");
					
					for(int i = 0; i < imgUrlArray.length; i++){
						ImageView img = null;
						if(i == 0){
							img = (ImageView) picGroup.findViewById(R.id.honorPic1);
						}else if(i == 1){
							img = (ImageView) picGroup.findViewById(R.id.honorPic2);
						}else if(i == 2){
							img = (ImageView) picGroup.findViewById(R.id.honorPic3);
						}
						
						if(MyUtils.isBlank(imgUrlArray[i]) || img == null){
							// only three picture slots exist
							if(img != null){
								img.setVisibility(View.INVISIBLE);
							}
						}else{
							img.setVisibility(View.VISIBLE);
							
							final ImageView honorPicView = img;
							
							final String imageUrl = imgUrlArray[i];
							
							// The thumbnail's cache file is USER_DATA_HONOR plus the URL's last
							// segment with its slash, e.g. '/x_min.jpg'.
							int iconNameIdx = imageUrl.lastIndexOf("/");
							String iconNameFlag = imageUrl.substring(iconNameIdx);
							String iconFile = APP_DATA.USER_DATA_HONOR + iconNameFlag;
							
							MyImageLoaderThread.ImageLoadCallback imageLoadCallback = new MyImageLoaderThread.ImageLoadCallback(){
								@Override
								public void onImageLoaded(String sourceUrl, Bitmap bm,
										boolean isFormFile) {
									onLoadImageFinish(honorPicView, bm);
								}
								
								@Override
								public void onImageLoadError(String sourceUrl) {
								}
							};
							
							MyImageLoaderThread loaderThread = MyImageLoaderThread.getInstance(this.activity);
							
							// A bitmap returned here is shown at once; otherwise the picture
							// appears when the loader calls onImageLoaded, and a load error
							// changes nothing.
							Bitmap img_thumb = loaderThread.getT(imageUrl, 600, 480, imageLoadCallback, iconFile);
							
							if(img_thumb != null){
								honorPicView.setImageBitmap(img_thumb);
							}
							
							honorPicView.setContentDescription(imageUrl);
							
							honorPicView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String origURL = imageUrl;
									// A thumbnail ending in '_min.jpg' maps to the full picture,
									// e.g. '/p_min.jpg' becomes '/p.jpg', cached as
									// USER_DATA_CACHE_HONOR + '/p.jpg'; the drawable currently
									// shown is passed along with it.
									if(imageUrl.endsWith("_min.jpg")){
										origURL = imageUrl.replace("_min.jpg", ".jpg");
									}
									
									int cachePicNameIdx = origURL.lastIndexOf("/");
									String iconNameFlag = origURL.substring(cachePicNameIdx);
									String iconFile = APP_DATA.USER_DATA_CACHE_HONOR + iconNameFlag;
									
									Drawable drawable = honorPicView.getDrawable();
									
									MyUIHelper.showFullPicture(activity, drawable, origURL, iconFile);
								}
							});
						}
					}
				}
				
				((TextView)convertView.findViewById(R.id.honorTime)).setText(time);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
		return convertView;
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates the adapter. Each message carries a HashMap with 'ImageView' and 'Bitmap'
	 * entries, and a null view or bitmap is ignored.
	 */
	private Handler updateImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> data = (HashMap<String, Object>)msg.obj;
					ImageView picView = (ImageView)data.get("ImageView");
					Bitmap bm = (Bitmap)data.get("Bitmap");

					if (picView != null && bm != null) {
						picView.setImageBitmap(bm);
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	};
	
	/**
	 * Wraps the target view and bitmap in the map that updateImageHandler expects and sends it, so
	 * setImageBitmap runs on the handler's thread whichever thread calls this.
	 */
	public void onLoadImageFinish(ImageView picView, Bitmap bm) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("ImageView", picView);
		data.put("Bitmap", bm);
		
		Message updatePic = new Message();
		updatePic.obj = data;
		this.updateImageHandler.sendMessage(updatePic);
	}
}
