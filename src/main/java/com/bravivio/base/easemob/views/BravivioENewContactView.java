/*
 * Lists contact requests from ERequestHelper.showNewContacts and lets the current user accept or
 * ignore the ones sent to them. Each row shows the other party: sUser when the current user is
 * pUser, otherwise pUser. contactState drives the row: 0 is pending, with accept and ignore
 * actions only when the current user is not pUser, while 1 and 2 show a fixed tip. Accepting or
 * ignoring calls the server, updates the entity's state, re-renders that row and refreshes unread
 * counts. Building the view also calls ERequestHelper.refreshUnRead.
 */
package com.bravivio.base.easemob.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BravivioENewContactView extends FrameLayout implements OnBravivioRecyclerDataListener<EContactEntity>, View.OnClickListener {

    /**
     * Set in initView; the click callbacks use it to re-render a single contact after its state
     * changes.
     */
    private BravivioRecyclerView<EContactEntity> recyclerView;

    public BravivioENewContactView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioENewContactView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioENewContactView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflation must precede the lookup, since the recycler lives in the inflated layout. The
     * unread refresh fires on every construction, before any data loads.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_contact_new, this);
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.addItemDecoration(new ContactItemDecoration());
        ERequestHelper.refreshUnRead();
    }

    /**
     * Loads all requests in one call and reports them as a single final page. The result is passed
     * on whether or not the request succeeded.
     */
    @Override
    public void getData(int page, final PageDataCallBack<EContactEntity> callBack) {
        ERequestHelper.showNewContacts(new SimpleHttpCallBack<List<EContactEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String errorMessage, List<EContactEntity> result) {
                super.onCallBackEntity(success, errorMessage, result);
                callBack.loadData(result, true);
            }
        });
    }

    /**
     * Every row, whatever its view type, uses the same request layout.
     */
    @Override
    public int getItemViewLayout(EContactEntity contact, int dataPosition, int bravivioViewType) {
        return R.layout.android_base_easemob_item_contact_new;
    }

    @Override
    public void onRenderView(final EContactEntity contact, int dataPosition, int bravivioViewType, BravivioViewHolder holder) {
        holder.setTextView(R.id.android_base_request, contact.getCheckMessage());
        // When the current user is pUser the row shows sUser, and a null sUser leaves the name and
        // avatar as they were on this holder.
        if (contact.getpUser().getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
            if (contact.getsUser() != null) {
                holder.displayImage(R.id.android_base_imgUserHead, contact.getsUser().getUserHeadImgUrl());
                holder.setTextView(R.id.android_base_userName, contact.getsUser().getUserNickName());
            }
        } else {
            holder.displayImage(R.id.android_base_imgUserHead, contact.getpUser().getUserHeadImgUrl());
            holder.setTextView(R.id.android_base_userName, contact.getpUser().getUserNickName());
        }
        // State 0 with the current user as pUser is an outgoing request, so the waiting tip shows
        // and the actions hide. State 0 otherwise is an incoming request and shows the accept and
        // ignore actions. States 1 and 2 show their tip and hide the actions.
        if (contact.getContactState() == 0) {
            if (contact.getpUser().getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                holder.setTextView(R.id.android_base_tip, "等待对方同意");
                holder.setVisibility(R.id.android_base_tip, View.VISIBLE);
                holder.setVisibility(R.id.android_base_llTAction, View.GONE);
            } else {
                holder.setVisibility(R.id.android_base_tip, View.GONE);
                holder.setVisibility(R.id.android_base_llTAction, View.VISIBLE);
            }
        } else if (contact.getContactState() == 1) {
            holder.setTextView(R.id.android_base_tip, "已添加");
            holder.setVisibility(R.id.android_base_tip, View.VISIBLE);
            holder.setVisibility(R.id.android_base_llTAction, View.GONE);
        } else if (contact.getContactState() == 2) {
            holder.setTextView(R.id.android_base_tip, "已忽略");
            holder.setVisibility(R.id.android_base_tip, View.VISIBLE);
            holder.setVisibility(R.id.android_base_llTAction, View.GONE);
        }
        // Accepting first asks for a remark name, prefilled with pUser's nickname, and cancelling
        // the prompt sends nothing. The progress dialog stays up until the server answers. On
        // success the entity moves to state 1, and notifyItemChanged re-renders the row into the
        // added state; on failure the server message is shown and the row stays pending.
        holder.onClick(R.id.android_base_tvAction, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.prompt(getContext(), "添加朋友", contact.getpUser().getUserNickName(), "请输入备注名…", new DialogUtils.OnPromptCallBack() {
                    @Override
                    public void promptResult(boolean success, String text) {
                        if (success) {
                            final ProgressDialog progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage("请稍后……");
                            progressDialog.show();
                            ERequestHelper.agreeContact(contact.getContactId(), text, new SimpleHttpCallBack() {
                                @Override
                                public void onCallBack(boolean success, String errorMessage, Object result) {
                                    super.onCallBack(success, errorMessage, result);
                                    progressDialog.dismiss();
                                    if (success) {
                                        contact.setContactState(1);
                                        recyclerView.notifyItemChanged(contact);
                                        EConfig.refreshUnread();
                                        // Only the accept path posts this String on the default
                                        // bus; ignoring updates just the row and the unread
                                        // counts.
                                        EventBus.getDefault().post("CHAT_ACTION_REFRESH_CONTACT");
                                    } else {
                                        DialogUtils.alert(getContext(), "系统提醒", errorMessage);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        // Ignoring asks for confirmation and then calls missContact. On success the entity moves
        // to state 2 and its row re-renders with the ignored tip; on failure the server message is
        // shown and the row stays pending.
        holder.onClick(R.id.android_base_tvMiss, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogUtils.confirm(getContext(), "忽略请求", "确定忽略此好友的请求吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("请稍后……");
                        progressDialog.show();
                        ERequestHelper.missContact(contact.getContactId(), new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean success, String errorMessage, Object result) {
                                super.onCallBack(success, errorMessage, result);
                                progressDialog.dismiss();
                                if (success) {
                                    contact.setContactState(2);
                                    recyclerView.notifyItemChanged(contact);
                                    EConfig.refreshUnread();
                                } else {
                                    DialogUtils.alert(getContext(), "系统提醒", errorMessage);
                                }
                            }
                        });
                    }
                });
            }
        });
        holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening a profile requires the user-detail function to be enabled. It always
                // targets the other side, by the same rule as the row's name and avatar; a row
                // without sUser opens nothing.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                    if (contact.getpUser().getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                        if (contact.getsUser() != null) {
                            AIntent.startUserInfo(v.getContext(), contact.getsUser().getUserCode());
                        }
                    } else {
                        AIntent.startUserInfo(v.getContext(), contact.getpUser().getUserCode());
                    }
                }
            }
        });
    }

    /**
     * Uses the same separator rule as the group list: a 0.5dp top gap on every row except adapter
     * position 0.
     */
    public class ContactItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            if (position != 0) {
                outRect.top = DensityUtils.dip2px(0.5f);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }
}
