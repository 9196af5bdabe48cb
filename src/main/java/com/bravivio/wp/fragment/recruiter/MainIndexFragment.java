/*
 * Builds the recruiter home page: a rotating banner fed by ServerRequest.showBanner, shortcut
 * buttons that open browser pages, and a pager of ListJobFragment lists with an unfiltered "全部"
 * tab plus one tab per job name of the recruiter. BaseFragment's lazy path calls requestData,
 * which loads the banner and rebuilds the tabs. A recruiter with no company name sees a
 * bind-company prompt instead of the pager. String events update the city label, and a HeightEvent
 * of type "RecruiterIndex" sizes the pager to the given height minus the tab strip.
 */
package com.bravivio.wp.fragment.recruiter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.adapter.BravivioPageFragmentAdapter;
import com.bravivio.android.base.listener.OnBravivioAdvertListener;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.android.base.views.layout.BravivioAdvertViewPageLayout;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.entity.BannerEntity;
import com.bravivio.wp.events.HeightEvent;
import com.bravivio.wp.fragment.BaseFragment;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.utils.AppUtils;
import com.flyco.tablayout.SlidingTabLayout;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

/**
 * 描 述：首页
 */

public class MainIndexFragment extends BaseFragment implements OnBravivioAdvertListener<BannerEntity> {
    private BravivioAdvertViewPageLayout<BannerEntity> advertView;
    private BravivioViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private BravivioPageFragmentAdapter fragmentAdapter;
    private TextView tvCity;
    private View llDataContainer, tvBindCompany;


    @Override
    public void getAdvertData(final AdvertCallBack<BannerEntity> callBack) {
        // On failure nothing is passed to the callback.
        ServerRequest.showBanner(1, new SimpleHttpCallBack<List<BannerEntity>>(){
            @Override
            public void onCallBackEntity(boolean status, String msg, List<BannerEntity> entity) {
                super.onCallBackEntity(status, msg, entity);
                if(status) {
                    callBack.loadData(entity);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        advertView = getView(R.id.advertView);
        viewPager = getView(R.id.indexViewPager);
        tabLayout = getView(R.id.indexTabLayout);
        llDataContainer = getView(R.id.llDataContainer);
        tvBindCompany = getView(R.id.tvBindCompany);

        advertView.setOnBravivioAdvertListener(this);
        advertView.setAutoScrollTime(5 * 1000);
        viewPager.setOffscreenPageLimit(4);
        tvCity = getView(R.id.tvCity);
        findViewById(R.id.llAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.recruiterAddJobUrl());
            }
        });

        findViewById(R.id.llSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.recruiterSearchUrl());
            }
        });
        findViewById(R.id.flCommunity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.recruiterCommunityUrl());
            }
        });


        findViewById(R.id.flSchool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.recruiterSchoolUrl());
            }
        });

        findViewById(R.id.llNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.newsListUrl());
            }
        });


        findViewById(R.id.llCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city button only shows a notice; the label itself changes through the
                // city-change event in onEvent.
                toast("目前仅支持合肥市地区！");
            }
        });

        findViewById(R.id.tvBindCompany).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.bindCompanyUrl());
            }
        });

        fragmentAdapter = new BravivioPageFragmentAdapter(getFragmentManager());
        viewPager.setAdapter(fragmentAdapter);
        // SlidingTabLayout reads its tab titles from the pager's adapter, so the adapter has to be
        // attached first.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_index_recrutier, null);
    }

    @Subscribe
    public void onEvent(String event) {
        if (StringUtils.isEmpty(event)) {
            return;
        }
        if (event.equalsIgnoreCase(AppUtils.EVENT_CHANGE_CITY)) {
            // String.valueOf turns a missing "city" parameter into the text "null".
            tvCity.setText(String.valueOf(OKHttpUtils.getFinalParams("city")));
        }
    }

    @Subscribe
    public void onEventByHeight(HeightEvent event) {
        // Height events of any other type are ignored.
        if (event.type.equalsIgnoreCase("RecruiterIndex")) {
            Log.d("STAG", "RecruiterIndex:" + event.height);
            // The tab strip is 40dp plus a 0.5dp line. If dip2px gives 80 and 1, a height of 1000
            // leaves 919 for the pager.
            int tabHeight = DensityUtils.dip2px(40) + DensityUtils.dip2px(0.5f);
            int viewPagerHeight = event.height - tabHeight;
            ViewUtils.setSize(viewPager, ViewGroup.LayoutParams.MATCH_PARENT, viewPagerHeight);
        }
    }

    @Override
    public void requestData() {
        advertView.initData();
        initTabData();
    }

    /**
     * 初始化tab
     */
    private void initTabData() {
        // Clearing first keeps repeated requestData calls from stacking duplicate tabs.
        fragmentAdapter.clear();
        fragmentAdapter.setRefresh(true);
        // Tabs are built only when the recruiter has a company name; otherwise the data area is
        // swapped for the bind-company prompt.
        if(StringUtils.isNotEmpty(WPApplication.getRecruiter().getCompanyName())) {
            fragmentAdapter.getTitles().add("全部");
            // This first tab has no arguments, so its list is unfiltered and shows the job name on
            // each row.
            fragmentAdapter.getFragments().add(new ListJobFragment());

            // Each tab's title and its EXTRA_JOB_NAME filter are the same string, in the
            // recruiter's job-name order.
            for (final String name : WPApplication.getRecruiter().getJobNames()) {
                fragmentAdapter.getTitles().add(name);
                Bundle bundle = new Bundle();
                bundle.putString(ListJobFragment.EXTRA_JOB_NAME, name);
                Fragment fragment = new ListJobFragment();
                fragment.setArguments(bundle);
                fragmentAdapter.getFragments().add(fragment);
            }

            // Both the adapter and the tab strip are notified so that the pager and the titles
            // show the rebuilt list together.
            fragmentAdapter.notifyDataSetChanged();
            tabLayout.notifyDataSetChanged();
            llDataContainer.setVisibility(View.VISIBLE);
            tvBindCompany.setVisibility(View.GONE);
        }else{
            llDataContainer.setVisibility(View.GONE);
            tvBindCompany.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onRenderAdvertView(final BannerEntity data, int position, ImageView imageView) {
        // The thumbnail is requested at screen width by 200dp.
        ImageUtils.displayImage(imageView, AppUtils.getThumbUrl(data.getBannerImage(), (int) DensityUtils.getWidthInPx(), DensityUtils.dip2px(200)));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banner with its own URL opens it with the title "详情". Any other banner opens
                // the server's banner page by its id.
                if (StringUtils.isNotEmpty(data.getBannerUrl())) {
                    AppUtils.openUrl(context, data.getBannerUrl(), "详情");
                } else {
                    AIntent.startBrowser(context, ServerRequest.bannerInfoUrl(data.getBannerId()));
                }
            }
        });
        return true;
    }
}
