/*
 * Builds the rows of a chat message list. Each ChatDetailInfo gets a layout chosen by its message
 * type and by whether the current user sent it, and the row is then filled with an avatar and
 * text, a link card, a voice clip or a picture. Avatars and pictures are kept in an LRU cache
 * keyed by URL. Pictures not yet cached are fetched through MyImageLoaderThread, and its callback
 * passes through onLoadImageFinish to a Handler that sets the bitmap on the row's ImageView. Voice
 * clips are played by queuing ServiceTask lists on TaskService, with the static curAudioImage and
 * curAudioAnim tracking the clip now animating so the next tap can stop it. Link taps go through
 * openUrl, which saves the target in shared preferences and switches to a WebViewFragment.
 */
package com.zensaro.common.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.models.ChatDetailInfo;
import com.zalmerio.media.MyImageLoaderThread;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyLRUCache;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.WebViewFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the cache's removal callback in the constructor, so removed cache values
 * reach onItemRemove.
 */
public class ChatDetailAdapter extends BaseAdapter implements MyLRUCache.RemoveItemCallback {
	private final static boolean DEBUG = false;
	private final static String TAG = ".ChatDetailAdapter";
	
	/**
	 * These fields are static and so shared by every instance: the latest constructor call sets
	 * the activity, user ID, chat type, data list and cache that all adapters use.
	 */
	private static FragmentActivity activity = null;
	private static String curUserID = "";
	private static int curChatUserType = 1;//当前聊天用户的类型
	private static List<ChatDetailInfo> dataList = null;
	/**
	 * Set only through saveMediaPlayer; when non-null, each voice tap queues it in a type-6 task
	 * ahead of the play task.
	 */
	private static MediaPlayer mediaPlayer = null;
	/**
	 * Image and animation of the clip last started; a new tap, or any of the player listeners,
	 * stops and clears them.
	 */
	private static ImageView curAudioImage = null;
	private static AnimationDrawable curAudioAnim = null;
	
