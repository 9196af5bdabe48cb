/*
 * Shows a paged list of job-seeker entries fetched through ServerRequest.showListWant, filtered by
 * the job name in the arguments when one is given. The recycler view asks getData for each page
 * and calls onRenderView and getItemViewLayout for each row. Auto loading is off, so the list
 * fills from page 1 only when BaseFragment's lazy path calls requestData or a city-change event
 * arrives. Each row builds a summary line, a sex icon, state text, colored interest tags and an
 * interview marker, and a tap opens the user's resume in a browser.
 */
package com.bravivio.wp.fragment.recruiter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.wp.R;
import com.bravivio.wp.entity.JobWantEntity;
import com.bravivio.wp.fragment.BaseFragment;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

/**
 * 描 述：发布的求职需求
 */

public class ListJobFragment extends BaseFragment implements OnBravivioRecyclerDataListener<JobWantEntity> {
    /**
     * Argument key for the job-name filter; MainIndexFragment sets it to each tab's title.
     */
    public static String EXTRA_JOB_NAME = "job_name";
    /**
     * Null or empty means no filter. In that case each row also shows its job name.
     */
    private String jobName;

    private BravivioRecyclerView<JobWantEntity> recyclerView;

    @Override
    public void getData(final int page, final PageDataCallBack<JobWantEntity> callBack) {
        // On success the entries are handed over under the requested page number. On failure
        // loadDone is called with no data for that page.
        ServerRequest.showListWant(page, jobName, new SimpleHttpCallBack<List<JobWantEntity>>(){
            @Override
            public void onCallBackEntity(boolean status, String msg, List<JobWantEntity> entity) {
                super.onCallBackEntity(status, msg, entity);
                if(status) {
                    callBack.loadData(page, entity);
                }else{
                    callBack.loadDone();
                }
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setItemPadding(DensityUtils.dip2px(2));
        // With auto load off, the list fills only through requestData or the city-change event.
        recyclerView.setAutoLoad(false);
        if (getArguments() != null) {
            // Read here, before onStart can trigger requestData, so the first request already uses
            // the filter.
            jobName = getArguments().getString(EXTRA_JOB_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, null);
    }

    @Subscribe
    public void onEvent(String event) {
        if (StringUtils.isEmpty(event)) {
            return;
        }
        // The reload restarts at page 1 whether or not this tab is visible.
        if (event.equalsIgnoreCase(AppUtils.EVENT_CHANGE_CITY)) {
            recyclerView.loadData(1);
        }
    }

    @Override
    public void requestData() {
        recyclerView.loadData(1);
    }

    @Override
    public void onRenderView(final JobWantEntity jobWant, int position, int bravivioViewType, BravivioViewHolder holder) {
        holder.displayImage(R.id.imgHead, jobWant.getUser().getUserHeadImg(), R.mipmap.logo);
        holder.setTextView(R.id.tvUserName, jobWant.getUser().getUserHideName());
        holder.setTextView(R.id.tvUserDetails, jobWant.getUser().getUserDetails());
        // An empty details text hides its view. It is set back to visible otherwise, because
        // holders are reused between rows.
        if(StringUtils.isEmpty(jobWant.getUser().getUserDetails())){
            holder.setVisibility(R.id.tvUserDetails, View.GONE);
        }else{
            holder.setVisibility(R.id.tvUserDetails, View.VISIBLE);
        }
        // Parts are joined with " | ". A 25-year-old with a nonzero formal value, shown on the
        // unfiltered list, reads "25岁 | formal text | job name | min-maxK".
        List<String> texts = new ArrayList<>();
        if(jobWant.getUser().getUserAge() > 0){
            texts.add(jobWant.getUser().getUserAge() + "岁");
        }
        if(jobWant.getUser().getUserFormal() != 0){
            texts.add(jobWant.getUser().getUserFormalStr());
        }
        // The job name is added only when this list has no job filter.
        if(StringUtils.isEmpty(jobName)){
            texts.add(jobWant.getJobName());
        }

        texts.add(NumberUtils.formatToInt(jobWant.getJobSalaryMin()) + "-" + NumberUtils.formatToInt(jobWant.getJobSalaryMax()) + "K");
        holder.setTextView(R.id.tvUserInfo, StringUtils.join(texts, " | "));
        TextView tvState = holder.setTextView(R.id.tvState, jobWant.getUser().getUserTypeStr());
        // Type 0 gets one color and every other type gets the second.
        if(jobWant.getUser().getUserType() == 0){
            tvState.setTextColor(Color.parseColor("#1FCA8F"));
        }else{
            tvState.setTextColor(Color.parseColor("#FF5722"));
        }

        // The icon is made visible first because a reused holder may have been hidden by an
        // earlier row. Sex 1 and 2 pick icons, and any other value hides it.
        holder.setVisibility(R.id.imgSex, View.VISIBLE);
        if(jobWant.getUser().getUserSex() == 1){
            holder.displayImage(R.id.imgSex, R.mipmap.sex_1);
        }else if(jobWant.getUser().getUserSex() == 2){
            holder.displayImage(R.id.imgSex, R.mipmap.sex_2);
        }else{
            holder.setVisibility(R.id.imgSex,  View.GONE);
        }

        ViewGroup tagContainer = holder.findViewById(R.id.tagContainer);
        // Holders are reused, so old tags must be removed or they would add up across rows.
        tagContainer.removeAllViews();
        if (jobWant.getUser().getUserInterest() != null) {
            // Splits on an ASCII comma, a full-width comma or a space. "a,b，c d" gives four tags,
            // while "a, b" gives "a", an empty tag and "b".
            String[] tags = jobWant.getUser().getUserInterest().split("[,， ]");
            String[] colors = AppUtils.getTagColors();
            for (int i = 0; i < tags.length; i++) {
                String tag = tags[i];
                View tagItem = LayoutInflater.from(context).inflate(R.layout.view_tag, null);
                TextView textView = tagItem.findViewById(R.id.tvContent);
                textView.setText(tag);
                // Tag i takes color i, starting over from the first color past the table's end.
                textView.setBackgroundColor(Color.parseColor(colors[i % colors.length]));
                tagContainer.addView(tagItem);
            }
        }

        // The interview marker shows only for a positive interview count.
        if(jobWant.getUser().getCountInterview() > 0){
            holder.setVisibility(R.id.tvInterview, View.VISIBLE);
        }else{
            holder.setVisibility(R.id.tvInterview, View.GONE);
        }

        holder.onClick(R.id.llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap opens the resume of the entry captured for this row, by its user id.
                AIntent.startBrowser(context, ServerRequest.userResumeUrl(jobWant.getUserId()));
            }
        });

    }

    @Override
    public int getItemViewLayout(JobWantEntity jobWant, int position, int bravivioViewType) {
        // Every row uses the same layout, whatever its position or view type.
        return R.layout.view_item_job_want;
    }
}
