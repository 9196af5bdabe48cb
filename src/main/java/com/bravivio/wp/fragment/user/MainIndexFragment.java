/*
 * Acts as its own data source for two widgets: the banner pager uses getAdvertData and
 * onRenderAdvertView, and the job list uses getItemViewLayout, getData and onRenderView.
 * onActivityCreated finds the views and binds each entry to a browser page. requestData reloads
 * the banner and the first list page, and a city-change event updates the city label and reloads
 * the list. Every click, whether on an entry, a banner or a job row, opens a page through
 * AIntent.startBrowser or AppUtils.openUrl.
 */
package com.bravivio.wp.fragment.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioAdvertListener;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.utils.SelfStrUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.layout.BravivioAdvertViewPageLayout;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.wp.R;
import com.bravivio.wp.entity.BannerEntity;
import com.bravivio.wp.entity.JobEntity;
import com.bravivio.wp.fragment.BaseFragment;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

/**
 * 求职者端 首页：城市、职位搜索、轮播图、职位分类入口、附近的工作
 */
public class MainIndexFragment extends BaseFragment implements OnBravivioAdvertListener<BannerEntity>, OnBravivioRecyclerDataListener<JobEntity> {

    /**
     * 求职者首页的轮播图位置（招聘者首页为 1）
     */
    private static final int BANNER_POSITION = 0;

    private BravivioAdvertViewPageLayout<BannerEntity> advertView;
    private BravivioRecyclerView<JobEntity> recyclerView;
    /**
     * City label, filled from the stored city parameter at creation and again on each city change.
     */
    private TextView tvCity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_index_user, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        advertView = getView(R.id.advertView);
        advertView.setOnBravivioAdvertListener(this);
        // 5 * 1000 gives 5000, which is five seconds if read as milliseconds.
        advertView.setAutoScrollTime(5 * 1000);
        recyclerView = getView(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        // The first page is requested explicitly, by requestData and by a city change.
        recyclerView.setAutoLoad(false);
        tvCity = getView(R.id.tvCity);
        // The city text comes from OKHttpUtils' fixed request parameters, and it is read again
        // when the city-change event arrives.
        tvCity.setText(String.valueOf(OKHttpUtils.getFinalParams("city")));

        openOnClick(R.id.llCity, ServerRequest.selectCityUrl());
        openOnClick(R.id.llSearch, ServerRequest.jobSearchUrl());
        openOnClick(R.id.tvJobAll, ServerRequest.jobAllUrl());
        openOnClick(R.id.tvJobPart, ServerRequest.jobPartUrl());
        openOnClick(R.id.tvJobPartWeekend, ServerRequest.jobPartWeekendUrl());
        openOnClick(R.id.tvJobPartDay, ServerRequest.jobPartDayUrl());
        openOnClick(R.id.tvJobHoliday, ServerRequest.jobHolidayUrl());
        openOnClick(R.id.tvJobSchool, ServerRequest.jobSchoolUrl());
        openOnClick(R.id.tvJobTeacher, ServerRequest.jobTeacherUrl());
        openOnClick(R.id.tvJobStrategy, ServerRequest.jobStrategyUrl());
        openOnClick(R.id.tvNews, ServerRequest.newsListUrl());
    }

