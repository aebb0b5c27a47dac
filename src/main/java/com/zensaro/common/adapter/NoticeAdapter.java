/*
 * Shows a list of notices, building each row from the notice's type code (1, 2, 5 or 6) and from a
 * JSON status string holding HasRead, NeedReply, HasReply and HasAttach flags. Taps on a row,
 * cover image or link go through updateStatus, which flips HasRead to 1, redraws the list and
 * queues a background task, and link taps then call openUrl to switch the host activity from its
 * list pane to a web detail pane. Images load through MyImageLoaderThread, whose callback hands
 * each bitmap to onLoadImageFinish, which posts it to a Handler that sets it on the target
 * ImageView. curSelectIndex is written by updateStatus and read by getCurSelectItem.
 */
package com.zensaro.common.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.media.MyImageLoaderThread;
import com.zalmerio.media.MyImageLoaderThread.ImageLoadCallback;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.NoticeInfo;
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
 * Adapter over a caller-owned list of NoticeInfo; the row views, click handlers and the
 * detail-pane switch all hang off the host activity.
 */
public class NoticeAdapter extends BaseAdapter {
    /**
     * Used both to inflate rows and to look up the list, detail and web views that openUrl
     * toggles.
     */
    private FragmentActivity activity;
    /**
     * Starts at 0, so getCurSelectItem returns the first notice until a tap moves it, and throws
     * on an empty list.
     */
    private int curSelectIndex = 0;
    /**
     * The caller's list is kept by reference; updateStatus writes the new status string back into
     * its elements.
     */
    private List<NoticeInfo> list;

