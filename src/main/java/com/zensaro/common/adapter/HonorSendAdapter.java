/*
 * Shows one row per RecordTeacher with a sentence naming the student and the count awarded, and
 * the record's add time beneath it, reusing row views through a HonorSendHolder kept in the view
 * tag.
 */
package com.zensaro.common.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensaro.teachers.R;
import com.zensaro.teachers.RecordTeacher;

import java.util.List;

public class HonorSendAdapter extends BaseAdapter {
    Activity context;
    List<RecordTeacher> recorderTeacherList;

    public HonorSendAdapter(Activity context,
                               List<RecordTeacher> recorderTeacherList) {
        this.context = context;
        this.recorderTeacherList = recorderTeacherList;
    }

    @Override
    public int getCount() {

        return recorderTeacherList.size();
    }

    @Override
    public RecordTeacher getItem(int position) {

        return recorderTeacherList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            HonorSendHolder holder = null;
            // A new view gets a fresh holder set as its tag; a recycled view already carries one.
            // If inflation throws, the incoming null convertView is returned.
            if (convertView == null) {
                holder = new HonorSendHolder();
                try {
                    convertView = context.getLayoutInflater().inflate(
                            R.layout.honor_list_item_send, null);
                    convertView.setTag(holder);
                } catch (Exception e) {

                    return convertView;
                }
            } else {
                holder = (HonorSendHolder) convertView.getTag();
            }
            // The child views are looked up again on every call, even for a reused view.
            holder.recentTips = (TextView) convertView
                    .findViewById(R.id.recentTips);
            holder.recentTipsTime = (TextView) convertView
                    .findViewById(R.id.recentTipsTime);
            // With student name S and ResultNumber 3, the text reads "您奖励S3颗".
            String txtRecentTips="您奖励"+this.getItem(position).getStudentName()
                    +this.getItem(position).getResultNumber()+"颗";
            holder.recentTips.setText(txtRecentTips);
            holder.recentTipsTime.setText(this.getItem(position).getAddTime());
        } catch (Exception e) {

        }
        // Any error while filling the row is swallowed and the view is returned as it stands.
        return convertView;
    }

    class HonorSendHolder {

        TextView recentTips;
        TextView recentTipsTime;
    }
}
