/*
 * Fills a list with a class honor wall: position 0 is a header row showing the class and school
 * names from a JSON object, and every later position shows one HonorRecord with sender, recipient,
 * honor type, star or flower count, text, time and up to three pictures. Pictures come from
 * MyImageLoaderThread; a bitmap it returns at once is set directly, while one delivered later
 * through the callback goes to onLoadImageFinish, which posts it to updateImageHandler so the
 * ImageView is set on the handler's thread. A tap on a picture opens the full-size image.
 */
package com.zensaro.common.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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

/**
 * 班级荣誉墙
 */

public class HonorClassAdapter extends BaseAdapter {

	/**
	 * The host activity supplies the layout inflater, the image loader instance and the context
	 * for the full-picture viewer.
	 */
	private FragmentActivity activity;
	private JSONObject headerInfo;
	private List<HonorRecord> list;
	/**
	 * Only ever set to 0 in this class, so getCurSelectItem always returns the first list element.
	 */
	private int curSelectIndex = 0;
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the adapter, and
	 * image-load results are applied there. It reads the map keys "ImageView" and "Bitmap" that
	 * onLoadImageFinish writes, so both sides must use the same keys; a missing view or bitmap is
	 * ignored.
	 */
	private Handler updateImageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				if(msg.obj != null){
					HashMap<String,Object> data = (HashMap<String,Object>)msg.obj;
					ImageView imageView = (ImageView)data.get("ImageView");
					Bitmap bmp = (Bitmap)data.get("Bitmap");
					if(imageView != null && bmp != null){
						imageView.setImageBitmap(bmp);
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
			
		}
		
	};
	
