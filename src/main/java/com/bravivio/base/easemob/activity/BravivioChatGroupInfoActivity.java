/*
 * Shows and edits one chat group's settings screen. onCreate reads the group code, initView binds
 * the views and hides rows whose chat function is off, and showDetails fetches the group. Its
 * callback stores the result in groupEntity and calls initValue, which fills the names, member
 * grid, switches and role-based rows. Taps go to onClick, which toggles a switch, opens another
 * screen or sends an update through ERequestHelper. Results come back through onActivityResult
 * (codes 1, 3 and 4) and onDefaultEvent (notice editor, contact picker, chat background), and
 * switch changes land in onCheckedChanged. Member changes clear the group details cache and call
 * showDetails again, so the grid is rebuilt.
 */
package com.bravivio.base.easemob.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.activity.image.BravivioAlbumActivity;
import com.bravivio.android.base.activity.image.BravivioCropImageActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.server.BaseAppScheme;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 群组信息管理
 */
public class BravivioChatGroupInfoActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Key for the group code extra, taken from an enum constant's name. onCreate reads groupCode
     * under this key.
     */
    public static String EXTRA_GROUP_CODE = AConstant.BravivioChatGroupInfoActivity.EXTRA_GROUP_CODE.name();
    /**
     * Null until the first showDetails request succeeds. initValue, deleteExit and the click
     * handling in onClick all return early while it is null, so nothing on the screen acts before
     * the data arrives.
     */
    private EChatGroupEntity groupEntity;
    private GridLayout gridLayout;
    private TextView tvName, tvDetails;
    private ImageView imgHead;
    /**
     * initValue sets the first states before it attaches the listeners, so loading the screen does
     * not run onCheckedChanged. Row clicks flip these switches, so row taps and switch taps reach
     * the same handler.
     */
    private Switch switchNotice, switchTop, switchGroupNickName, switchAllMute;
    private TextView tvCountMute, tvCountAdmin;
    private TextView tvDelete;
    private TextView tvGNickName;
    /**
     * Stays null when the launching intent has no extras. It is used as the conversation id, the
     * prefix of every cache key here ("Notice", "NickName", "AllMute", "ChatBg") and the group
     * parameter of every request.
     */
    private String groupCode;

    /**
     * Fills the screen from groupEntity. It can run more than once, because every successful
     * showDetails calls it, so it clears the grid and rebuilds it each time.
     */
    private void initValue() {
        if (groupEntity == null)
            return;
        // The title joins the group name and the member count in full-width parentheses, for
        // example a group "Team" with 12 users gives "Team（12）".
        setTitle(groupEntity.getCgroupName() + "（" + groupEntity.getCountUser() + "）");
        tvName.setText(groupEntity.getCgroupName());
        tvDetails.setText(EConfig.formatTextContent(groupEntity.getCgroupDetails()));
        // Glide is given the application context, so the image load is tied to the application's
        // lifecycle and not to this activity.
        GlideApp.with(context.getApplicationContext()).load(groupEntity.getCgroupImageUrl()).into(imgHead);
        // Without this, each reload after adding or removing members would append a second set of
        // cells.
        gridLayout.removeAllViews();
        // The "my group nickname" row shows the group nickname if it is non-empty, else the plain
        // nickname. The row is hidden when the entity has no current user.
        if (groupEntity.getCurrUser() != null) {
            if (StringUtils.isNotEmpty(groupEntity.getCurrUser().getUserGNickName())) {
                tvGNickName.setText(groupEntity.getCurrUser().getUserGNickName());
            } else {
                tvGNickName.setText(groupEntity.getCurrUser().getUserNickName());
            }
        }else{
            findViewById(R.id.android_base_llGNickName).setVisibility(View.GONE);
        }
        // actionCells is the number of cells reserved after the members: 1 for the add cell, or 2
        // when the user is owner or admin, to leave room for the remove cell.
        int actionCells = 1;
        // Only the owner gets the dissolve label. For other users the delete view keeps the text
        // from the layout, and deleteExit leaves the group instead.
        if (groupEntity.isOwner()) {
            tvDelete.setText("解散本群");
            actionCells = 2;
        }

        if (groupEntity.isAdmin())
            actionCells = 2;

        // Ceiling division of member cells plus action cells by the column count. For example, 9
        // members, owner (2 action cells) and 5 columns: 11 % 5 = 1, so 11 / 5 + 1 = 3 rows. With
        // 8 members it is 10 % 5 = 0, so 2 rows.
        int rowCount = (groupEntity.getJoinGroup().size() + actionCells) % gridLayout.getColumnCount() == 0 ? (groupEntity.getJoinGroup().size() + actionCells) / gridLayout.getColumnCount() : (groupEntity.getJoinGroup().size() + actionCells) / gridLayout.getColumnCount() + 1;

        // Runs over every cell of every row, not just the used ones, so each row gets a full set
        // of columns and the cells keep equal widths.
        for (int i = 0; i < (gridLayout.getColumnCount() * rowCount); i++) {

            // Width 0 with weight 1.0 makes the columns share the row width equally. Only the
            // column is given, so GridLayout places each cell in order and starts a new row after
            // the last column.
            GridLayout.Spec columnSpec = GridLayout.spec(i % gridLayout.getColumnCount(), 1.0f);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.columnSpec = columnSpec;
            params.width = 0;
            // The height is the DensityUtils width value divided by the column count, cast down to
            // an int. For example, 1080 / 5 = 216 px.
            params.height = (int) (DensityUtils.getWidthInPx() / gridLayout.getColumnCount());

            // Cell index i picks the content: indexes below the member count are members, the next
            // is the add cell, and the one after is the remove cell. Any other index gets an empty
            // placeholder.
            View view;
            if (i < groupEntity.getJoinGroup().size()) {
                // 群成员

                final EUserEntity eUserEntity = groupEntity.getJoinGroup().get(i);
                // Inflated with no parent; the layout params come from params in the addView call
                // below.
                view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_item_group_user, null);
                ImageUtils.glideImage(view.findViewById(R.id.android_base_imgIcon), eUserEntity.getUserHeadImgUrl());
                TextView tvTitle = view.findViewById(R.id.android_base_tvTitle);
                tvTitle.setText(eUserEntity.getUserNickName());

                view.findViewById(R.id.android_base_llItem).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the user-details function is off, tapping a member does nothing.
                        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情))
                            AIntent.startUserInfo(context, eUserEntity.getUserCode());
                    }
                });

                // Later setText calls win, so the label order is group nickname first, then the
                // contact's mark name, then the user nickname. An empty mark name keeps the
                // nickname.
                if (eUserEntity.getContact() != null && StringUtils.isNotEmpty(eUserEntity.getContact().getMarkName())) {
                    tvTitle.setText(eUserEntity.getContact().getMarkName());
                }

                if (StringUtils.isNotEmpty(eUserEntity.getUserGNickName())) {
                    tvTitle.setText(eUserEntity.getUserGNickName());
                }

            } else if (i == groupEntity.getJoinGroup().size() && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群组加好友)) {
                // 显示添加成员
                view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_item_action_add, null);
                // The click goes to this activity's onClick, into the add_flItem branch, which
                // opens the contact picker.
                view.findViewById(R.id.android_base_add_flItem).setOnClickListener(this);
            } else if (i == groupEntity.getJoinGroup().size() + 1 && (groupEntity.isOwner() || groupEntity.isAdmin()) && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群组踢好友)) {
                // 踢人
                view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_item_action_del, null);
                // The remove cell is always at member count + 1. If the add function is off, index
                // member count becomes a blank placeholder and the remove cell still sits after
                // it.
                view.findViewById(R.id.android_base_del_flItem).setOnClickListener(this);
            } else {
                // Filler so the last row keeps its full column count and its cell sizes.
                view = new View(context);
            }

            gridLayout.addView(view, params);
        }

        // The pinned state lives in the local conversation's ext field: a "TOP" prefix means
        // pinned, as written by onCheckedChanged. With no local conversation the pin row is
        // hidden.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupCode);
        if (conversation != null)
            switchTop.setChecked(conversation.getExtField().startsWith("TOP"));
        else
            findViewById(R.id.android_base_llTop).setVisibility(View.GONE);
        // Both flags are read from the cache as strings with "false" as the default.
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // odd value leaves the switch off.
        switchNotice.setChecked(Boolean.parseBoolean(BaseAppUtils.getCacheValue(groupCode + "Notice", "false")));
        switchGroupNickName.setChecked(Boolean.parseBoolean(BaseAppUtils.getCacheValue(groupCode + "NickName", "false")));

        // All-mute is taken from the server entity and not from the groupCode + "AllMute" cache
        // key that onCheckedChanged writes.
        switchAllMute.setChecked(groupEntity.isAllMute());

        switchTop.setOnCheckedChangeListener(this);
        switchNotice.setOnCheckedChangeListener(this);
        switchGroupNickName.setOnCheckedChangeListener(this);
        switchAllMute.setOnCheckedChangeListener(this);

        // Both counts come from the entity fields.
        tvCountMute.setText(String.valueOf(groupEntity.getCountMute()));
        tvCountAdmin.setText(String.valueOf(groupEntity.getCountAdmin()));

        // Only the owner sees the admins row. The owner or an admin sees the mute rows. These
        // lines only hide rows and never show them, so a row hidden by a function flag in initView
        // stays hidden.
        if (!groupEntity.isOwner())
            findViewById(R.id.android_base_llAdmins).setVisibility(View.GONE);

        if (!groupEntity.isOwner() && !groupEntity.isAdmin()) {
            findViewById(R.id.android_base_llMute).setVisibility(View.GONE);
            findViewById(R.id.android_base_llAllMute).setVisibility(View.GONE);
        }

        // The "more" entry appears once the group has 20 or more members and opens the full member
        // list screen.
        if (groupEntity.getJoinGroup().size() >= 20)
            findViewById(R.id.android_base_more).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.android_base_more).setVisibility(View.GONE);
    }


    /**
     * After a confirm dialog, the owner dissolves the group and any other user removes only
     * themselves. On success both paths remove the local conversation, post the same two EventBus
     * events, toast and finish. On failure the screen stays open.
     */
    public void deleteExit() {
        if (groupEntity == null)
            return;
        if (groupEntity.isOwner()) {
            DialogUtils.confirm(context, "系统提醒", "您确定解散当前群吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SimpleHttpCallBack requestCallBack = new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean success, String msg, Object data) {
                            super.onCallBack(success, msg, data);
                            hideProgress();
                            if (success) {
                                EMClient.getInstance().chatManager().deleteConversation(groupCode, true);
                                // An Intent is posted as an EventBus event; its action and its
                                // extra key are both "DELETE_CONTACT", and the extra holds the
                                // group code.
                                Intent intent = new Intent("DELETE_CONTACT");
                                intent.putExtra("DELETE_CONTACT", groupCode);

                                org.greenrobot.eventbus.EventBus.getDefault().post(intent);
                                org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
                                toast("解散成功！");
                                finish();
                            }
                        }
                    };
                    // Cancelling the progress dialog cancels the request through its callback. The
                    // listener is attached before deleteGroup starts.
                    showProgress("正在解散中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestCallBack.cancelRequest();
                        }
                    });
                    ERequestHelper.deleteGroup(groupCode, requestCallBack);
                }
            });
        } else {
            DialogUtils.confirm(context, "系统提醒", "您确定退出当前群吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving uses its own ProgressDialog with no cancel hook, unlike the dissolve
                    // path.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("正在退出群，请稍后……");
                    progressDialog.show();
                    // Only the signed-in user's id is passed, so leaving is a removal of one
                    // member from the group.
                    ERequestHelper.removeGroupUsers(groupCode, new String[]{EMClient.getInstance().getCurrentUser()}, new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean success, String msg, Object data) {
                            super.onCallBack(success, msg, data);
                            progressDialog.dismiss();
                            if (success) {
                                EMClient.getInstance().chatManager().deleteConversation(groupCode, true);
                                Intent intent = new Intent("DELETE_CONTACT");
                                intent.putExtra("DELETE_CONTACT", groupCode);

                                org.greenrobot.eventbus.EventBus.getDefault().post(intent);
                                org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
                                toast("退出成功！");
                                finish();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Binds the fields and points every row's click at this activity's onClick. It must run after
     * setContentView and before showDetails, because initValue uses these fields.
     */
    public void initView() {
        gridLayout = getView(R.id.android_base_grid_layout);
        tvName = getView(R.id.android_base_tvName);
        tvDetails = getView(R.id.android_base_tvDetails);
        imgHead = getView(R.id.android_base_imgHead);
        switchNotice = getView(R.id.android_base_switchNotice);
        switchTop = getView(R.id.android_base_switchTop);
        switchGroupNickName = getView(R.id.android_base_switchGroupNickName);
        switchAllMute = getView(R.id.android_base_switchAllMute);
        tvCountMute = getView(R.id.android_base_tvCountMute);
        tvCountAdmin = getView(R.id.android_base_tvCountAdmin);
        tvDelete = getView(R.id.android_base_delete);
        tvGNickName = getView(R.id.android_base_tvGNickName);

        findViewById(R.id.android_base_llName).setOnClickListener(this);
        findViewById(R.id.android_base_llDetails).setOnClickListener(this);
        findViewById(R.id.android_base_llhead).setOnClickListener(this);
        findViewById(R.id.android_base_llNotice).setOnClickListener(this);
        findViewById(R.id.android_base_llTop).setOnClickListener(this);
        findViewById(R.id.android_base_llAdmins).setOnClickListener(this);
        findViewById(R.id.android_base_llMute).setOnClickListener(this);
        findViewById(R.id.android_base_llComplain).setOnClickListener(this);
        findViewById(R.id.android_base_llClear).setOnClickListener(this);
        findViewById(R.id.android_base_delete).setOnClickListener(this);
        findViewById(R.id.android_base_more).setOnClickListener(this);
        findViewById(R.id.android_base_llGroupNickName).setOnClickListener(this);
        findViewById(R.id.android_base_llMoreDetails).setOnClickListener(this);
        findViewById(R.id.android_base_llGNickName).setOnClickListener(this);
        findViewById(R.id.android_base_llQRCode).setOnClickListener(this);
        findViewById(R.id.android_base_llChatBg).setOnClickListener(this);
        findViewById(R.id.android_base_llAllMute).setOnClickListener(this);

        // Each settings row is hidden when its ChatFunctionEnum entry is not open. initValue can
        // hide more rows by role but never shows them again.
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息免打扰))
            findViewById(R.id.android_base_llNotice).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.置顶聊天))
            findViewById(R.id.android_base_llTop).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.投诉))
            findViewById(R.id.android_base_llComplain).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.显示群成员昵称))
            findViewById(R.id.android_base_llGroupNickName).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.清空聊天记录))
            findViewById(R.id.android_base_llClear).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群管理员))
            findViewById(R.id.android_base_llAdmins).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群禁言))
            findViewById(R.id.android_base_llMute).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.我的群昵称))
            findViewById(R.id.android_base_llGNickName).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群详情))
            findViewById(R.id.android_base_llMoreDetails).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群二维码))
            findViewById(R.id.android_base_llQRCode).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天背景))
            findViewById(R.id.android_base_llChatBg).setVisibility(View.GONE);

        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.全体禁言))
            findViewById(R.id.android_base_llAllMute).setVisibility(View.GONE);
    }

    /**
     * Request codes: 1 returns members chosen for removal, 3 returns an album image that is passed
     * on to the crop screen, and 4 returns the cropped group head. Results other than RESULT_OK
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Codes of the members picked in the picker opened from the remove cell.
                String[] updateCodes = data.getStringArrayExtra(BravivioChatGroupUsersActivity.RESULT_USER_CODE);
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("移除好友中，请稍后……");
                progressDialog.show();
                ERequestHelper.removeGroupUsers(groupCode, updateCodes, new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean success, String msg, Object data) {
                        super.onCallBack(success, msg, data);
                        progressDialog.dismiss();
                        if (success) {
                            toast(msg);
                            ERequestHelper.clearGroupDetailsCache(groupCode);
                            // The group details cache is cleared before showDetails, so the reload
                            // and grid rebuild follow the removal.
                            showDetails();
                        } else {
                            alert(msg);
                        }
                    }
                });
            }

            if (requestCode == 3) {
                String imagePath = data.getStringExtra(BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH);
                // The crop screen is started with request code 4, so its result comes back into
                // the next branch.
                getActivity(BravivioCropImageActivity.class).putExtra(BravivioCropImageActivity.EXTRA_IMAGE_PATH, imagePath).startActivityForResult(4);
            } else if (requestCode == 4) {
                // 上传群头像
                final String groupHeadImg = data.getStringExtra(BravivioCropImageActivity.RESULT_IMAGE_PATH);
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("请稍后……");
                progressDialog.show();
                // updateGroup is called with only the image set. The name argument (third, as in
                // the rename call) and the notice argument (fourth, as in onDefaultEvent) are
                // null.
                ERequestHelper.updateGroup(groupCode, new File(groupHeadImg), null, null, new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean success, String msg, Object data) {
                        super.onCallBack(success, msg, data);
                        progressDialog.dismiss();
                        if (success) {
                            GlideApp.with(context.getApplicationContext()).load("file://" + groupHeadImg).into(imgHead);
                            toast(msg);
                            ERequestHelper.clearTargetsCache();

                            org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
                        } else {
                            DialogUtils.alert(context, "系统提醒", msg);
                        }
                    }
                });
            }
        }
    }

    /**
     * Dispatches by switch id. It runs for direct toggles and for row taps that call setChecked,
     * but only when the checked state actually changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
        if (compoundButton.getId() == R.id.android_base_switchTop) {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupCode);
            if (conversation != null) {
                if (isCheck) {
                    // Pinning writes "TOP" followed by the current milliseconds. Unpinning writes
                    // an empty string, which fails the startsWith("TOP") check in initValue.
                    conversation.setExtField("TOP" + System.currentTimeMillis());
                } else {
                    conversation.setExtField("");
                }
                org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
            }
        } else if (compoundButton.getId() == R.id.android_base_switchNotice) {
            // The key is groupCode + "Notice", which initValue reads back to restore the switch.
            BaseAppUtils.setCacheValue(groupCode + "Notice", isCheck);
            org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
        } else if (compoundButton.getId() == R.id.android_base_switchGroupNickName) {
            BaseAppUtils.setCacheValue(groupCode + "NickName", isCheck);
            // The nickname switch posts "action_refresh_chat", not the conversation refresh the
            // other switches post.
            org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_chat");
        } else if (compoundButton.getId() == R.id.android_base_switchAllMute) {
            BaseAppUtils.setCacheValue(groupCode + "AllMute", isCheck);
            // 1 turns all-mute on and 0 turns it off. The cache is written before the request; a
            // failed request puts the cache and the switch (without a new request) back.
            ERequestHelper.updateGroup(groupCode, null, null, null, isCheck ? 1 : 0, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean success, String msg, Object data) {
                    super.onCallBack(success, msg, data);
                    if (!success) {
                        BaseAppUtils.setCacheValue(groupCode + "AllMute", !isCheck);
                        // setChecked would call onCheckedChanged again, so the listener is
                        // detached for the revert and attached again afterwards.
                        switchAllMute.setOnCheckedChangeListener(null);
                        switchAllMute.setChecked(!isCheck);
                        switchAllMute.setOnCheckedChangeListener(BravivioChatGroupInfoActivity.this);
                        DialogUtils.alert(context, "系统提醒", msg);
                    }
                }
            });
        }
    }

    /**
     * Routes every click set up in initView and initValue by view id. It does nothing until
     * groupEntity is loaded. Branches for owner-only actions fall through to no action for other
     * users.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (groupEntity == null)
            return;

        // Opens the member picker in check mode. The int array {2} is passed as the read-only
        // role, and the chosen codes come back with request code 1.
        if (v.getId() == R.id.android_base_del_flItem && (groupEntity.isOwner() || groupEntity.isAdmin())) {
            getActivity(BravivioChatGroupUsersActivity.class).putExtra("EXTRA_TITLE", "选择需要移除的成员").putExtra(BravivioChatGroupUsersActivity.EXTRA_CHECK, true).putExtra(BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE, groupCode).putExtra(BravivioChatGroupUsersActivity.EXTRA_READ_ONLY_ROLE, new int[]{2}).startActivityForResult(1);
        } else if (v.getId() == R.id.android_base_add_flItem) {
            Bundle extras = new Bundle();
            extras.putString("EXTRA_CGROUP_CODE", groupCode);
            extras.putString("EXTRA_TITLE", "选择好友");
            // The picker gets the group code. Its result is handled in onDefaultEvent under the
            // action equal to BravivioSelectContactActivity's simple name.
            AIntent.startSelectContact(context, extras);
        } else if (v.getId() == R.id.android_base_llhead && groupEntity.isOwner()) {
            // Only the owner can change the head. One image is picked, and the result (code 3)
            // leads on to the crop step.
            getActivity(BravivioAlbumActivity.class).putExtra(BravivioAlbumActivity.EXTRA_MAX_SELECT, 1).startActivityForResult(3);
        } else if (v.getId() == R.id.android_base_llDetails) {
            // One editor serves both roles: the owner can edit and publish, others can only read.
            // A published notice is handled in onDefaultEvent under BravivioTextEditorActivity's
            // simple name.
            Intent intent = new Intent(context, BravivioTextEditorActivity.class);
            intent.putExtra("EXTRA_HINT", "请输入群公告……");
            if (groupEntity.isOwner())
                intent.putExtra("EXTRA_TITLE", "发布群公告");
            else
                intent.putExtra("EXTRA_TITLE", "查看群公告");
            intent.putExtra("EXTRA_EDIT", groupEntity.isOwner());
            intent.putExtra("EXTRA_DEFAULT_VALUE", groupEntity.getCgroupDetails());
            startActivity(intent);
        } else if (v.getId() == R.id.android_base_llName && groupEntity.isOwner()) {

            // Rename is owner only. On confirm it sends updateGroup with just the name set.
            DialogUtils.prompt(context, "群组名称", "请输入群名称", 8, new DialogUtils.OnPromptCallBack() {
                @Override
                public void promptResult(boolean ok, final String result) {
                    if (ok) {
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("请稍后……");
                        progressDialog.show();
                        ERequestHelper.updateGroup(groupCode, null, result, null, new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean success, String msg, Object data) {
                                super.onCallBack(success, msg, data);
                                progressDialog.dismiss();
                                if (success) {
                                    tvName.setText(result);
                                    // The title becomes the bare new name, without the member
                                    // count that initValue adds.
                                    setTitle(result);
                                    toast(msg);
                                    // The targets cache is cleared and three refresh events are
                                    // posted, so other screens pick up the new name.
                                    ERequestHelper.clearTargetsCache();

                                    org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_group");
                                    org.greenrobot.eventbus.EventBus.getDefault().post("ACTION_REFRESH_AND_TARGET");
                                    org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
                                } else {
                                    DialogUtils.alert(context, "系统提醒", msg);
                                }
                            }
                        });
                    }
                }
            });

        } else if (v.getId() == R.id.android_base_llTop) {
            // These rows only flip their switch; setChecked then calls onCheckedChanged, which
            // does the actual work.
            switchTop.setChecked(!switchTop.isChecked());
        } else if (v.getId() == R.id.android_base_llNotice) {
            switchNotice.setChecked(!switchNotice.isChecked());
        } else if (v.getId() == R.id.android_base_llGroupNickName) {
            switchGroupNickName.setChecked(!switchGroupNickName.isChecked());
        } else if (v.getId() == R.id.android_base_llAllMute) {
            switchAllMute.setChecked(!switchAllMute.isChecked());
        } else if (v.getId() == R.id.android_base_llClear) {

            // Messages are cleared only in the local conversation. The success toast shows even
            // when no local conversation exists.
            DialogUtils.confirm(context, "系统提醒", "您确定清除当前所有聊天记录吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupCode);
                    if (conversation != null)
                        conversation.clearAllMessages();
                    toast("清除成功！");
                }
            });

        } else if (v.getId() == R.id.android_base_llAdmins) {
            getActivity(BravivioChatGroupAdminsActivity.class).putExtra(BravivioChatGroupAdminsActivity.EXTRA_GROUP_CODE, groupCode).startActivity();

        } else if (v.getId() == R.id.android_base_llMute) {
            getActivity(BravivioChatGroupMuteActivity.class).putExtra(BravivioChatGroupMuteActivity.EXTRA_GROUP_CODE, groupCode).startActivity();
        } else if (v.getId() == R.id.android_base_llComplain) {
            // When ERequestHelper.complainUrl is empty, the in-app complaint screen opens with the
            // group as the conversation id; otherwise the URL opens in the browser.
            if (StringUtils.isEmpty(ERequestHelper.complainUrl)) {
                Bundle bundle = new Bundle();
                bundle.putString(AConstant.BravivioComplainChatActivity.EXTRA_CONVERSATION_ID.name(), groupCode);
                AIntent.startComplainChat(context, bundle);
            } else {
                AIntent.startBrowser(context, ERequestHelper.complainUrl);
            }
        } else if (v.getId() == R.id.android_base_delete) {
            deleteExit();
        } else if (v.getId() == R.id.android_base_more) {
            getActivity(BravivioChatGroupUsersActivity.class).putExtra("EXTRA_TITLE", "群成员").putExtra(BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE, groupCode).startActivity();
        } else if (v.getId() == R.id.android_base_llMoreDetails) {
            AIntent.startGroupDetails(context, groupCode);
        } else if (v.getId() == R.id.android_base_llGNickName) {

            // Unlike the group rename, this prompt is open to every member and passes no extra
            // argument.
            DialogUtils.prompt(context, "我的群昵称", "请输入您的昵称", new DialogUtils.OnPromptCallBack() {
                @Override
                public void promptResult(boolean ok, final String result) {
                    if (ok) {
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("请稍后……");
                        progressDialog.show();
                        // The nickname comes first and the group code second. On success the
                        // targets cache is cleared and the new nickname is shown at once.
                        ERequestHelper.updateUserGNickName(result, groupCode, new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean success, String msg, Object data) {
                                super.onCallBack(success, msg, data);
                                progressDialog.dismiss();
                                if (success) {
                                    ERequestHelper.clearTargetsCache();
                                    tvGNickName.setText(result);
                                    toast(msg);

                                    org.greenrobot.eventbus.EventBus.getDefault().post("ACTION_REFRESH_AND_TARGET");
                                } else {
                                    DialogUtils.alert(context, "系统提醒", msg);
                                }
                            }
                        });
                    }
                }
            });
        } else if (v.getId() == R.id.android_base_llQRCode) {
            Bundle extras = new Bundle();
            extras.putString("EXTRA_TITLE", "查看群二维码");
            extras.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_TITLE.name(), groupEntity.getCgroupName());
            extras.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_SUBTITLE.name(), "用" + getApplicationName() + "软件，扫一扫加入本群");
            extras.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_LOGO.name(), groupEntity.getCgroupImageUrl());
            // The QR content is the join-group scheme prefix combined with the group code by
            // BaseAppScheme.
            String schemeUrl = BaseAppScheme.buildSchemeContent("bravivio://bravivio.join.chat.group/", groupCode);
            AIntent.startShowQRCode(context, schemeUrl, extras);
        } else if (v.getId() == R.id.android_base_llChatBg) {
            // Two items: reset deletes the groupCode + "ChatBg" cache entry, and pick opens the
            // album with EXTRA_DO_ACTION "SetChatBg". onDefaultEvent matches that same string and
            // writes the chosen path under that key.
            BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context);
            bravivioPopupMenu.setTitle("设置聊天背景").setLineColor(Color.parseColor("#cccccc"));
            bravivioPopupMenu.addItem("重置当前聊天背景", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem item, View view) {
                    AppCacheHelper.deleteCache(groupCode + "ChatBg");
                    toast("聊天背景重置成功！");
                    org.greenrobot.eventbus.EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                }
            }).addItem("从相册中选择图片", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem item, View view) {
                    Bundle extras = new Bundle();
                    extras.putInt(AConstant.BravivioAlbumActivity.EXTRA_MAX_SELECT.name(), 1);
                    extras.putString("EXTRA_DO_ACTION", "SetChatBg");
                    AIntent.startAlbum(context, extras);
                }
            }).showFromCenterMask();
        }
    }


    /**
     * The order matters: the content view must exist before initView finds the views, and
     * groupCode must be read before showDetails requests the group.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_chat_group_details);
        this.isEvent = true;
        if (getIntent().getExtras() != null) {
            groupCode = getIntent().getStringExtra(EXTRA_GROUP_CODE);
        }
        setTitle("群组详情");
        initView();
        showDetails();
    }

    /**
     * Handles the events this screen waits for, by action string. The editor and contact picker
     * results come under their classes' simple names, and the chat background pick comes under
     * "SetChatBg".
     */
    @Override
    public void onDefaultEvent(String action, Intent intent) {
        super.onDefaultEvent(action, intent);
        if (action.equals(BravivioTextEditorActivity.class.getSimpleName())) {
            final String content = intent.getStringExtra("RESULT_CONTENT");
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("请稍后……");
            progressDialog.show();
            // Only the notice argument is set. On success the new notice is also sent to the group
            // as a text message with a "群公告：" heading and a tipChat flag in its extension map.
            ERequestHelper.updateGroup(groupCode, null, null, content, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean success, String msg, Object data) {
                    super.onCallBack(success, msg, data);
                    progressDialog.dismiss();
                    if (success) {
                        tvDetails.setText(content);
                        Map<String, Object> content_map = new HashMap<>();
                        content_map.put("tipChat", Boolean.TRUE);
                        EMessage.sendTextMessage(EMMessage.ChatType.GroupChat, groupCode, "群公告：\n\n" + content, content_map);
                        toast(msg);
                    } else {
                        DialogUtils.alert(context, "系统提醒", msg);
                    }
                }
            });
        } else if (action.equals(BravivioSelectContactActivity.class.getSimpleName())) {
            // 选择群成员
            final String[] selectUserCodes = intent.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE);
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("添加到群组中，请稍后……");
            progressDialog.show();

            // Each selected user gets a direct CHAT_JOIN_GROUP action message that carries the
            // group id. These messages go out before the add request is made.
            for (String selectUserCode : selectUserCodes) {
                Map<String, Object> ext = new HashMap<>();
                ext.put("groupId", groupCode);
                EMessage.sendActionMessage(EMMessage.ChatType.Chat, "CHAT_JOIN_GROUP", selectUserCode, ext);
            }

            final SimpleHttpCallBack callBack = new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean success, String msg, Object data) {
                    super.onCallBack(success, msg, data);
                    progressDialog.dismiss();
                    if (success) {
                        toast(msg);
                        ERequestHelper.clearGroupDetailsCache(groupCode);
                        showDetails();
                    } else {
                        alert(msg);
                    }
                }
            };
            // Cancelling the progress dialog cancels the add request. The listener is attached
            // before addGroupUsers starts.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callBack.cancelRequest();
                }
            });
            ERequestHelper.addGroupUsers(groupCode, selectUserCodes, callBack);
        } else if (action.equals("SetChatBg")) {
            String content = intent.getStringExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name());
            // Stored in the "ChatBg" cache group under groupCode + "ChatBg", the same key the
            // reset item deletes, then a background refresh is posted.
            AppCacheHelper.setCache("ChatBg", groupCode + "ChatBg", content);
            toast("聊天背景设置成功！");
            org.greenrobot.eventbus.EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
        }
    }

    /**
     * 显示当前群组详情
     */
    public void showDetails() {
        // Replaces groupEntity and calls initValue only on success. If the first load fails,
        // groupEntity stays null, the screen keeps its layout defaults, and clicks are ignored.
        showProgress("获得群组详情中，请稍后……");

        ERequestHelper.showGroupDetails(groupCode, new SimpleHttpCallBack<EChatGroupEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, EChatGroupEntity data) {
                super.onCallBackEntity(success, msg, data);
                hideProgress();
                if (success) {
                    groupEntity = data;
                    initValue();
                }
            }
        });
    }
}