    public NoticeAdapter(FragmentActivity activity, List<NoticeInfo> list) {
        this.activity = activity;
        this.list = list;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return this.list.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable if the list is reordered.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Returns the notice whose row, image or link was last tapped, as recorded by updateStatus.
     */
    public Object getCurSelectItem() {
        return this.list.get(this.curSelectIndex);
    }

    /**
     * Inflates a new row for each of the types 1, 2, 5 and 6, so the passed convertView is not
     * reused for them. For any other type the passed view is returned with only its title and time
     * overwritten; if that view is null, the resulting exception leads to a blank View.
     */
    @SuppressLint({"InflateParams"})
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            NoticeInfo noticeInfo = (NoticeInfo) this.list.get(position);
            final String noticeID = noticeInfo.getID();
            final String title = noticeInfo.getTitle();
            String time = noticeInfo.getTime();
            String description = noticeInfo.getDescription();
            String content = noticeInfo.getContent();
            int type = noticeInfo.getType();
            // Concatenating with "" turns a null status into the text "null", which fails to parse
            // and ends in the catch below. A missing flag key also throws there.
            JSONObject noticeStatus = new JSONObject("" + noticeInfo.getNoticeStatus());
            int hasRead = noticeStatus.getInt("HasRead");
            int needReply = noticeStatus.getInt("NeedReply");
            int hasReply = noticeStatus.getInt("HasReply");
            int hasAttach = noticeStatus.getInt("HasAttach");
            int i;
            // Type 1 is a text-only row whose whole surface is the only tap target.
            if (type == 1) {
                convertView = this.activity.getLayoutInflater().inflate(R.layout.notice_list_item_text, null);
                convertView.findViewById(R.id.progress_sending).setVisibility(View.GONE);
                convertView.findViewById(R.id.noticeSendStatus).setVisibility(View.GONE);
                // A read notice hides the new badge and gets no row listener; an unread one marks
                // itself read on tap.
                if (hasRead == 1) {
                    convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);
                } else {
                    convertView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            NoticeAdapter.this.updateStatus(position);
                        }
                    });
                }
                // The reply badge stays visible only when a reply is needed and none was sent,
                // e.g. NeedReply 1 with HasReply 0.
                if (needReply == 0 || hasReply == 1) {
                    convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
                }
                // The attachment badge is hidden when HasAttach is 0.
                if (hasAttach == 0) {
                    convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
                }
                if (MyUtils.isBlank(description)) {
                    ((TextView) convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
                } else {
                    ((TextView) convertView.findViewById(R.id.noticeDescription)).setText(description);
                }
            } else if (type == 2) {
                // Type 2 is a web-link row whose link comes from the first entry of the content
                // array.
                convertView = this.activity.getLayoutInflater().inflate(R.layout.notice_list_item_web, null);
                convertView.setOnClickListener(null);
                convertView.findViewById(R.id.progress_sending).setVisibility(View.GONE);
                convertView.findViewById(R.id.noticeSendStatus).setVisibility(View.GONE);
                if (hasRead == 1) {
                    convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);
                }
                if (needReply == 0 || hasReply == 1) {
                    convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
                }
                if (hasAttach == 0) {
                    convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
                }
                if (MyUtils.isBlank(description)) {
                    ((TextView) convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
                } else {
                    ((TextView) convertView.findViewById(R.id.noticeDescription)).setText(description);
                }
                // Content must be a JSON array with at least one object containing MsgUrl, or
                // getJSONObject or getString throws and the row falls back to the catch.
                JSONArray jsonArray = new JSONArray(content);
                JSONObject singleObject = jsonArray.getJSONObject(0);
                // Final copies let the anonymous listener below capture these values.
                final String title2 = title;
                final String url = singleObject.getString("MsgUrl");
                final boolean bNeedReply = needReply == 1;
                // With no link, "look all" is hidden and an unread row marks itself read when
                // tapped; with a link, only the "look all" view reacts, marking the notice read
                // and then opening the page.
                if (MyUtils.isBlank(url)) {
                    convertView.findViewById(R.id.noticeLookAll).setVisibility(View.GONE);
                    if (hasRead != 1) {
                        convertView.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                NoticeAdapter.this.updateStatus(position);
                            }
                        });
                    }
                } else {
                    convertView.findViewById(R.id.noticeLookAll).setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            NoticeAdapter.this.updateStatus(position);
                            NoticeAdapter.this.openUrl(noticeID, title2, url, bNeedReply);
                        }
                    });
                }
            } else if (type == 5) {
                // Type 5 is a mixed row: a cover image from ImgUrl plus an optional link from
                // MsgUrl, both read from the first array entry.
                convertView = this.activity.getLayoutInflater().inflate(R.layout.notice_list_item_mix, null);
                convertView.setOnClickListener(null);
                convertView.findViewById(R.id.progress_sending).setVisibility(View.GONE);
                convertView.findViewById(R.id.noticeSendStatus).setVisibility(View.GONE);
                if (hasRead == 1) {
                    convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);
                }
                if (needReply == 0 || hasReply == 1) {
                    convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
                }
                if (hasAttach == 0) {
                    convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
                }
                if (MyUtils.isBlank(description)) {
                    ((TextView) convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
                } else {
                    ((TextView) convertView.findViewById(R.id.noticeDescription)).setText(description);
                }
                JSONArray jsonArray = new JSONArray(content);
                JSONObject singleObject = jsonArray.getJSONObject(0);
                final ImageView noticeCover = (ImageView) convertView.findViewById(R.id.noticeCover);
                final String imageUrl = singleObject.getString("ImgUrl");
                // The cache name keeps the last path segment with its leading slash, e.g.
                // ".../a/b_min.jpg" gives "/b_min.jpg" appended to USER_DATA_NOTICE. An ImgUrl
                // without "/" makes substring(-1) throw.
                String subFile = imageUrl.substring(imageUrl.lastIndexOf("/"));
                String cacheFile = APP_DATA.USER_DATA_NOTICE + subFile;
                String title3 = title;
                final String url2 = singleObject.getString("MsgUrl");
                // The callback may run later, after the row is built; it goes through
                // onLoadImageFinish so the bitmap is set by the adapter's Handler.
                ImageLoadCallback callBack = new ImageLoadCallback() {
                    public void onImageLoaded(String url, Bitmap bitmap, boolean isInCache) {
                        NoticeAdapter.this.onLoadImageFinish(noticeCover, bitmap);
                    }

                    public void onImageLoadError(String error) {
                    }
                };
                // A non-null return is shown at once; otherwise the image arrives later through
                // the callback above.
                Bitmap bitmap = MyImageLoaderThread.getInstance(this.activity).getT(imageUrl, 600, 480, callBack, cacheFile);
                if (bitmap != null) {
                    noticeCover.setImageBitmap(bitmap);
                }
                // The full image URL is also stored as the view's content description.
                noticeCover.setContentDescription(imageUrl);
                noticeCover.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        String noPrefix;
                        // Opens the full-size picture by dropping the "_min" marker, e.g.
                        // ".../b_min.jpg" becomes ".../b.jpg" cached as USER_DATA_CACHE_NOTICE +
                        // "/b.jpg". The drawable shown now is passed along with it. String.replace
                        // swaps every occurrence of "_min.jpg", not only the suffix.
                        if (imageUrl.endsWith("_min.jpg")) {
                            noPrefix = imageUrl.replace("_min.jpg", ".jpg");
                        } else {
                            noPrefix = imageUrl;
                        }
                        String cacheFile = new StringBuilder(String.valueOf(APP_DATA.USER_DATA_CACHE_NOTICE)).append(noPrefix.substring(noPrefix.lastIndexOf("/"))).toString();
                        MyUIHelper.showFullPicture(NoticeAdapter.this.activity, noticeCover.getDrawable(), noPrefix, cacheFile);
                        // A cover tap marks the notice read only when there is no link, since
                        // otherwise the "look all" view does that.
                        if (MyUtils.isBlank(url2)) {
                            NoticeAdapter.this.updateStatus(position);
                        }
                    }
                });
                final String title2 = title3;
                final boolean bNeedReply2 = needReply == 1;
                // Same link handling as type 2, but using the MsgUrl of this row's single entry.
                if (MyUtils.isBlank(url2)) {
                    convertView.findViewById(R.id.noticeLookAll).setVisibility(View.GONE);
                    if (hasRead != 1) {
                        convertView.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                NoticeAdapter.this.updateStatus(position);
                            }
                        });
                    }
                } else {
                    convertView.findViewById(R.id.noticeLookAll).setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            NoticeAdapter.this.updateStatus(position);
                            NoticeAdapter.this.openUrl(noticeID, title2, url2, bNeedReply2);
                        }
                    });
                }
            } else if (type == 6) {
                // Type 6 holds several entries. Despite its name, NoText becomes true when any
                // entry has a MsgTitle that is neither blank nor the literal text "null". In that
                // case the titled list layout is used; otherwise the image-only grid layout is
                // used.
                JSONArray jsonArray = new JSONArray(content);
                boolean NoText = false;
                for (i = 0; i < jsonArray.length(); i++) {
                    JSONObject singleObject = jsonArray.getJSONObject(i);
                    String MsgTitle = singleObject.getString("MsgTitle");
                    if (!(MyUtils.isBlank(MsgTitle) || MsgTitle.equals("null"))) {
                        NoText = true;
                    }
                    String MsgUrl = singleObject.getString("MsgUrl");
                    if (!(MyUtils.isBlank(MsgUrl) || MsgUrl.equals("null"))) {
                    }
                }
                if (NoText) {
                    // Titled layout: one sub-row per array entry, each with its title and an
                    // optional thumbnail.
                    convertView = this.activity.getLayoutInflater().inflate(R.layout.notice_list_item_array, null);
                    if (hasRead == 1) {
                        convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);
                    }
                    if (needReply == 0 || hasReply == 1) {
                        convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
                    }
                    if (hasAttach == 0) {
                        convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
                    }
                    if (MyUtils.isBlank(description)) {
                        ((TextView) convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
                    } else {
                        ((TextView) convertView.findViewById(R.id.noticeDescription)).setText(description);
                    }
                    // Sub-rows are appended in array order to this container.
                    LinearLayout ll_array = (LinearLayout) convertView.findViewById(R.id.noticeContent);
                    for (i = 0; i < jsonArray.length(); i++) {
                        JSONObject singleObject = jsonArray.getJSONObject(i);
                        final String title4 = singleObject.getString("MsgTitle");
                        final String url3 = singleObject.getString("MsgUrl");
                        // optString yields "" for a missing ImgUrl, which has no "/", so the check
                        // below skips the thumbnail instead of throwing.
                        String imageUrl = singleObject.optString("ImgUrl");
                        View subView = this.activity.getLayoutInflater().inflate(R.layout.notice_list_item_array_sub, null);
                        // Blank or "null" titles show as empty text, so the sub-row still takes
                        // its place.
                        if (MyUtils.isBlank(title4) || title4.equals("null")) {
                            ((TextView) subView.findViewById(R.id.subTitle)).setText("");
                        } else {
                            ((TextView) subView.findViewById(R.id.subTitle)).setText(title4);
                        }
                        final ImageView subImage = (ImageView) subView.findViewById(R.id.subImage);
                        if (imageUrl.lastIndexOf("/") >= 0) {
                            String subFile = imageUrl.substring(imageUrl.lastIndexOf("/"));
                            String cacheFile = new StringBuilder(String.valueOf(APP_DATA.USER_DATA_NOTICE)).append(subFile).toString();
                            ImageLoadCallback callBack1 = new ImageLoadCallback() {
                                public void onImageLoaded(String url, Bitmap bitmap, boolean isInCache) {
                                    NoticeAdapter.this.onLoadImageFinish(subImage, bitmap);
                                }

                                public void onImageLoadError(String error) {
                                }
                            };
                            Bitmap bitmap = MyImageLoaderThread.getInstance(this.activity).getT(imageUrl, 400, 400, callBack1, cacheFile);
                            if (bitmap != null) {
                                subImage.setImageBitmap(bitmap);
                            }
                        }
                        // An entry without a link makes an unread parent row mark itself read on
                        // tap; this listener is set again for each such entry with the same
                        // effect. An entry with a link opens it from its own sub-row, always with
                        // the reply button hidden.
                        if (MyUtils.isBlank(url3)) {
                            if (hasRead != 1) {
                                convertView.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        NoticeAdapter.this.updateStatus(position);
                                    }
                                });
                            }
                        } else {
                            subView.setOnClickListener(new OnClickListener() {
                                public void onClick(View arg0) {
                                    NoticeAdapter.this.updateStatus(position);
                                    NoticeAdapter.this.openUrl(noticeID, title4, url3, false);
                                }
                            });
                        }
                        ll_array.addView(subView);
                    }
                } else {
                    // Grid layout: at most three images, placed by getImageView.
                    convertView = this.activity.getLayoutInflater().inflate(R.layout.notice_list_item_grid, null);
                    if (hasRead == 1) {
                        convertView.findViewById(R.id.noticeNew).setVisibility(View.GONE);
                    }
                    if (needReply == 0 || hasReply == 1) {
                        convertView.findViewById(R.id.noticeReply).setVisibility(View.GONE);
                    }
                    if (hasAttach == 0) {
                        convertView.findViewById(R.id.noticeAttach).setVisibility(View.GONE);
                    }
                    if (MyUtils.isBlank(description)) {
                        ((TextView) convertView.findViewById(R.id.noticeDescription)).setVisibility(View.GONE);
                    } else {
                        ((TextView) convertView.findViewById(R.id.noticeDescription)).setText(description);
                    }
                    // Entries past the third get a null ImageView and load no image. ImgUrl is
                    // required here via getString, and a value without "/" throws.
                    for (i = 0; i < jsonArray.length(); i++) {
                        JSONObject singleObject = jsonArray.getJSONObject(i);
                        final String imageUrl = singleObject.getString("ImgUrl");
                        final ImageView subImage = getImageView(convertView, i);
                        if (subImage != null) {
                            String subFile = imageUrl.substring(imageUrl.lastIndexOf("/"));
                            String cacheFile = new StringBuilder(String.valueOf(APP_DATA.USER_DATA_NOTICE)).append(subFile).toString();
                            ImageLoadCallback callBack2 = new ImageLoadCallback() {
                                public void onImageLoaded(String url, Bitmap bitmap, boolean isInCache) {
                                    NoticeAdapter.this.onLoadImageFinish(subImage, bitmap);
                                }

                                public void onImageLoadError(String error) {
                                }
                            };
                            Bitmap bitmap = MyImageLoaderThread.getInstance(this.activity).getT(imageUrl, 400, 400, callBack2, cacheFile);
                            if (bitmap != null) {
                                subImage.setImageBitmap(bitmap);
                            }
                            subImage.setContentDescription(imageUrl);
                            // In the grid, tapping an image opens the full-size picture as for
                            // type 5 and always marks the notice read.
                            subImage.setOnClickListener(new OnClickListener() {
                                public void onClick(View arg0) {
                                    String noPrefix;
                                    if (imageUrl.endsWith("_min.jpg")) {
                                        noPrefix = imageUrl.replace("_min.jpg", ".jpg");
                                    } else {
                                        noPrefix = imageUrl;
                                    }
                                    String cacheFile = new StringBuilder(String.valueOf(APP_DATA.USER_DATA_CACHE_NOTICE)).append(noPrefix.substring(noPrefix.lastIndexOf("/"))).toString();
                                    MyUIHelper.showFullPicture(NoticeAdapter.this.activity, subImage.getDrawable(), noPrefix, cacheFile);
                                    NoticeAdapter.this.updateStatus(position);
                                }
                            });
                        }
                        // The row listener is set again on each pass while the notice is unread;
                        // the last one set wins, with the same effect.
                        if (hasRead != 1) {
                            convertView.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    NoticeAdapter.this.updateStatus(position);
                                }
                            });
                        }
                    }
                }
            }
            ((TextView) convertView.findViewById(R.id.noticeTitle)).setText(title);
            ((TextView) convertView.findViewById(R.id.noticeTime)).setText(time);
        } catch (Exception e) {
            // Any parse or view failure is logged; the partly built row, or the passed view, is
            // returned as is.
            MyExceptionHelper.printStackTrace(e);
            // Falls back to an empty View so getView never returns null when no view was inflated
            // or passed in.
            if (convertView == null) {
                convertView = new View(this.activity);
            }
        }
        return convertView;
    }

    /**
     * Maps entry indexes 0 to 2 to the grid's three fixed image slots, and any other index to
     * null.
     */
    private ImageView getImageView(View convertView, int index) {
        switch (index) {
            case 0:
                return (ImageView) convertView.findViewById(R.id.imageView1);
            case 1:
                return (ImageView) convertView.findViewById(R.id.imageView2);
            case 2:
                return (ImageView) convertView.findViewById(R.id.imageView3);
            default:
                return null;
        }
    }

    /**
     * Built with the no-argument constructor, this Handler is tied to the Looper of the thread
     * that creates the adapter. Bitmaps are therefore set on that thread no matter which thread
     * calls onLoadImageFinish.
     */
    private Handler updateImageHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // The keys must match those written in onLoadImageFinish; a message with a null
                // view or a null bitmap is ignored.
                if (msg.obj != null) {
                    HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
                    ImageView imageView = (ImageView) obj.get("ImageView");
                    Bitmap bitmap = (Bitmap) obj.get("Bitmap");
                    if (!(imageView == null || bitmap == null)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                MyExceptionHelper.printStackTrace(e);
            }
        }
    };

    /**
     * Packs the view and bitmap into a map and posts it, rather than touching the view from the
     * caller's thread.
     */
    public void onLoadImageFinish(ImageView imageView, Bitmap bitmap) {
        HashMap<String, Object> obj = new HashMap();
        obj.put("ImageView", imageView);
        obj.put("Bitmap", bitmap);
        Message message = new Message();
        message.obj = obj;
        this.updateImageHandler.sendMessage(message);
    }

    /**
     * Records the tapped index even when the notice is already read, so getCurSelectItem follows
     * every tap. Parse failures are logged and leave the status unchanged.
     */
    private void updateStatus(int index) {
        try {
            this.curSelectIndex = index;
            NoticeInfo noticeInfo = (NoticeInfo) this.list.get(index);
            JSONObject noticeStatus = new JSONObject(noticeInfo.getNoticeStatus());
            // Only an unread notice changes, so repeated taps send no further tasks.
            if (noticeStatus.getInt("HasRead") == 0) {
                // The updated status is written back into the list element before
                // notifyDataSetChanged. This way the redraw hides the new badge and drops the
                // unread-only row listeners.
                noticeStatus.put("HasRead", 1);
                ((NoticeInfo) this.list.get(index)).setNoticeStatus(noticeStatus.toString());
                this.notifyDataSetChanged();
                // Queues a ServiceTask with code 40, carrying the notice id and its new status
                // JSON.
                List<ServiceTask> taskList = new ArrayList();
                Map<String, Object> params = new HashMap();
                params.put("NoticeID", noticeInfo.getID());
                params.put("NoticeStatus", noticeStatus.toString());
                taskList.add(new ServiceTask(40, params));
                TaskService.AddToTaskQuene(false, taskList);
            }
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }
    }

    /**
     * Shows a notice link in the activity's detail pane. Failures are logged, and any step after
     * the failing one is not done.
     */
    private void openUrl(String id, String title, String url, boolean replyActive) {
        try {
            String recvCode = MyUtils.getSharedPreference(this.activity).getString("UserCode", "");
            if (!MyUtils.isBlank(recvCode)) {
                url = new StringBuilder(String.valueOf(url)).append("&recvCode=").append(recvCode).toString();
            }
            // The page is loaded only if the activity has a web view.
            WebView webView = (WebView) this.activity.findViewById(R.id.webView);
            if (webView != null) {
                webView.loadUrl(url);
            }
            // The list pane is made INVISIBLE, not GONE, so it keeps its space while the detail
            // pane shows.
            this.activity.findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
            this.activity.findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
            ((TextView) this.activity.findViewById(R.id.replyID)).setText(id);
            ((TextView) this.activity.findViewById(R.id.replyTitle)).setText(title);
            // The reply button is shown only when the caller passes true, which the type 2 and
            // type 5 links do when NeedReply is 1.
            if (replyActive) {
                this.activity.findViewById(R.id.btnReply).setVisibility(View.VISIBLE);
            } else {
                this.activity.findViewById(R.id.btnReply).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            MyExceptionHelper.printStackTrace(e);
        }
    }
}