    /**
     * Each URL is computed once when bound and captured by the listener, so later changes to what
     * ServerRequest returns do not reach entries that are already bound.
     */
    private void openOnClick(int id, final String url) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, url);
            }
        });
    }

    @Override
    public void requestData() {
        // Reloads both sources: the banner fetches through getAdvertData, and the list restarts at
        // page 1 through getData.
        advertView.initData();
        recyclerView.loadData(1);
    }

    /**
     * 城市改变（选择城市页面调用 changeCity）后刷新城市和附近的工作
     */
    @Subscribe
    public void onEvent(String event) {
        // The match ignores case; any other string event is ignored.
        if (AppUtils.EVENT_CHANGE_CITY.equalsIgnoreCase(event)) {
            tvCity.setText(String.valueOf(OKHttpUtils.getFinalParams("city")));
            recyclerView.loadData(1);
        }
    }

    @Override
    public void getAdvertData(final AdvertCallBack<BannerEntity> callBack) {
        // BANNER_POSITION 0 selects the job-seeker banner slot.
        ServerRequest.showBanner(BANNER_POSITION, new SimpleHttpCallBack<List<BannerEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<BannerEntity> entity) {
                super.onCallBackEntity(success, message, entity);
                // The base callback sees the result first; on failure the banner is given no data.
                if (success) {
                    callBack.loadData(entity);
                }
            }
        });
    }

    @Override
    public boolean onRenderAdvertView(final BannerEntity data, int position, ImageView imageView) {
        // The thumbnail is sized to the full screen width by 150 dp in pixels; for example, 150 dp
        // is 450 px on a density-3 screen.
        ImageUtils.displayImage(imageView, AppUtils.getThumbUrl(data.getBannerImage(), (int) DensityUtils.getWidthInPx(), DensityUtils.dip2px(150)));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty link opens through AppUtils.openUrl with the title 详情; otherwise the
                // detail page is built from the banner's id.
                if (StringUtils.isNotEmpty(data.getBannerUrl())) {
                    AppUtils.openUrl(context, data.getBannerUrl(), "详情");
                } else {
                    AIntent.startBrowser(context, ServerRequest.bannerInfoUrl(data.getBannerId()));
                }
            }
        });
        return true;
    }

    @Override
    public void getData(final int page, final PageDataCallBack<JobEntity> callBack) {
        ServerRequest.showAroundJob(page, new SimpleHttpCallBack<List<JobEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<JobEntity> entity) {
                super.onCallBackEntity(success, message, entity);
                // A successful reply hands the page number back with its rows; on failure loadDone
                // ends the load without adding rows.
                if (success) {
                    callBack.loadData(page, entity);
                } else {
                    callBack.loadDone();
                }
            }
        });
    }

    @Override
    public int getItemViewLayout(JobEntity job, int position, int bravivioViewType) {
        // Every row uses the same layout, whatever its type.
        return R.layout.view_item_job;
    }

    @Override
    public void onRenderView(final JobEntity job, int position, int bravivioViewType, BravivioViewHolder holder) {
        holder.setTextView(R.id.tvJobTitle, job.getJobTitle());
        // 小时工、日结按时薪显示，其他按月薪范围（K）
        if (job.getTargetType() == 3 || job.getTargetType() == 5) {
            // The unit text is getJobSalaryUnit, passed to SelfStrUtils.defaultValue with 小时 as
            // the default; a rate that formats to 20 with unit 小时 reads 20元/小时.
            holder.setTextView(R.id.tvJobMoney, NumberUtils.formatToInt(job.getJobSalaryHour()) + "元/" + SelfStrUtils.defaultValue(job.getJobSalaryUnit(), "小时"));
        } else {
            // For example, a minimum and maximum that format to 8 and 12 give 8-12K.
            holder.setTextView(R.id.tvJobMoney, NumberUtils.formatToInt(job.getJobSalaryMin()) + "-" + NumberUtils.formatToInt(job.getJobSalaryMax()) + "K");
        }
        List<String> infos = new ArrayList<>();
        // The company name is added only when a recruiter is attached and the name is non-empty;
        // rows without one show only the city and area.
        if (job.getRecruiter() != null && StringUtils.isNotEmpty(job.getRecruiter().getCompanyName())) {
            infos.add(job.getRecruiter().getCompanyName());
        }
        infos.add(job.getJobCity() + " " + job.getJobArea());
        // Parts are joined with " | ", as in company name | city area; a single part gets no
        // separator.
        holder.setTextView(R.id.tvJobInfo, StringUtils.join(infos, " | "));
        holder.onClick(R.id.llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail address uses both the job's target type and its id.
                AIntent.startBrowser(context, ServerRequest.jobDetailsUrl(job.getTargetType(), job.getJobId()));
            }
        });
    }
}
