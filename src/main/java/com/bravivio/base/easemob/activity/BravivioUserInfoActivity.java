/*
 * Abstract base for a user-detail screen that turns the userCode set by a subclass into three
 * actions: starting the add-contact flow, opening a one-to-one chat, and deleting the contact.
 * Deleting runs in a fixed order: a confirmation dialog, a progress dialog, the server delete
 * request, and then, on success, removal of the local conversation, two EventBus posts and a
 * closing dialog.
 */
package com.bravivio.base.easemob.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户详情页面 抽象类
 * @see EUserEntity
 */
public abstract class BravivioUserInfoActivity extends BravivioBaseSlidingActivity {
    /**
     * Set by the subclass once it has the user; addContact, deleteContact and sendMessage all read
     * userCode, and deleteContact also reads userEntity.
     */
    protected String userCode;
    protected EUserEntity userEntity;

    public void addContact() {
        AIntent.startDoAddContact(context, userCode);
    }

    public void deleteContact() {
        // The nickname is read from userEntity before the dialog is shown, so userEntity must
        // already be set or this throws; nothing is sent to the server until the user confirms.
        DialogUtils.confirm(context, "删除联系人", "将联系人" + userEntity.getUserNickName() + "删除，将同时删除与该联系人的聊天记录！", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("删除好友中，请稍后……");
                progressDialog.show();

                // The progress dialog is captured so the callback can dismiss it, and it does so
                // first on both success and failure.
                ERequestHelper.deleteContact(userCode, new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean success, String resultContent, Object data) {
                        super.onCallBack(success, resultContent, data);
                        progressDialog.dismiss();
                        if (success) {
                            // The local conversation is deleted only after the server reports
                            // success; the true argument also removes its stored messages, as the
                            // warning in the confirm dialog says.
                            EMClient.getInstance().chatManager().deleteConversation(userCode, true);

                            // The Intent posted to subscribers uses "DELETE_CONTACT" as both its
                            // action and its extra key, and the extra holds the removed userCode.
                            // The plain string posted next is a separate event for conversation
                            // lists.
                            Intent intent = new Intent("DELETE_CONTACT");
                            intent.putExtra("DELETE_CONTACT", userCode);
                            EventBus.getDefault().post(intent);
                            EventBus.getDefault().post("action_refresh_conversation");

                            // finish runs from this dialog's click listener, so the screen stays
                            // open until the server's message has been acknowledged.
                            DialogUtils.confirm(context, "系统提醒", resultContent, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        } else {
                            // On failure the screen stays open and only the server's message is
                            // shown.
                            toast(resultContent);
                        }
                    }
                });
            }
        });
    }

    public void sendMessage() {
        AIntent.startSingleChat(context, userCode);
    }
}
