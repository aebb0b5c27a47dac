/*
 * Fills a list with one person's honor wall: position 0 is a header built from a user JSON object
 * (student name, class name, round head picture, flower and star totals), and every later position
 * shows one HonorRecord with sender, sender avatar, honor type, star or flower count, text, time
 * and up to three pictures. Picture loading follows a two-path scheme: a bitmap
 * MyImageLoaderThread returns at once is set directly, while a later one from the callback is
 * passed to onLoadImageFinish and posted to updateImageHandler. updateUserInfo swaps the header
 * data and asks the list to redraw.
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
import com.zalmerio.ui.MyCircleImageView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.HonorRecord;
import com.zensaro.teachers.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 个人荣誉墙
 */

public class HonorPersonalAdapter extends BaseAdapter {

    /**
     * The host activity supplies the layout inflater, the image loader instance and the context
     * for the full-picture viewer.
     */
    private FragmentActivity activity;
    /**
     * Read only when the header row at position 0 is built; its keys StudentName, ClassName,
     * HeadImageUrl, FlowerCount and StarCount must all be present for the header to fill
     * completely.
     */
    private JSONObject userInfo;
    private List<HonorRecord> list;
    /**
     * Never changed in this class, so getCurSelectItem always answers the first list element.
     */
    private int curSelectIndex = 0;

    /**
     * Built without a Looper argument, so it runs on the thread that constructs the adapter;
     * loader callbacks reach the ImageView only through this handler. The "ImageView" and "Bitmap"
     * keys match those written by onLoadImageFinish, and a null view or bitmap is skipped.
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
    public HonorPersonalAdapter(FragmentActivity activity, JSONObject userInfo, List<HonorRecord> list) {
        this.activity = activity;
        this.userInfo = userInfo;
        this.list = list;
    }

    @Override
    public int getCount() {
        // Position 0 is the header, so list element 0 is never drawn as a record; a list of 3
        // gives a header and records 1 and 2.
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
     * 刷新用户信息
     * @param userInfo
     */
    public void updateUserInfo(JSONObject userInfo){
        this.userInfo = userInfo;
        // Unlike a plain field swap, this triggers a redraw so the header shows the new values
        // straight away.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Every call inflates a new view and ignores convertView, so nothing from a previous
            // row leaks into this one.
            if(position == 0){
                convertView = activity.getLayoutInflater().inflate(R.layout.honor_personal_list_header, null);
                // The JSON getters throw on a missing or mistyped key; this catch logs it and
                // returns the header with only the fields set before the failure, so key order in
                // this block decides what still shows.
                try {
                    ((TextView) convertView.findViewById(R.id.student_name)).setText(this.userInfo.getString("StudentName"));
                    ((TextView) convertView.findViewById(R.id.class_name)).setText(this.userInfo.getString("ClassName"));

                    // The circle image is filled by MyUIHelper from this URL.
                    String headImageUrl = this.userInfo.getString("HeadImageUrl");
                    //默认设置
                    final MyCircleImageView headPic = (MyCircleImageView) convertView.findViewById(R.id.headPic);
                    MyUIHelper.showCircleHeadImage(headPic, headImageUrl);

                    // 点赞
                    ((TextView)convertView.findViewById(R.id.flower_count)).setText("" + this.userInfo.getInt("FlowerCount"));
                    // 加星
                    ((TextView)convertView.findViewById(R.id.star_count)).setText("" + this.userInfo.getInt("StarCount"));
                } catch (Exception e) {
                    MyExceptionHelper.printStackTrace(e);
                }
            } else {
                convertView = activity.getLayoutInflater().inflate(R.layout.honor_personal_list_item, null);
                // 作者和内容
                HonorRecord item = this.list.get(position);
                String sendName = item.getSendName();
                // Picks the avatar: 1 gives icon_touxiang_man, 2 icon_touxiang_woman, 7
                // icon_touxiang_boy; any other value leaves the layout's default image.
                int sendUserType = item.getSendUserType();
                String honorTypeName = item.getTypeName();
                String content = item.getContent();
                int showType = item.getShowType();
                // The count is later set as "" + showCount because TextView.setText(int) would
                // treat a bare int as a string resource id.
                int showCount = item.getShowCount();
                String time = item.getTime();
                String imageUrls = item.getImageUrls();

                convertView.setOnClickListener(null);
                ((TextView)convertView.findViewById(R.id.honorSendName)).setText(sendName);

                if(sendUserType == 1){
                    ((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_man);
                }
                else if(sendUserType == 2){
                    ((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_woman);
                }
                else if(sendUserType == 7){
                    ((ImageView)convertView.findViewById(R.id.headView)).setImageResource(R.drawable.icon_touxiang_boy);
                }

                ((TextView)convertView.findViewById(R.id.honorTypeName)).setText("【" + honorTypeName + "】");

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

                // A blank URL list removes the picture group with GONE, whereas blank content only
                // goes INVISIBLE and still takes space.
                if(MyUtils.isBlank(imageUrls)){
                    convertView.findViewById(R.id.honorPicGroup).setVisibility(View.GONE);
                } else{

                    View honorPicGroup = convertView.findViewById(R.id.honorPicGroup);
                    // String.split drops trailing empty strings: "a/p1.jpg,,a/p3.jpg" yields three
                    // entries with slot 2 hidden, while "a/p1.jpg," yields one.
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

                        // URLs past the third get no slot and are skipped; a blank entry within
                        // the first three hides its slot.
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
                            // Requests the image at 600 by 480; the callback does not touch the
                            // view itself but hands the bitmap to onLoadImageFinish.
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
                            // A non-null return is shown without waiting for the callback.
                            if(bmp != null){
                                honorPicView.setImageBitmap(bmp);
                            }

                            honorPicView.setContentDescription(imageUrl);
                            honorPicView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    String mainImageUrl = imageUrl;
                                    // A thumbnail ".../p_min.jpg" maps to the full image
                                    // ".../p.jpg" (replace changes every occurrence), cached under
                                    // USER_DATA_CACHE_HONOR, separate from the thumbnail folder.
                                    if(imageUrl.endsWith("_min.jpg")){
                                        mainImageUrl = imageUrl.replace("_min.jpg", ".jpg");
                                    }
                                    String cacheFile = APP_DATA.USER_DATA_CACHE_HONOR + mainImageUrl.substring(mainImageUrl.lastIndexOf("/"));
                                    // The drawable already in the slot goes along with the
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
            // Any failure while filling the row is logged and the partly filled view is returned.
            MyExceptionHelper.printStackTrace(e);
        }
        return convertView;
    }


    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onLoadImageFinish(ImageView imageView, Bitmap bmp){
        // Raw map, hence the suppressed warnings; its keys are the ones handleMessage reads.
        HashMap data = new HashMap();
        data.put("ImageView", imageView);
        data.put("Bitmap", bmp);
        Message message = new Message();
        message.obj = data;
        updateImageHandler.sendMessage(message);
    }
}
