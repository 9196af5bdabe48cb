/*
 * Plays videos in the full-screen player. The video list is first fetched from the backend through
 * ServerRequest.showVideo, so the start video is real server data. The player is launched with the
 * second video as EXTRA_START_JOB. Praise, chat and report are then driven on the first row,
 * checking the praises table and the intents started. Last, that row's view holder is rebound to
 * another video to check that the praise state follows the video and not the reused view.
 */
package com.bravivio.wp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.wp.R;
import com.bravivio.wp.TestWPApplication;
import com.bravivio.wp.entity.UserEntity;
import com.bravivio.wp.entity.VideoEntity;
import com.bravivio.wp.server.ServerRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.wp.AppTestSupport.closeAll;
import static com.bravivio.wp.AppTestSupport.launch;
import static com.bravivio.wp.AppTestSupport.nextStarted;
import static com.bravivio.wp.AppTestSupport.signInUser;
import static com.bravivio.wp.AppTestSupport.tables;
import static com.bravivio.wp.AppTestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestWPApplication.class)
public class UserPlayVideoActivityTest {

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * The tapped video comes first; praise and take it back, chat with the recruiter, report;
     * a reused row shows its own video's praise
     */
    @Test
    public void playPraiseChatReport() {
        UserEntity user = signInUser("13744440000");
        List<VideoEntity> videos = new ArrayList<>();
        // The callback adds the returned videos to the list; super runs first so
        // SimpleHttpCallBack's own handling still happens.
        ServerRequest.showVideo(1, 1, -1, new SimpleHttpCallBack<List<VideoEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<VideoEntity> entity) {
                super.onCallBackEntity(success, message, entity);
                videos.addAll(entity);
            }
        });
        // The callback arrives asynchronously, so the test waits for a non-empty list; get(1)
        // below needs at least two videos.
        waitFor(() -> !videos.isEmpty());
        // Using the second video means the first row shows it only if the player moves the tapped
        // video to the front.
        VideoEntity start = videos.get(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPlayVideoActivity.class)
                .putExtra(UserPlayVideoActivity.EXTRA_START_JOB, JSON.toJSONString(start));
        UserPlayVideoActivity activity = launch(UserPlayVideoActivity.class, intent);
        // Rows exist only after the adapter binds them. getRootView is the top of the hierarchy,
        // and each findViewById below returns the first view with that id.
        waitFor(() -> activity.findViewById(R.id.selfVideoView) != null);
        View row = activity.findViewById(R.id.selfVideoView).getRootView();
        viewWithText(row, "门店销售");
        assertEquals("8-12K", ((TextView) row.findViewById(R.id.tvJobMoney)).getText().toString());

        row.findViewById(R.id.llPraise).performClick();
        viewWithText(row.findViewById(R.id.llPraise), "1");
        // The praise is stored under the video's id as the user's code.
        assertTrue(tables().praises.get(start.getVideoId()).contains(user.getUserCode()));
        row.findViewById(R.id.llPraise).performClick();
        // A second tap takes the praise back and shows 0.
        viewWithText(row.findViewById(R.id.llPraise), "0");

        row.findViewById(R.id.imgChat).performClick();
        // Chat opens with the video's recruiter code as the conversation id.
        assertEquals(start.getRecruiter().getRecruiterCode(),
                nextStarted().getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name()));
        row.findViewById(R.id.llReport).performClick();
        // The report page gets the video's targetId as jobId.
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").endsWith("pages/report.html?targetType=1&jobId=" + start.getTargetId() + "&port=job"));

        // The praised row, reused for the next video (not praised), praises that one on a tap
        row.findViewById(R.id.llPraise).performClick();
        // The row is praised first so that it shows 1 when it is reused.
        viewWithText(row.findViewById(R.id.llPraise), "1");
        RecyclerView list = ((BravivioRecyclerView<?>) activity.findViewById(R.id.recyclerView)).getSuperRecyclerView();
        // Binding adapter position 1 into the holder at position 0 reuses the row the way a
        // scrolled list would. Position 1 holds videos.get(0), as the last assertion shows.
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        row.findViewById(R.id.llPraise).performClick();
        // It reads 1 again, now for the new video. If the row had kept the old praised state, the
        // tap would have taken a praise back and shown 0.
        viewWithText(row.findViewById(R.id.llPraise), "1");
        assertTrue(tables().praises.get(videos.get(0).getVideoId()).contains(user.getUserCode()));
    }
}
