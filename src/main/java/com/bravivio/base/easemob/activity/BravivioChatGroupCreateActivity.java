/*
 * Collects a head image, a name, a description and optional members for a new chat group, then
 * submits them in one request. The head image passes through two screens, the album picker and
 * then the cropper. Their results are handled in onDefaultEvent rather than onActivityResult, and
 * the cropped path is kept in groupHeadImg and previewed. Members come back from the contact
 * picker through onActivityResult as codes, with their names shown joined by commas. The OK click
 * checks the image, name and description in that order, then sends them with the optional tag; on
 * success it posts a refresh event and closes.
 */
package com.bravivio.base.easemob.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.activity.image.BravivioAlbumActivity;
import com.bravivio.android.base.activity.image.BravivioCropImageActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.server.ERequestHelper;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class BravivioChatGroupCreateActivity extends BravivioBaseSlidingActivity {

    /**
     * Of these request codes, only REQUEST_SELECT_USER is matched in onActivityResult. Album and
     * crop results are picked up by tag in onDefaultEvent.
     */
    static final int REQUEST_ALBUM = 1;
    static final int REQUEST_CROP_IMAGE = 2;
    static final int REQUEST_SELECT_USER = 3;
    private ImageView imgHead;
    private TextView tvCheckUser;
    /**
     * Starts empty, so the contact picker opens with nothing checked and a group created without
     * picking members sends an empty array.
     */
    private String[] checkedUser = new String[]{};

    /**
     * Optional tag from the launching intent. It stays null when absent and is passed to the
     * create request as is.
     */
    private String groupTag;

    public void initView() {
        imgHead = getView(R.id.android_base_imgHead);
        tvCheckUser = getView(R.id.android_base_tvCheckUser);

        findViewById(R.id.android_base_llhead).setOnClickListener(this);
        findViewById(R.id.android_base_llusers).setOnClickListener(this);
        findViewById(R.id.android_base_ok).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker keeps the previous selection.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_USER:
                    checkedUser = data.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE);
                    String[] checkedUserName = data.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME);
                    // Names are joined for display only, e.g. ["a", "b"] shows "a,b"; the codes
                    // are what get sent.
                    tvCheckUser.setText(StringUtils.join(checkedUserName, ","));
                    break;
            }
        }
    }

    /**
     * Local path of the cropped image; it stays empty until a crop result arrives, and while empty
     * it blocks creation.
     */
    private String groupHeadImg;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llhead) {
            getActivity(BravivioAlbumActivity.class).putExtra(BravivioAlbumActivity.EXTRA_MAX_SELECT, 1).startActivityForResult(REQUEST_ALBUM);
        } else if (v.getId() == R.id.android_base_llusers) {
            // The current selection is passed so the picker opens with it already checked.
            getActivity(BravivioSelectContactActivity.class).putExtra(BravivioSelectContactActivity.EXTRA_CHECKED, checkedUser).startActivityForResult(REQUEST_SELECT_USER);
        } else if (v.getId() == R.id.android_base_ok) {
            if (StringUtils.isEmpty(groupHeadImg)) {
                // The image is checked first, so when several fields are missing only this prompt
                // shows.
                EditUtils.checkNull(null, "请选择群头像！", context);
                return;
            }
            // A null result means the field failed the check; otherwise its text is used through
            // toString below.
            Object nameText = EditUtils.checkNull(findViewById(R.id.android_base_etName), "请输入群名称！", context);
            if (nameText == null) {
                return;
            }

            Object detailsText = EditUtils.checkNull(findViewById(R.id.android_base_etDetails), "请输入群介绍！", context);
            if (detailsText == null) {
                return;
            }

            // This dialog's cancel listener is the only link from the user to the pending create
            // request.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在创建中，请稍后……");
            progressDialog.show();
            final SimpleHttpCallBack<EChatGroupEntity> callBack = new SimpleHttpCallBack<EChatGroupEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String msg, EChatGroupEntity entity) {
                    super.onCallBackEntity(success, msg, entity);
                    progressDialog.dismiss();
                    if (success) {
                        // tell the group lists to reload
                        EventBus.getDefault().post("action_refresh_group");
                        finish();
                    }
                    // The server message is shown on both success and failure, so a failed create
                    // leaves the form filled in for another try.
                    toast(msg);
                }
            };
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callBack.cancelRequest();
                }
            });
            // The cropped image path is sent as a File together with the name, description, member
            // codes and tag.
            ERequestHelper.createChatGroup(new File(groupHeadImg), nameText.toString(), detailsText.toString(), checkedUser, groupTag, callBack);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_chat_group_create);
        getSupportActionBar().setTitle("创建群组");
        // Turns on the base class's event flag; onDefaultEvent below is where album and crop
        // results are handled.
        isEvent = true;

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(AConstant.BravivioChatGroupCreateActivity.EXTRA_TAG.name()))
                groupTag = getIntent().getStringExtra(AConstant.BravivioChatGroupCreateActivity.EXTRA_TAG.name());
        }

        initView();
    }

    @Override
    public void onDefaultEvent(String tag, Intent intent) {
        super.onDefaultEvent(tag, intent);
        // Tags are the simple names of the AConstant marker classes. An album result leads
        // straight to cropping the single chosen image.
        if (tag.equals(AConstant.BravivioAlbumActivity.class.getSimpleName())) {
            String singleImagePath = intent.getStringExtra(BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH);
            getActivity(BravivioCropImageActivity.class).putExtra(BravivioCropImageActivity.EXTRA_IMAGE_PATH, singleImagePath).startActivityForResult(REQUEST_CROP_IMAGE);
        } else if (tag.equals(AConstant.BravivioCropImageActivity.class.getSimpleName())) {
            groupHeadImg = intent.getStringExtra(BravivioCropImageActivity.RESULT_IMAGE_PATH);
            GlideApp.with(context.getApplicationContext()).load("file://" + groupHeadImg).into(imgHead);
        }
    }
}