	//创建用于缓存网络图片的Cache对象。
	private static MyLRUCache<String, Object> imageCache = null;
	
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that created the adapter. Loader callbacks touch views only through here. Expects msg.obj to
	 * be the map from onLoadImageFinish and ignores a message missing either entry.
	 */
	private Handler updateImageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				if(msg.obj == null){
					return;
				}
				@SuppressWarnings("unchecked")
				HashMap<String, Object> resultObj = (HashMap<String, Object>)msg.obj;
				ImageView imageView = (ImageView)resultObj.get("ImageView");
				Bitmap bitmap = (Bitmap)resultObj.get("Bitmap");
				if(imageView == null || bitmap == null){
					return;
				}
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}			
	};

	/**
	 * Assigns static fields, even through this., so building a second adapter changes the first
	 * one's rows. The cache is rebuilt on each call, which drops any images cached before.
	 */
	public ChatDetailAdapter(FragmentActivity fActivity, String curUserID, int curChatUserType, List<ChatDetailInfo> data){
		activity = fActivity;
		this.curUserID = curUserID;
		this.curChatUserType = curChatUserType;
		dataList = data;
		imageCache = new MyLRUCache<String, Object>(10,true,this); 
	}
	
	/**
	 * Only stores the player; it is handed to TaskService on the next voice tap, not used here
	 * directly.
	 */
	public void saveMediaPlayer(MediaPlayer player){
		this.mediaPlayer = player;
	}
	
	public void clearCache(){
		// Empties the shared cache, so rows reload avatars and pictures on their next getView.
		imageCache.clear();
	}
	
	@Override
	public int getCount() {
		// The list passed to the constructor is kept as is, so its changes show once the list view
		// is refreshed.
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the ID, so IDs do not stay with a message when the list
		// changes.
		return position;
	}
	
	@Override
	@SuppressLint("InflateParams") 
	public View getView(int position, View view, ViewGroup parent) {
		try {
			//根据msgType获取dataList中存储的相应数据  (文本,音频...)，根据不同的数据，生成不同的View返回
			final ChatDetailInfo item = dataList.get(position);
			String sendUserID = item.getSendUserID();
			int msgType = item.getMsgType();
			final String msgContent = item.getMsgContent();
			String sendUserName = item.getSendUserName();//当前发送者的name(上面显示是谁发送的消息内容)
			String headImgUrl = item.getSendUserHeadImgUrl();
			int flag = item.getFlag();
			
			// A time divider sets only its text, with no avatar or sender.
			if(msgType == -1){//时间提醒类型
				view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_timemask, null);
				((TextView)view.findViewById(R.id.text)).setText(msgContent);
			}
			else if(msgType == 1){//文本类型		
				// Rows sent by the current user use the _mine layout; flag 0 shows the sending
				// spinner and any other value hides it.
				if(sendUserID.equals(curUserID) == true){//我发送的消息
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_text_mine, null);
					
					if(flag == 0){//正在发送        发送中显示转转状态
						view.findViewById(R.id.progress_sending).setVisibility(View.VISIBLE);
					}
					else{
						view.findViewById(R.id.progress_sending).setVisibility(View.GONE);
                    }			
				}
				else{//别人发送的消息
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_text_other, null);

					// The sender's name is shown on others' messages only when the chat type is 10
					// or 7.
					if(curChatUserType == 10 || curChatUserType == 7){//显示发送者的名称(前面显示是谁发送的消息内容)
						TextView textView = (TextView)view.findViewById(R.id.sendUserName);
						textView.setText(sendUserName);
						textView.setVisibility(View.VISIBLE);
					}else{//与不显示发送者的名称      (隐藏显示name)
						view.findViewById(R.id.sendUserName).setVisibility(View.GONE);
					}
				}

				//显示头像
                ImageView imageView = (ImageView) view.findViewById(R.id.headView);
                
                // Avatars are cached by URL. On a miss the return of showHeadImage is stored, and
                // on later rows it is cast to Drawable and set as the background, so that value
                // must be a Drawable. The same block recurs for every type except -1.
                Object cachePic = imageCache.get(headImgUrl);
                if(cachePic != null){
                	imageView.setBackgroundDrawable((Drawable)cachePic);
                } 
                else{
                	imageCache.put(headImgUrl, MyUIHelper.showHeadImage(imageView, headImgUrl));
                }

				((TextView)view.findViewById(R.id.text)).setText(msgContent);
			}
			else if(msgType == 2){//链接
				if(sendUserID.equals(curUserID) == true){//我发送的消息
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_url_mine, null);
				}
				else{
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_url_other, null);

					if(curChatUserType == 10 || curChatUserType == 7){//显示发送者的名称
						TextView textView = (TextView)view.findViewById(R.id.sendUserName);
						textView.setText(sendUserName);
						textView.setVisibility(View.VISIBLE);
					}
					else{
						view.findViewById(R.id.sendUserName).setVisibility(View.GONE);
					}
				}
		
				//显示头像
	            ImageView imageView = (ImageView) view.findViewById(R.id.headView);
	            
	            Object cachePic = imageCache.get(headImgUrl);
	            if(cachePic != null){
	            	imageView.setBackgroundDrawable((Drawable)cachePic);
	            } 
	            else{
	            	imageCache.put(headImgUrl, MyUIHelper.showHeadImage(imageView, headImgUrl));
	            }					
				
				((TextView)view.findViewById(R.id.time)).setText(item.getMsgTime());
				MyLogger.d(DEBUG, TAG, "getView(), type=web, content=" + msgContent);
				//{"WebUrl":"/Home/NewsDetailIndex.aspx?newsID=197","WebTitle":"测试的各种掐豆豆i"}
				JSONObject jo = new JSONObject(msgContent);
	
				// "" + turns any JSON value into a String. Both get and getString throw if the key
				// is missing, and the outer catch then returns the row without the remaining
				// fields.
				final String webTitle = "" + jo.get("WebTitle");
	
				TextView textView = (TextView)view.findViewById(R.id.title);
				textView.setText(webTitle);
	
				final String url = jo.getString("WebUrl");
				view.findViewById(R.id.btn_look_all).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								openUrl(webTitle, url);
							}					
				});
			}
			else if(msgType == 3){//音频
				if(sendUserID.equals(curUserID) == true){//我发送的消息
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_audio_mine, null);
					if(flag == 0){//正在发送
						view.findViewById(R.id.progress_sending).setVisibility(View.VISIBLE);
					}
					else{
						view.findViewById(R.id.progress_sending).setVisibility(View.GONE);
					}
				}
				else{
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_audio_other, null);
					if(curChatUserType == 10 || curChatUserType == 7){//显示发送者的名称
						TextView textView = (TextView)view.findViewById(R.id.sendUserName);
						textView.setText(sendUserName);
						textView.setVisibility(View.VISIBLE);
					}
					else{
						view.findViewById(R.id.sendUserName).setVisibility(View.GONE);
					}
				}				
		
				//显示头像
	            ImageView imageView = (ImageView) view.findViewById(R.id.headView);
	            
	            Object cachePic = imageCache.get(headImgUrl);
	            if(cachePic != null){
	            	imageView.setBackgroundDrawable((Drawable)cachePic);
	            } 
	            else{
	            	imageCache.put(headImgUrl, MyUIHelper.showHeadImage(imageView, headImgUrl));
	            }				
				
				// The imageView variable is reused for the clip icon once the avatar is set; its
				// content description carries the clip URL.
				imageView = (ImageView) view.findViewById(R.id.imageView);
				imageView.setContentDescription(msgContent);
				final String audioUrl = msgContent;
				final boolean isMyMsg = sendUserID.equals(curUserID);

				// Starts on the still frame, with the sender deciding which of the two frame sets
				// is used.
				imageView.setImageResource(isMyMsg ? R.drawable.frame_audio3:R.drawable.frame_audio3_other);

				if(MyUtils.isBlank(audioUrl) == false){
					final ImageView finalImageView = imageView;
					finalImageView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							MyLogger.e(DEBUG, TAG, "OnClick");
							// Stops the clip animating from an earlier tap before starting this
							// one; the static fields let one row's listener reach another row's
							// views.
							if(curAudioAnim != null){
								curAudioAnim.stop();
								curAudioAnim = null;
							}
							
							if(curAudioImage != null){
								curAudioImage.setImageResource(isMyMsg ? R.drawable.frame_audio3:R.drawable.frame_audio3_other); 
								curAudioImage = null;
							}
							
							// The name keeps its leading slash, so .../v/abc.amr gives /abc.amr
							// and the local file is the chat cache directory plus that name.
							String name = audioUrl.substring(audioUrl.lastIndexOf("/"));
                            final String filename = APP_DATA.USER_DATA_CACHE_CHAT + name;
                            
							// Swaps in the animation resource and casts its drawable, so both anim
							// resources must be animation lists.
							finalImageView.setImageResource(isMyMsg ? R.anim.frame_audio:R.anim.frame_audio_other);  
							final AnimationDrawable animNotice= (AnimationDrawable)finalImageView.getDrawable();
							
							List<ServiceTask> taskList = new ArrayList<ServiceTask>();
							
							// A saved player goes first in the same task list, so TaskService
							// receives it before the play task.
							if(mediaPlayer != null){
								Map<String, Object> taskArgs = new HashMap<String, Object>();
								taskArgs.put("FileType", 2);//语音
								taskArgs.put("MediaPlayer", mediaPlayer);
								
								taskList.add(new ServiceTask(6, taskArgs));
							}
							
							Map<String, Object> taskArgs = new HashMap<String, Object>();
							taskArgs.put("FileType", 2);//语音
							taskArgs.put("URL", audioUrl);
							taskArgs.put("Location", filename);
							// Each of the three listeners ends playback the same way: it stops
							// this row's animation, restores the still frame, clears the static
							// current-clip fields and queues a type-6 task with the player that
							// fired.
							taskArgs.put("ErrorListener", new MediaPlayer.OnErrorListener(){
								@Override
								public boolean onError(MediaPlayer mp, int what, int extra) {
									MyLogger.d(DEBUG, TAG, "MediaPlayer, error=" + what + ",extra=" + extra);
									
									animNotice.stop();
									finalImageView.setImageResource(isMyMsg ? R.drawable.frame_audio3:R.drawable.frame_audio3_other);
									curAudioAnim = null;
									curAudioImage = null;
									
									List<ServiceTask> taskList = new ArrayList<ServiceTask>();
									Map<String, Object> taskArgs = new HashMap<String, Object>();
									taskArgs.put("FileType", 2);//语音
									taskArgs.put("MediaPlayer", mp);
									
									taskList.add(new ServiceTask(6, taskArgs));
									
									TaskService.AddToTaskQuene(true, taskList);						
									
									return false;
								}							
							});
							// Info code 973 is left to play on; any other code ends playback as on
							// error.
							taskArgs.put("InfoListener", new MediaPlayer.OnInfoListener(){
								@Override
								public boolean onInfo(MediaPlayer mp, int what, int extra) {
									MyLogger.d(DEBUG, TAG, "MediaPlayer, info=" + what + ",extra=" + extra);
									
									if(what != 973){//不是提醒信息时
										animNotice.stop();
										finalImageView.setImageResource(isMyMsg ? R.drawable.frame_audio3:R.drawable.frame_audio3_other);
										curAudioAnim = null;
										curAudioImage = null;
										
										List<ServiceTask> taskList = new ArrayList<ServiceTask>();
										Map<String, Object> taskArgs = new HashMap<String, Object>();
										taskArgs.put("FileType", 2);//语音
										taskArgs.put("MediaPlayer", mp);
										
										taskList.add(new ServiceTask(6, taskArgs));
										
										TaskService.AddToTaskQuene(true, taskList);						
									}							
									
									return false;
								}							
							});
							taskArgs.put("CompleteListener", new MediaPlayer.OnCompletionListener(){
								@Override
								public void onCompletion(MediaPlayer mp) {
									animNotice.stop();
									finalImageView.setImageResource(isMyMsg ? R.drawable.frame_audio3:R.drawable.frame_audio3_other);
									curAudioAnim = null;
									curAudioImage = null;
									
									List<ServiceTask> taskList = new ArrayList<ServiceTask>();
									Map<String, Object> taskArgs = new HashMap<String, Object>();
									taskArgs.put("FileType", 2);//语音
									taskArgs.put("MediaPlayer", mp);
									
									taskList.add(new ServiceTask(6, taskArgs));
									
									TaskService.AddToTaskQuene(true, taskList);					
								}							
							});
							
							// The play task goes last, and the whole list is queued in one call.
							taskList.add(new ServiceTask(5, taskArgs));
							TaskService.AddToTaskQuene(true, taskList);
							
							// The fields are set only after queuing, so the next tap on any row
							// finds this clip to stop.
							animNotice.start();	
							curAudioImage = finalImageView;
							curAudioAnim = animNotice;	
						}
					});
				}			
			}
			else if(msgType == 4){//图片信息
				if(sendUserID.equals(curUserID) == true){//我发送的消息
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_image_mine, null);
					if(flag == 0){//正在发送
						view.findViewById(R.id.progress_sending).setVisibility(View.VISIBLE);
					}
					else{
						view.findViewById(R.id.progress_sending).setVisibility(View.GONE);
					}
				}
				else{//别人发送的消息
					view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_image_other, null);
					if(curChatUserType == 10 || curChatUserType == 7){//显示发送者的名称
						TextView textView = (TextView)view.findViewById(R.id.sendUserName);
						textView.setText(sendUserName);
						textView.setVisibility(View.VISIBLE);
					}
					else{
						view.findViewById(R.id.sendUserName).setVisibility(View.GONE);
					}
				}					
		
				//显示头像
	            ImageView imageView = (ImageView) view.findViewById(R.id.headView);
	            
	            Object cachePic = imageCache.get(headImgUrl);
	            if(cachePic != null){
	            	imageView.setBackgroundDrawable((Drawable)cachePic);
	            } 
	            else{
	            	imageCache.put(headImgUrl, MyUIHelper.showHeadImage(imageView, headImgUrl));
	            }				
				
				// For pictures msgContent is the image URL and also the cache key. Thumbnails are
				// stored under USER_DATA_CHAT, while full images and voice clips go to
				// USER_DATA_CACHE_CHAT.
				imageView = (ImageView) view.findViewById(R.id.imageView);
				//显示内容
				final String imageUrl = msgContent;

				Object picCache = imageCache.get(imageUrl);
                	
				if(picCache != null){
					Drawable imageDrawable = (Drawable)picCache;
					imageView.setImageDrawable(imageDrawable);
				}
				else if(MyUtils.isBlank(imageUrl) == false){
					// A URL with no slash makes lastIndexOf return -1 and substring throw, which
					// the outer catch handles.
					String name = imageUrl.substring(imageUrl.lastIndexOf("/"));
                    final String cacheThumbFile = APP_DATA.USER_DATA_CHAT + name;
                    MyLogger.d(DEBUG, TAG, "cacheThumbFile=" + cacheThumbFile);
                    final ImageView finalImageView = imageView;
					// Requests a 400 by 400 thumbnail. A bitmap returned at once is cached and
					// shown here; otherwise the callback caches it and hands it to the Handler.
					// Load errors are ignored, leaving the view unchanged.
					Bitmap bitmap = MyImageLoaderThread.getInstance(activity).getT(
							imageUrl, 
							400 , 400, 
							new MyImageLoaderThread.ImageLoadCallback(){
								@Override
								public void onImageLoaded(String tag, Bitmap bitmap, boolean fromCache) {
									imageCache.put(imageUrl, new BitmapDrawable(bitmap)); 
									onLoadImageFinish(finalImageView, bitmap);
								}

								@Override
								public void onImageLoadError(String exceptionMessage) {
								}
							}, 
							cacheThumbFile
							);
					if(bitmap != null){
						imageCache.put(imageUrl, new BitmapDrawable(bitmap)); 
						imageView.setImageBitmap(bitmap);
					}
				}
				// 已缓存的图片也要能点开大图
				if(MyUtils.isBlank(imageUrl) == false){
					imageView.setContentDescription(msgContent);
					final ImageView finalImageView1 = imageView;
					finalImageView1.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
                            // Removing "_min" gives the full-size URL, e.g. .../p_min.jpg becomes
                            // .../p.jpg; replace drops every occurrence, not just the suffix.
                            String imageRealUrl = imageUrl.replace("_min", "");
                            String name = imageRealUrl.substring(imageRealUrl.lastIndexOf("/"));
                            String cacheFile = APP_DATA.USER_DATA_CACHE_CHAT + name;
							// Passes the drawable now shown together with the full URL and its
							// cache file.
							MyUIHelper.showFullPicture(activity, finalImageView1.getDrawable(), imageRealUrl, cacheFile);
						}					
					});
				}			
			}
			else if(msgType == 5){//文本和链接的混合信息
				// Mixed messages always use the _other layout, with no sending state and no sender
				// name.
				view = activity.getLayoutInflater().inflate(R.layout.chatdetail_list_item_mix_other, null);
				
				//显示头像
	            ImageView imageView = (ImageView) view.findViewById(R.id.headView);
	            
	            Object cachePic = imageCache.get(headImgUrl);
	            if(cachePic != null){
	            	imageView.setBackgroundDrawable((Drawable)cachePic);
	            } 
	            else{
	            	imageCache.put(headImgUrl, MyUIHelper.showHeadImage(imageView, headImgUrl));
	            }					
				
				((TextView)view.findViewById(R.id.time)).setText(item.getMsgTime());
				
				// msgContent is JSON with MsgCount, an optional MsgCategory and a Data array;
				// nothing more is filled in unless MsgCount is above zero.
				JSONObject jsonData = new JSONObject(msgContent);
				if(jsonData.getInt("MsgCount") > 0){
					JSONArray ja = jsonData.getJSONArray("Data");
					// Every entry writes into the same title, image and button views, so the last
					// entry in Data is the one the row shows.
					for(int i=0;i<ja.length();i++){
						JSONObject jo = ja.getJSONObject(i);
						String titlePre = "";
						// A non-blank MsgCategory prefixes the title in 【】 brackets, e.g. category
						// News and title Exam give 【News】Exam.
						if(jsonData.opt("MsgCategory") != null && MyUtils.isBlank("" + jsonData.opt("MsgCategory")) == false){
							titlePre = "【" + jsonData.get("MsgCategory") + "】";
						}
						
						final String msgTitle = titlePre + jo.get("MsgTitle");
						TextView textView = (TextView)view.findViewById(R.id.title);
						textView.setText(msgTitle);

						final ImageView finalImageView = (ImageView)view.findViewById(R.id.imageView);

						String imageUrl = jo.getString("ImgUrl");
						String name = imageUrl.substring(imageUrl.lastIndexOf("/"));
						String cacheThumbFile = APP_DATA.USER_DATA_CHAT + name;
						MyLogger.d(DEBUG, TAG, "cacheThumbFile=" + cacheThumbFile);
						// Unlike picture rows, this thumbnail is not put in imageCache, so the
						// loader is asked for it on each getView.
						Bitmap bitmap = MyImageLoaderThread.getInstance(activity).getT(
								imageUrl, 
								400 , 400, 
								new MyImageLoaderThread.ImageLoadCallback(){
									@Override
									public void onImageLoaded(String tag, Bitmap bitmap, boolean fromCache) {
										onLoadImageFinish(finalImageView, bitmap);
									}

									@Override
									public void onImageLoadError(String exceptionMessage) {
									}
								}, 
								cacheThumbFile
								);
						if(bitmap != null){
							finalImageView.setImageBitmap(bitmap);
						}

						final String url = jo.getString("MsgUrl");
						view.findViewById(R.id.btn_look_all).setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										MyLogger.d(DEBUG, TAG, "openUrl=" + url);
										openUrl(msgTitle, url);
									}					
						});
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
		return view;
	}

	/**
	 * Called from loader callbacks. Packs the view and bitmap under the keys the Handler reads, so
	 * setImageBitmap runs on the Handler's thread.
	 */
	public void onLoadImageFinish(ImageView imageView, Bitmap bitmap){
		HashMap<String, Object> resultObj = new HashMap<String, Object>();
		resultObj.put("ImageView", imageView);
		resultObj.put("Bitmap", bitmap);
		
		Message updatePic = new Message();
		updatePic.obj = resultObj;
		updateImageHandler.sendMessage(updatePic);		
	}	
	
	/**
	 * The page to open is saved as JSON under "CurWebView", with StartFrom set to the id of the
	 * chat screen that is showing, before the fragment is changed. An existing WebViewFragment is
	 * reused if found.
	 */
	private void openUrl(String title, String url){
		try {
			JSONObject curWebViewItem = new JSONObject();
			
			// Expects the fragment in R.id.container to be a MyFragmentBase; otherwise the cast
			// throws and nothing is saved or opened.
			curWebViewItem.put("StartFrom", ((MyFragmentBase) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getFragID());
			curWebViewItem.put("Title", title);
			curWebViewItem.put("URL", url);
			
			// commit() writes before it returns, so the entry is in place when the fragment change
			// starts.
			MyUtils.getSharedPreference(activity).edit().putString("CurWebView", curWebViewItem.toString()).commit();
			
			// Looks the fragment up by name through MainActivity and creates one only when none is
			// found.
			Fragment currentFragment = MainActivity.getFragmentByName(".WebViewFragment");
			if(currentFragment == null){
				currentFragment = new WebViewFragment();
			}
			MyUIHelper.changeFragment(activity, currentFragment, 0);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * Cache values are cast to Drawable here. Clearing the callback stops a removed drawable from
	 * asking the view it was drawn in to redraw.
	 */
	@Override
	public void onItemRemove(Object item) {
		((Drawable)item).setCallback(null); 
	} 		
}
