/*
 * Shows the user's saved chat messages as a server-paged list, turning each saved record back into
 * an EMMessage and drawing it with the shared message renderer. Tapping a row rebuilds the message
 * and either opens the forward screen or, when a conversation id was passed in, asks to confirm
 * sending it into that conversation. Each row gets a long-press menu with share, delete and, if
 * enabled, a multi-select mode. The moreCheck flag and the checked set are shared by row binding,
 * the action bar and finish(), and changing moreCheck rebinds every row.
 */
package com.bravivio.base.easemob.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.layout.BravivioTouchListenerFrameLayout;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.ECollectionEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.render.BravivioBaseChatAction;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.control.BravivioMoreChatActionView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BravivioCollectionActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<ECollectionEntity> {
    /**
     * Intent extra key. When it is present, tapping a row sends into this conversation instead of
     * opening the forward screen, and rows get no long-press menu.
     */
    public static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";

    /**
     * Bottom action bar used in multi-select mode. Its collection button is hidden once in
     * initView.
     */
    private BravivioMoreChatActionView bravivioMoreChatActionView;
    private BravivioRecyclerView<ECollectionEntity> recyclerView;
    private String conversationId;
    /**
     * Read on every bind in onRenderView to decide whether the checkbox shows and whether touch
     * interception is on.
     */
    private boolean moreCheck;
    /**
     * Entities picked in multi-select mode. HashSet membership uses the entity's equals and
     * hashCode, and the set is emptied whenever a row binds with multi-select off.
     */
    private Set<ECollectionEntity> checked = new HashSet<>();

    /**
     * This method does not clear the checked set itself. Only rows that later rebind with
     * moreCheck false clear it in onRenderView.
     */
    public void closeMoreAction() {
        bravivioMoreChatActionView.close();
        setMoreCheck(false);
    }

    @Override
    public void finish() {
        // while multi-select is active, back only leaves multi-select mode
        if (isCheckBack && moreCheck) {
            closeMoreAction();
        } else {
            // Multi-select is reset before the activity really finishes.
            closeMoreAction();
            super.finish();
        }
    }

    /**
     * The list calls this with a page number. The success flag is not checked, so loadData
     * receives whatever data the callback got, even on failure.
     */
    @Override
    public void getData(int page, final PageDataCallBack<ECollectionEntity> callBack) {
        ERequestHelper.showCollection(page, new SimpleHttpCallBack<List<ECollectionEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<ECollectionEntity> data) {
                super.onCallBackEntity(success, message, data);
                callBack.loadData(data);
            }
        });
    }

    /**
     * Must run after setContentView, because it looks up the recycler view in the inflated layout.
     * This activity is registered as both the data source and the row renderer.
     */
    public void initView() {
        recyclerView = getView(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setItemPadding(DensityUtils.dip2px(8));
        recyclerView.addItemDecoration(new DataItemDecoration());
        // When the extra is absent, conversationId stays null, and StringUtils.isEmpty treats that
        // as empty in the row handlers.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_CONVERSATION_ID)) {
            conversationId = getIntent().getExtras().getString(EXTRA_CONVERSATION_ID);
        }
        bravivioMoreChatActionView = new BravivioMoreChatActionView(context);
        bravivioMoreChatActionView.getActionView().findViewById(R.id.android_base_collection).setVisibility(View.GONE);
    }

    /**
     * Adds 55dp below the last row only. For example, with 10 loaded items the row at adapter
     * position 9 gets the bottom offset, while the rest keep the zero offsets RecyclerView starts
     * with.
     */
    public class DataItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == recyclerView.getData().size() - 1) {
                outRect.bottom = DensityUtils.dip2px(55);
            }
        }
    }

    public boolean isMoreCheck() {
        return moreCheck;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_list);
        setTitle("我的收藏");
        initView();
    }

    /**
     * Every change redraws all rows, since checkbox visibility and touch interception are set per
     * bind from moreCheck.
     */
    public void setMoreCheck(boolean moreCheck) {
        this.moreCheck = moreCheck;
        recyclerView.notifyDataChanged();
    }

    @Override
    public int getItemViewLayout(ECollectionEntity collectionEntity, int position, int bravivioViewType) {
        return R.layout.android_base_easemob_item_collection;
    }

    /**
     * Runs on each bind. It parses the saved data into an EMMessage, renders it, sets the time,
     * applies multi-select state, starts the sender lookup, wires tap-to-send and builds a new
     * popup menu for this bind.
     */
    @Override
    public void onRenderView(final ECollectionEntity collectionEntity, final int position, final int bravivioViewType, final BravivioViewHolder holder) {
        final BravivioTouchListenerFrameLayout touchLayout = holder.getView(R.id.android_base_rootTouch);
        final EMessageEntity entity = EMessageEntity.objectFromData(collectionEntity.getCollectionData());
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context);
        final EMMessage emsg = entity.toEMMessage();
        LinearLayout linearLayout = holder.getView(R.id.android_base_llContainer);
        // Rows are recycled, so the old message view is removed before the newly rendered one is
        // added.
        linearLayout.removeAllViews();
        // When the renderer asks for a long-click menu, it gets this bind's menu object, which is
        // filled with items further down.
        final View messageView = BravivioBaseMessageRender.doRender(context, emsg, new BravivioBaseChatAction() {
            @Override
            public BravivioPopupMenu getLongClickMenu(String msgId) {
                return bravivioPopupMenu;
            }
        });
        linearLayout.addView(messageView);
        holder.setTextView(R.id.android_base_tvTime, SelfDateTimeUtils.formatDateMinute(collectionEntity.getCollectionDateTime()));
        touchLayout.setIsInterceptTouch(moreCheck);
        touchLayout.setStillIntercept(true);
        final CheckBox cbCollection = holder.getView(R.id.android_base_cbCollection);
        if (moreCheck) {
            cbCollection.setVisibility(View.VISIBLE);
            // The checkbox is restored from the set, because a recycled view still holds the
            // previous item's checked state.
            cbCollection.setChecked(checked.contains(collectionEntity));


            touchLayout.setOnTouchActionListener(new BravivioTouchListenerFrameLayout.SimpleTouchListener() {
                @Override
                public void onTouchUp(MotionEvent ev) {
                    // The checkbox is flipped first and the set then mirrors its new state, so the
                    // two stay in step. For example, tapping an unchecked row checks it and adds
                    // its entity.
                    cbCollection.setChecked(!cbCollection.isChecked());
                    if (cbCollection.isChecked())
                        checked.add(collectionEntity);
                    else
                        checked.remove(collectionEntity);
                }
            });
        } else {
            // Binding any row with multi-select off empties the whole set, not just this row's
            // entry.
            checked.clear();
            cbCollection.setVisibility(View.GONE);
        }


        // Sender name and avatar load asynchronously on each bind, using only the first target. A
        // failed request, an empty list or an answer that comes after the row was bound to
        // another item leaves those views unchanged.
        touchLayout.setTag(collectionEntity);
        ERequestHelper.showTargets(context, collectionEntity.getTargetUserCode(), new SimpleHttpCallBack<List<ETargetEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<ETargetEntity> data) {
                super.onCallBackEntity(success, message, data);
                if (touchLayout.getTag() == collectionEntity && data != null && data.size() > 0) {
                    holder.displayImage(R.id.android_base_imgUserHead, data.get(0).getHeadImgUrl());
                    holder.setTextView(R.id.android_base_tvName, data.get(0).getName());
                }
            }
        });
        // holder.onClick returns the row view, which is reused at the end as the long-press
        // target.
        View itemView = holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The collected message is rebuilt into a new message before the code decides
                // where it goes.
                EMessage.doBuildMessage(emsg, new EMessage.OnBuildMessageListener() {
                    @Override
                    public void onBuildFail(String msg) {
                        alert("消息发送失败：" + msg);
                    }

                    @Override
                    public void onBuildSuccess(final EMMessage emMessage) {
                        // Without a conversation id, the rebuilt message is addressed to NONE,
                        // saved locally and handed to the forward screen.
                        if (StringUtils.isEmpty(conversationId)) {
                            emMessage.setTo("NONE");
                            EMClient.getInstance().chatManager().saveMessage(emMessage);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emMessage);
                            AIntent.startForward(context, bundle);
                        } else {
                            // With a conversation id, the target's details are fetched first, so
                            // the confirm dialog can show its avatar and name.
                            AIntent.doShowProgress("请稍后……");
                            ERequestHelper.showTargets(context, conversationId, new SimpleHttpCallBack<List<ETargetEntity>>() {
                                @Override
                                public void onCallBackEntity(boolean success, String message, List<ETargetEntity> data) {
                                    super.onCallBackEntity(success, message, data);
                                    // The progress is hidden before the result is checked, so a
                                    // failed or empty result just ends silently.
                                    AIntent.doHideProgress();
                                    if (data != null && data.size() > 0) {
                                        ETargetEntity entity = data.get(0);

                                        // Defaults to one-to-one chat and becomes group chat only
                                        // when the first target reports isGroup.
                                        EMMessage.ChatType chatType = EMMessage.ChatType.Chat;
                                        if (entity.isGroup())
                                            chatType = EMMessage.ChatType.GroupChat;

                                        BravivioForwardActivity.showForwardConfirm(context, emMessage, chatType, entity.getHeadImgUrl(), entity.getName(), new Runnable() {
                                            @Override
                                            public void run() {
                                                toast("发送成功！");
                                            }
                                        }, conversationId);
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });

        // Share does what a tap without a conversation id does, but it uses the message parsed for
        // this bind rather than a rebuilt copy.
        bravivioPopupMenu.addItem("分享给朋友", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem item, View view) {
                emsg.setTo("NONE");
                EMClient.getInstance().chatManager().saveMessage(emsg);
                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emsg);
                AIntent.startForward(context, bundle);
            }
        }).addItem("删除此收藏", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem item, View view) {
                // On success only this row is removed from the list. The server message is toasted
                // in both cases.
                ERequestHelper.deleteCollection(collectionEntity.getCollectionId(), new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean success, String message, Object data) {
                        super.onCallBack(success, message, data);
                        toast(message);
                        if (success)
                            recyclerView.notifyItemRemovedRefreshAll(collectionEntity, bravivioViewType);
                    }
                });
            }
        });

        // The multi-select entry is added only when this function is switched on in EConfig.
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏界面更多操作)) {
            bravivioPopupMenu.addItem("更多", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem item, View view) {
                    // Each use enters multi-select, shows the bar and sets a new action listener
                    // on it.
                    setMoreCheck(true);
                    bravivioMoreChatActionView.show();
                    bravivioMoreChatActionView.setOnMoreActionListener(new BravivioMoreChatActionView.OnMoreActionListener() {
                        @Override
                        public void onClickAction(final BravivioMoreChatActionView.MoreActionEnum action) {
                            // The bar closes before the selection is checked, so an empty
                            // selection still leaves multi-select without doing anything.
                            closeMoreAction();
                            if (checked.size() == 0)
                                return;
                            if (action == BravivioMoreChatActionView.MoreActionEnum.删除) {
                                List<Integer> collectionIds = new ArrayList<Integer>();
                                for (ECollectionEntity entity : checked) {
                                    collectionIds.add(entity.getCollectionId());
                                }
                                // Batch delete reloads page 1 afterwards, whatever the result,
                                // instead of removing rows one by one.
                                ERequestHelper.deleteCollection(collectionIds, new SimpleHttpCallBack() {
                                    @Override
                                    public void onCallBack(boolean success, String message, Object data) {
                                        super.onCallBack(success, message, data);
                                        toast(message);
                                        recyclerView.loadData(1);
                                    }
                                });
                            } else if (action == BravivioMoreChatActionView.MoreActionEnum.转发) {
                                // Each selected entity is parsed again and addressed to NONE, and
                                // all of them go to the forward screen together under the
                                // multi-message extra.
                                List<EMMessage> list = new ArrayList<>();
                                for (ECollectionEntity entity : checked) {
                                    final EMMessage emsg = EMessageEntity.objectFromData(entity.getCollectionData()).toEMMessage();
                                    emsg.setTo("NONE");
                                    list.add(emsg);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(BravivioForwardActivity.EXTRA_MULTI_MESSAGE, (ArrayList<EMMessage>) list);
                                AIntent.startForward(context, bundle);
                            }
                        }
                    });
                }
            });
        }

        // bindLongClick runs on the row view only when no conversation id was given.
        if (StringUtils.isEmpty(conversationId)) {
            bravivioPopupMenu.bindLongClick(itemView);
        }

    }
}
