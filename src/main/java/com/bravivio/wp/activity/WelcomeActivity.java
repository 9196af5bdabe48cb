/*
 * Runs the startup splash flow: once hasPermission is called, it asks BravivioMapUtils for a
 * location, stores any non-null fix in AppUtils, and then runs checkInfo. checkInfo refreshes the
 * signed-in recruiter or user from the server, or skips that step if neither is set, and then runs
 * openStart. openStart loads the image URL kept under "flashImg" in ARecord and shows it for 3000
 * ms, with a skip button, before jumpRunnable opens a main screen and finishes. WPApplication's
 * recruiter and user, the "flashImg" attribute and the handler are the shared state these steps
 * pass along.
 */
package com.bravivio.wp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.activity.BravivioFlashActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.entity.RecruiterEntity;
import com.bravivio.wp.entity.UserEntity;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.utils.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class WelcomeActivity extends BravivioFlashActivity {

    /**
     * Glide target for the flash image; it stays as the layout leaves it when no URL is stored.
     */
    private ImageView imgWelcome;
    /**
     * Skip button, hidden in onCreate and shown only after the flash image has loaded.
     */
    private TextView tvJump;

    @Override
    public void hasPermission() {
        new BravivioMapUtils(this).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    AppUtils.setMapLocation(aMapLocation);
                }
                // Runs even when the location is null, so a missing fix does not stop startup.
                checkInfo();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        fullScreen();

        tvJump = findViewById(R.id.tvJump);
        // Hidden here so that skipping is offered only while an image is on screen.
        tvJump.setVisibility(View.GONE);
        imgWelcome = findViewById(R.id.imgWelcome);

        tvJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the 3000 ms post from onResourceReady before running jumpRunnable now. For
                // example, a tap at 1200 ms opens the next screen once, not again at 3000 ms.
                handler.removeCallbacks(jumpRunnable);
                jumpRunnable.run();
            }
        });
    }

    /**
     * Checks the recruiter first, so when both are set only the recruiter is refreshed. Each
     * branch ends in openStart, whether the request succeeds or fails.
     */
    private void checkInfo() {
        if (WPApplication.getRecruiter() != null) {
            ServerRequest.showRecruiterInfo(ServerRequest.getRecruiterId(), new SimpleHttpCallBack<RecruiterEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String message, RecruiterEntity recruiterEntity) {
                    super.onCallBackEntity(success, message, recruiterEntity);
                    if (success) {
                        WPApplication.setRecruiter(recruiterEntity);
                        // The fresh flashImg is written before openStart reads it back under the
                        // same key.
                        ARecord.get().setAttr("flashImg", recruiterEntity.getFlashImg());
                    } else {
                        // Clearing the recruiter makes jumpRunnable fall through to the user or
                        // start screen. The earlier "flashImg" value is left in place and is still
                        // shown.
                        WPApplication.setRecruiter(null);
                    }
                    openStart();
                }
            });
        } else if (WPApplication.getUserEntity() != null) {
            ServerRequest.showUserInfo(ServerRequest.getUserId(), new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String message, UserEntity userEntity) {
                    super.onCallBackEntity(success, message, userEntity);
                    if (success) {
                        WPApplication.setUser(userEntity);
                        ARecord.get().setAttr("flashImg", userEntity.getFlashImg());
                    } else {
                        WPApplication.setUser(null);
                    }
                    openStart();
                }
            });
        } else {
            openStart();
        }
    }

    private void openStart() {
        // Holds whatever was last written under this key, including on a failed or skipped
        // refresh.
        String flashImg = ARecord.get().getString("flashImg");
        if (StringUtils.isNotEmpty(flashImg)) {
            GlideApp.with(context).load(flashImg).addListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    jumpRunnable.run();
                    // Returning false lets Glide go on with its own failure handling after
                    // jumpRunnable has started the next screen.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    tvJump.setVisibility(View.VISIBLE);
                    // Shows the image for 3000 ms unless tvJump cancels this post and jumps
                    // sooner.
                    handler.postDelayed(jumpRunnable, 3000);
                    return false;
                }
            }).into(imgWelcome);
        } else {
            // With no URL, the next screen opens at once and no image or skip button is shown.
            jumpRunnable.run();
        }
    }


    Runnable jumpRunnable = () -> {
        // When both are set, the recruiter main screen is opened, as checkInfo refreshed the
        // recruiter.
        if (WPApplication.getRecruiter() != null) {
            startActivity(new Intent(context, RecruiterMainActivity.class));
        } else if (WPApplication.getUserEntity() != null) {
            startActivity(new Intent(context, UserMainActivity.class));
        } else {
            startActivity(new Intent(context, StartActivity.class));
        }
        // Finishing keeps the splash out of the back stack of the screen just opened.
        finish();
    };

    /**
     * The empty body skips the default handling, so the back key does not close the splash.
     */
    @Override
    public void onBackPressed() {

    }
}
