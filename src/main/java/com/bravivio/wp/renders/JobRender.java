/*
 * Renders a job shared in a chat message as a card. The message's text body holds a JobEntity as
 * JSON, and onChatRender parses it to fill the title, salary, company, tag chips and recruiter
 * line. A tap opens the job detail page for the job's target type and id. onChatShow claims
 * messages whose action is chat_action_job_info, and onMessageTipRender gives them a [职位] preview.
 * Any exception during rendering is reported through CrashReport and swallowed, so a bad message
 * leaves the card filled only up to the step that failed.
 */
package com.bravivio.wp.renders;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.SelfStrUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.render.BravivioBaseChatAction;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.wp.R;
import com.bravivio.wp.entity.JobEntity;
import com.bravivio.wp.server.ServerRequest;
import com.google.android.flexbox.FlexboxLayout;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 聊天里面展示工作信息
 */
public class JobRender extends BravivioBaseMessageRender {

    /**
     * Builds one chip for the flex container. A tag may carry a colour after an @, so
     * "Tag@#FF8800" shows Tag in that colour, while a tag without @ is drawn in #444444. An
     * unparsable colour makes Color.parseColor throw, and the catch in onChatRender absorbs it.
     */
    private View buildTagView(String tag, Context context) {
        TextView textView = new TextView(context);
        ViewGroup.MarginLayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        // Right and bottom margins space the chips apart both within a row and between wrapped
        // rows.
        params.rightMargin = DensityUtils.dip2px(5);
        params.bottomMargin = DensityUtils.dip2px(5);
        textView.setLayoutParams(params);
        int paddingHor = DensityUtils.dip2px(6);
        int paddingVer = DensityUtils.dip2px(3);
        textView.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
        String[] arr = tag.split("@");
        textView.setText(arr[0]);
        if(arr.length > 1) {
            textView.setTextColor(Color.parseColor(arr[1]));
        } else {
            textView.setTextColor(Color.parseColor("#444444"));
        }
        textView.setBackgroundResource(R.drawable.tag_background_1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        return textView;
    }

    @Override
    public void onChatRender(final String action, EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        try {
            final JobEntity entity = JSON.parseObject(((EMTextMessageBody) message.getBody()).getMessage(), JobEntity.class);
            holder.setTextView(R.id.tvJobTitle, entity.getJobTitle());

            holder.setTextView(R.id.tvJobMoney, NumberUtils.formatToInt(entity.getJobSalaryMin())
                    + "-" + NumberUtils.formatToInt(entity.getJobSalaryMax()) + "K");
            // For target types 3 and 5, the min-max K text just set is overwritten with a per-unit
            // figure followed by 元/. SelfStrUtils.defaultValue supplies 小时 as the fallback unit.
            if(entity.getTargetType() == 3 || entity.getTargetType() == 5) {
                holder.setTextView(R.id.tvJobMoney, NumberUtils.formatToInt(entity.getJobSalaryHour())
                        + "元/" + SelfStrUtils.defaultValue(entity.getJobSalaryUnit(), "小时"));
            }
            List<String> jobInfos = new ArrayList<>();
            if(StringUtils.isNotEmpty(entity.getRecruiter().getCompanyName())) {
                jobInfos.add(entity.getRecruiter().getCompanyName());
            }
            // With no company name the list stays empty, and joining it sets the line to an empty
            // string.
            holder.setTextView(R.id.tvJobInfo, StringUtils.join(jobInfos, " | "));
            // The card width is fixed at 90% of the screen width, for example (int)(1080 × 0.9) =
            // 972 px.
            ViewUtils.setSize(holder.getItemView(), (int) (DensityUtils.getWidthInPx() * 0.9), FlexboxLayout.LayoutParams.WRAP_CONTENT);
            FlexboxLayout flexboxLayout = holder.getView(R.id.tagContainer);
            // Holders are reused, so chips from a previous job are removed before this job's chips
            // are added.
            flexboxLayout.removeAllViews();
            List<String> tags = new ArrayList<>();
            tags.add(entity.getJobSalaryTypeStr());
            // Salary info is split on a full-width comma, an ASCII comma or a space, so "a，b c"
            // gives a, b and c. Adjacent separators yield empty strings; the loop skips these,
            // along with a null or empty salary-type string.
            tags.addAll(Arrays.asList(entity.getJobSalaryInfo().split("[，, ]")));
            for(String tag : tags) {
                if(StringUtils.isEmpty(tag))continue;
                flexboxLayout.addView(buildTagView(tag, holder.context));
            }
            List<String> recruiterInfo = new ArrayList<>();
            // The recruiter name is always included; the position follows as "name - position"
            // only when it is non-empty.
            recruiterInfo.add(entity.getRecruiter().getRecruiterName());
            if(StringUtils.isNotEmpty(entity.getRecruiter().getRecruiterPosition())) {
                recruiterInfo.add(entity.getRecruiter().getRecruiterPosition());
            }
            holder.setTextView(R.id.tvUserName, StringUtils.join(recruiterInfo, " - "));
            holder.onClick(R.id.llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the job's H5 detail page with its target type and id; the entity is
                    // captured when this card is bound.
                    AIntent.startBrowser(holder.context, ServerRequest.jobDetailsUrl(entity.getTargetType(), entity.getJobId()));
                }
            });
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    @Override
    public boolean onChatShow(final String action, final EMMessage message) {
        // The action match ignores case, and no other action is claimed by this render.
        return action.equalsIgnoreCase("chat_action_job_info");
    }

    @Override
    public CharSequence onMessageTipRender(Context context, final String action, final EMMessage message) {
        if(action.equalsIgnoreCase("chat_action_job_info")) {
            // The body is parsed again here only to read the title for the preview text.
            return "[职位]" + JSON.parseObject(((EMTextMessageBody) message.getBody()).getMessage(), JobEntity.class).getJobTitle();
        }
        return super.onMessageTipRender(context, action, message);
    }

    @Override
    public int getChatLayout(final String action, final EMMessage message) {
        // The same card layout is returned for every action and message.
        return R.layout.view_chat_job;
    }
}