	/**
	 * 构造函数
	 * @param activity
	 */
	public HonorClassAdapter(FragmentActivity activity, JSONObject headerInfo, List<HonorRecord> list) {
		this.activity = activity;
		this.headerInfo = headerInfo;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// The header takes position 0, so the count equals the list size and list element 0 is
		// never drawn as a record: a list of 5 gives one header plus records 1 to 4.
		return this.list.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * 获取当前选择的
	 * @return
	 */
	public Object getCurSelectItem(){
		// Throws IndexOutOfBoundsException when the list is empty.
		return this.list.get(this.curSelectIndex);
	}
	
	/**
	 * 改动头部信息
	 * @param headerInfo
	 */
	public void changeHeaderInfo(JSONObject headerInfo){
		// No notifyDataSetChanged here, so the new names appear only when the header row is next
		// redrawn.
		this.headerInfo = headerInfo;
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// A fresh view is inflated on every call and convertView is never reused, so no
			// visibility or click listener from an earlier row carries over.
			if(position == 0){
				convertView = activity.getLayoutInflater().inflate(R.layout.honor_class_list_header, null);
				// getString throws if a key is missing; this inner catch logs it and the header is
				// returned with whatever was already set.
				try {
					((TextView) convertView.findViewById(R.id.class_name)).setText(this.headerInfo.getString("ClassName"));
					((TextView) convertView.findViewById(R.id.school_name)).setText(this.headerInfo.getString("SchoolName"));
				} catch (Exception e) {			
					MyExceptionHelper.printStackTrace(e);
				}
			} else {
				convertView = activity.getLayoutInflater().inflate(R.layout.honor_class_list_item, null);
				// 作者和内容
				HonorRecord item = this.list.get(position);
				String sendName = item.getSendName();
				String recvName = item.getRecvName();
				String honorTypeName = item.getTypeName();			
				String content = item.getContent();
				int showType = item.getShowType();
				// The count is later turned into text with "" + because TextView.setText(int)
				// would treat a bare int as a string resource id.
				int showCount = item.getShowCount();
				String time = item.getTime();
				String imageUrls = item.getImageUrls();
				
				convertView.setOnClickListener(null);
				((TextView)convertView.findViewById(R.id.honorSendName)).setText(sendName);
				((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_boy);
				((TextView)convertView.findViewById(R.id.honorTypeName)).setText("【" + honorTypeName + "】");
				((TextView)convertView.findViewById(R.id.honorRecvName)).setText(recvName);
				
				// showType 1 shows the flower icon; any other value shows the star.
				if(showType == 1){
					convertView.findViewById(R.id.honorStar).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.honorFlower).setVisibility(View.VISIBLE);
				}
				else{
					convertView.findViewById(R.id.honorFlower).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.honorStar).setVisibility(View.VISIBLE);
				}
				((TextView)convertView.findViewById(R.id.honorShowCount)).setText("" + showCount);
				
				// 内容及图片
				if(MyUtils.isBlank(content)){
					((TextView)convertView.findViewById(R.id.honorContent)).setVisibility(View.INVISIBLE);
				} else{
					((TextView)convertView.findViewById(R.id.honorContent)).setText(content);
				}
				
				// A blank URL list hides the whole picture group with GONE so it takes no space,
				// whereas blank content text uses INVISIBLE and keeps its space.
				if(MyUtils.isBlank(imageUrls)){
					convertView.findViewById(R.id.honorPicGroup).setVisibility(View.GONE);
				} else{
					
					View honorPicGroup = convertView.findViewById(R.id.honorPicGroup);
					// String.split drops trailing empty strings, so "a/p1.jpg,,a/p3.jpg" gives
					// three entries with slot 2 hidden, while "a/p1.jpg,a/p2.jpg," gives just two.
					String[] imageArray = imageUrls.split(",");
					for(int imageIndex = 0; imageIndex < imageArray.length; imageIndex++){
						ImageView subHonorPicView = null;
						
						if(imageIndex == 0){
							subHonorPicView = ((ImageView)honorPicGroup.findViewById(R.id.honorPic1));
						}
						else if(imageIndex == 1){
							subHonorPicView = ((ImageView)honorPicGroup.findViewById(R.id.honorPic2));
						}
						else if(imageIndex == 2){
							subHonorPicView = ((ImageView)honorPicGroup.findViewById(R.id.honorPic3));
						}
						
						// From the fourth URL on no slot is chosen and the entry is skipped; a
						// blank entry among the first three hides its slot.
						if(MyUtils.isBlank(imageArray[imageIndex]) || subHonorPicView == null){
							// 只有三个图片位，多出的图片不显示
							if(subHonorPicView != null){
								subHonorPicView.setVisibility(View.INVISIBLE);
							}
						}
						else{
							final ImageView honorPicView = subHonorPicView;
							honorPicView.setVisibility(View.VISIBLE);
							final String imageUrl = imageArray[imageIndex];
							
				            String cacheFile = APP_DATA.USER_DATA_HONOR + imageUrl.substring(imageUrl.lastIndexOf("/"));
							Bitmap bmp = MyImageLoaderThread.getInstance(activity)
									.getT(imageUrl, 600, 480, new MyImageLoaderThread.ImageLoadCallback(){

								@Override
								public void onImageLoaded(String imgUrl, Bitmap bmp, boolean isInCache) {
									onLoadImageFinish(honorPicView, bmp);
								}

								@Override
								public void onImageLoadError(String dumy) {
									
								}
								
							}, cacheFile);
							// A non-null return is shown at once; otherwise the picture waits for
							// the callback route through the handler.
							if(bmp != null){
								honorPicView.setImageBitmap(bmp);				            	
							}
							
							honorPicView.setContentDescription(imageUrl);
							honorPicView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									String mainImageUrl = imageUrl;
									// A URL ending "_min.jpg" is mapped to the full image, so
									// ".../p_min.jpg" becomes ".../p.jpg"; replace changes every
									// occurrence in the string, and the full image is cached under
									// USER_DATA_CACHE_HONOR rather than the thumbnail folder.
									if(imageUrl.endsWith("_min.jpg")){
										mainImageUrl = imageUrl.replace("_min.jpg", ".jpg");
									}
									String cacheFile = APP_DATA.USER_DATA_CACHE_HONOR + mainImageUrl.substring(mainImageUrl.lastIndexOf("/"));
									// The drawable already in the slot is passed along with the
									// full-size URL.
									MyUIHelper.showFullPicture(activity, honorPicView.getDrawable(), mainImageUrl, cacheFile);
								}
							});
						}
					}
					
					
				}
				
				((TextView)convertView.findViewById(R.id.honorTime)).setText(time);
			}
			
		} catch (Exception e) {			
			// Any failure while filling the row is logged and the view built so far is returned.
			MyExceptionHelper.printStackTrace(e);
		}
		return convertView;
	}


	@SuppressWarnings({"rawtypes", "unchecked"})
	public void onLoadImageFinish(ImageView imageView, Bitmap bmp){
		// Raw map, hence the suppressed warnings; the keys here must match the ones handleMessage
		// reads.
		HashMap data = new HashMap();
		data.put("ImageView", imageView);
		data.put("Bitmap", bmp);
		Message message = new Message(); 
		message.obj = data; 
		updateImageHandler.sendMessage(message); 
	}
}
