/*
 * Builds one list row per sent notice, choosing the layout for notice type 1, 2 or 5. Each row is
 * filled from the notice's fields, from JSON status strings (reply and attachment flags plus item,
 * view and reply counts) and, for types 2 and 5, from a JSON content array. Rows that carry a link
 * call openUrl on click, which loads the link into the host activity's web view and swaps the list
 * panel for the detail panel. A type 5 cover image that is not ready at once arrives later through
 * onLoadImageFinish, which passes the view and bitmap to updateImageHandler to be set on the
 * thread that created the adapter.
 */
package com.zensaro.common.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.media.MyImageLoaderThread;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.teachers.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeSendAdapter extends BaseAdapter {
	// 数据
	private List<NoticeInfo> list;
	// 上下文
	private FragmentActivity activity;

	// 选中项索引
	private int selectIndex = -1;
	// 获取选中索引
	public int getSelectIndex() {
		return selectIndex;
	}
	
	// 构造函数
	public NoticeSendAdapter(FragmentActivity activity, List<NoticeInfo> list) {
		this.activity = activity;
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
		// The position doubles as the item id, so ids follow list order rather than the notice's
		// own ID.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any parse or lookup failure is logged and the view is returned as it stands, which may
		// be the passed-in convertView, or an empty view when there is none.
		try {
			NoticeInfo noticeInfo = list.get(position);
			final String noticeID = noticeInfo.getID();
			String noticeTitle = noticeInfo.getTitle();
			String noticeTime = noticeInfo.getTime();
			String noticeDescription = noticeInfo.getDescription();
			String noticeContent = noticeInfo.getContent();
			int noticeType = noticeInfo.getType();
			// Appending "" turns a null status into the text "null", which does not parse as a
			// JSON object, so such a notice goes to the catch below, as does a status missing
			// NeedReply or HasAttach.
			JSONObject noticeStatusJson = new JSONObject(noticeInfo.getNoticeStatus() + "");
			int needReply = noticeStatusJson.getInt("NeedReply");
			int hasAttach = noticeStatusJson.getInt("HasAttach");
			int flag = noticeInfo.getFlag();

			// ItemCount, ViewCount and ReplyCount must all be present as integers, or getInt
			// throws and the row is abandoned.
			JSONObject noticeSendStatusJson = new JSONObject(noticeInfo.getNoticeSendStatus() + "");
			int itemCount = noticeSendStatusJson.getInt("ItemCount");
			int viewCount = noticeSendStatusJson.getInt("ViewCount");
			int replyCount = noticeSendStatusJson.getInt("ReplyCount");

			// Each of the three known types inflates a fresh layout and ignores convertView; for
			// any other type the passed-in view is kept as it is and only its title and time are
			// set further down.
			if (noticeType == 1) {
				convertView = activity.getLayoutInflater().inflate(R.layout.notice_list_item_text, null);
				convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);

				// Only flag 1 hides the progress indicator; any other value leaves it showing.
				if(flag == 1){
					// 隐藏 発信中 动画
					convertView.findViewById(R.id.progress_sending).setVisibility(View.GONE);
				}
				
				// Reply and attachment markers stay visible for any value other than 0.
				if(needReply == 0){
					convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
				}
				
				if(hasAttach == 0){
					convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
				}
				
				// A blank description hides its field instead of showing empty text.
				if(MyUtils.isBlank(noticeDescription)){
					((TextView)convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
				}else{
					((TextView)convertView.findViewById(R.id.noticeDescription)).setText(noticeDescription);
				}
				
				((TextView)convertView.findViewById(R.id.itemCount)).setText("(" + itemCount + ")");
				((TextView)convertView.findViewById(R.id.viewCount)).setText("(" + viewCount + ")");
				((TextView)convertView.findViewById(R.id.replyCount)).setText("(" + replyCount + ")");
				
				// A type 1 notice has no link, so the status area gets no click handler and
				// replyLookAll is made INVISIBLE, keeping its space in the layout.
				convertView.findViewById(R.id.noticeSendStatus).setOnClickListener(null);
				convertView.findViewById(R.id.replyLookAll).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.noticeSendStatus).setOnClickListener(null);
			}else if (noticeType == 2) {
				convertView = activity.getLayoutInflater().inflate(R.layout.notice_list_item_web, null);
				convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);
				convertView.findViewById(R.id.noticeLookAll).setVisibility(View.GONE);
				// Clears any click handler on the freshly inflated row, so only the status area
				// reacts to taps.
				convertView.setOnClickListener(null);

				if(flag == 1){
					// 隐藏 発信中 动画
					convertView.findViewById(R.id.progress_sending).setVisibility(View.GONE);
				}
				
				if(needReply == 0){
					convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
				}
				
				if(hasAttach == 0){
					convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
				}
				
				if(MyUtils.isBlank(noticeDescription)){
					((TextView)convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
				}else{
					((TextView)convertView.findViewById(R.id.noticeDescription)).setText(noticeDescription);
				}
				
				((TextView)convertView.findViewById(R.id.itemCount)).setText("(" + itemCount + ")");
				((TextView)convertView.findViewById(R.id.viewCount)).setText("(" + viewCount + ")");
				((TextView)convertView.findViewById(R.id.replyCount)).setText("(" + replyCount + ")");

				// The content must be a JSON array whose first object holds MsgUrl; an empty array
				// or a missing key throws and sends the row to the catch.
				JSONArray arrayJson = new JSONArray(noticeContent);
				JSONObject tempJson = arrayJson.getJSONObject(0);
				final String webTitle = noticeTitle;
				final String url = tempJson.getString("MsgUrl");
				// With a non-blank link, tapping the status area opens it with the captured notice
				// ID and title; otherwise the area is inert and replyLookAll is hidden.
				if(!MyUtils.isBlank(url)){
					convertView.findViewById(R.id.noticeSendStatus).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openUrl(noticeID, webTitle,url);
						}
					});
				}else{
					convertView.findViewById(R.id.noticeSendStatus).setOnClickListener(null);
					convertView.findViewById(R.id.replyLookAll).setVisibility(View.INVISIBLE);
				}
			} else if (noticeType == 5) {
				convertView = activity.getLayoutInflater().inflate(R.layout.notice_list_item_mix, null);
				convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);
				convertView.findViewById(R.id.noticeLookAll).setVisibility(View.GONE);
				convertView.setOnClickListener(null);

				if(flag == 1){
					// 隐藏 発信中 动画
					convertView.findViewById(R.id.progress_sending).setVisibility(View.GONE);
				}
				
				if(needReply == 0){
					convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
				}
				
				if(hasAttach == 0){
					convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
				}
				
				if(MyUtils.isBlank(noticeDescription)){
					((TextView)convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
				}else{
					((TextView)convertView.findViewById(R.id.noticeDescription)).setText(noticeDescription);
				}
				
				// Type 5 reads both ImgUrl and MsgUrl from the first object of the content array.
				JSONArray arrayJson = new JSONArray(noticeContent);
				JSONObject tempJson = arrayJson.getJSONObject(0);
				
				final ImageView noticeCover = (ImageView)convertView.findViewById(R.id.noticeCover);
				final String imageUrl = tempJson.getString("ImgUrl");
				String cacheFileName = APP_DATA.USER_DATA_NOTICE + imageUrl.substring(imageUrl.lastIndexOf("/"));
				// A bitmap returned here is set straight away; otherwise the callback delivers it
				// later through onLoadImageFinish, and load errors leave the cover unchanged.
				Bitmap bitmap = MyImageLoaderThread.getInstance(activity).getT(imageUrl, 600, 480, new MyImageLoaderThread.ImageLoadCallback() {
					@Override
					public void onImageLoaded(String imagePath, Bitmap bitmap, boolean continued) {
						onLoadImageFinish(noticeCover, bitmap);
					}					
					@Override
					public void onImageLoadError(String error) {
					}}, cacheFileName);
				if (bitmap != null) {
					noticeCover.setImageBitmap(bitmap);
				}
				noticeCover.setContentDescription(imageUrl);
				noticeCover.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String mImagePath = imageUrl;
						if(mImagePath.endsWith("_min.jpg")){
							mImagePath = mImagePath.replace("_min.jpg", ".jpg");
						}
						String cacheFileName = mImagePath.substring(mImagePath.lastIndexOf("/"));
						String mImageCachePath = APP_DATA.USER_DATA_CACHE_NOTICE + cacheFileName;
						MyUIHelper.showFullPicture(NoticeSendAdapter.this.activity, noticeCover.getDrawable(), mImagePath, mImageCachePath);
					}
				});
				
				((TextView)convertView.findViewById(R.id.itemCount)).setText("(" + itemCount + ")");
				((TextView)convertView.findViewById(R.id.viewCount)).setText("(" + viewCount + ")");
				((TextView)convertView.findViewById(R.id.replyCount)).setText("(" + replyCount + ")");
				
				final String webTitle = noticeTitle;
				final String url = tempJson.getString("MsgUrl");
				if(!MyUtils.isBlank(url)){
					convertView.findViewById(R.id.noticeSendStatus).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openUrl(noticeID, webTitle,url);
						}
					});
				}else{
					convertView.findViewById(R.id.noticeSendStatus).setOnClickListener(null);
					convertView.findViewById(R.id.replyLookAll).setVisibility(View.INVISIBLE);
				}
			}
			((TextView)convertView.findViewById(R.id.noticeTitle)).setText(noticeTitle);
			((TextView)convertView.findViewById(R.id.noticeTime)).setText(noticeTime);
		} catch(Exception e){
			MyExceptionHelper.printStackTrace(e);
			if (convertView == null) {
				convertView = new View(activity);
			}
		}
		return convertView;
	}
	
	/**
	 * Created with no Looper argument, this Handler runs handleMessage on the looper of the thread
	 * that constructs the adapter, so the image is set there whatever thread the loader calls back
	 * on.
	 */
	@SuppressWarnings("unchecked")
	private Handler updateImageHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try{
			if (msg.obj != null) {
				// The keys "ImageView" and "Bitmap" must match those written in onLoadImageFinish;
				// a null view or bitmap is skipped.
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				ImageView iv = (ImageView)map.get("ImageView");
				Bitmap bitmap = (Bitmap)map.get("Bitmap");
				if(iv != null && bitmap != null){
					iv.setImageBitmap(bitmap);
				}
			}
			}catch(Exception e){
				MyExceptionHelper.printStackTrace(e);
			}
	}};
	
	/**
	 * Wraps the view and bitmap in a map and posts it to updateImageHandler instead of touching
	 * the ImageView directly.
	 */
	public void onLoadImageFinish(ImageView iv, Bitmap bitmap) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("ImageView", iv);
		item.put("Bitmap", bitmap);
		Message imageMessage = new Message();
		imageMessage.obj = item;
		updateImageHandler.sendMessage(imageMessage);
	}
	
	private void openUrl(String noticeID, String title, String url) {
		try{
			String userCode = MyUtils.getSharedPreference(activity).getString("UserCode", "");
			if(!MyUtils.isBlank(userCode)){
				url += "&recvCode=" + userCode;
			}
			WebView noticeWebView = (WebView) activity.findViewById(R.id.webView);
			if(noticeWebView != null){
				noticeWebView.loadUrl(url);
			}
			// The list panel is made INVISIBLE and the detail panel VISIBLE even when no web view
			// was found; a missing panel view throws and is only logged.
			activity.findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
		} catch(Exception e){
			MyExceptionHelper.printStackTrace(e);
		}
	}
}
