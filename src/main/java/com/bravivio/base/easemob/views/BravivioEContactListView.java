/*
 * Shows the friend list as a FrameLayout holding either a letter-grouped list or a plain paged
 * list, chosen by isLetter when the view is first attached. Pages come from getData through
 * ERequestHelper.showContacts, filtered by the group code and search key. Each row goes through
 * getItemViewLayout and onRenderView, and an optional data-list listener may take over either one.
 * Selection is shared state across rows: checkedUsers, keyed by user code, together with
 * defaultChecked and, in single-check mode, currCheckUserCode. While attached, the view listens on
 * the default EventBus for string actions that clear the contact cache and reload from page 1.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioLetterListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioLetterRecyclerView;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.listener.OnBravivioContactListener;
import com.bravivio.base.easemob.listener.OnBravivioDataListListener;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 好友列表
 */
public class BravivioEContactListView extends FrameLayout implements OnBravivioRecyclerDataListener<EContactEntity>, OnBravivioLetterListener<EContactEntity> {

    /**
     * Set only in letter mode and null otherwise; onRenderView reads it only when isLetter is
     * true.
     */
    private BravivioLetterRecyclerView<EContactEntity> bravivioLetterRecyclerView;

    /**
     * In both modes this is the list that loads pages; in letter mode it is the letter view's
     * inner list. searchContact, onEvent and contact deletion all reload through it, so they
     * expect the view to have been attached first.
     */
    private BravivioRecyclerView<EContactEntity> recyclerView;

    public BravivioEContactListView(@NonNull Context context) {
        super(context);
    }

    public BravivioEContactListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioEContactListView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs on the first attach and reads isLetter, so setLetter must be called before the view is
     * attached.
     */
    private void initView() {
        if (isLetter) {
            LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_contact_list, this);
            bravivioLetterRecyclerView = findViewById(R.id.android_base_bravivioLetterView);
            bravivioLetterRecyclerView.setOnBravivioLetterListener(this);
            bravivioLetterRecyclerView.getRecyclerView().addItemDecoration(new ContactItemDecoration());
            // The same divider decoration and one-item bottom setting are applied in both
            // branches, so the two modes space rows alike.
            bravivioLetterRecyclerView.getRecyclerView().setBottomFinalCount(1);
            recyclerView = bravivioLetterRecyclerView.getRecyclerView();
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_conversation_list, this);
            recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
            recyclerView.setOnBravivioRecyclerDataListener(this);
            recyclerView.addItemDecoration(new ContactItemDecoration());
            recyclerView.setBottomFinalCount(1);
        }
    }

    /**
     * 是否是字母排序模式
     */
    private boolean isLetter = true;


    /**
     * 群号
     */
    private String cgroupCode;

    /**
     * 用户选择状态
     */
    private boolean checkUser;

    /**
     * 选中的用户
     */
    private Map<String, EContactEntity> checkedUsers = new HashMap<>();

    /**
     * 是否启用单选
     */
    private boolean isSingleCheck;
    /**
     * 当前选中的用户
     */
    private String currCheckUserCode;

    /**
     * Passed to showContacts for every page; stays null until searchContact sets it.
     */
    private String searchKey;

    /**
     * 默认选中的好友
     */
    private String[] defaultChecked = new String[]{};

    public String getCgroupCode() {
        return cgroupCode;
    }

    /**
     * Returns the live map rather than a copy, so callers see every later check and uncheck,
     * including the clear done in single-check mode.
     */
    public Map<String, EContactEntity> getCheckedUsers() {
        return checkedUsers;
    }

    /**
     * Unchecking a row replaces this array with a new one instead of changing it, so an array
     * returned earlier keeps the removed code.
     */
    public String[] getDefaultChecked() {
        return defaultChecked;
    }

    public OnBravivioContactListener getOnBravivioContactListener() {
        return onBravivioContactListener;
    }

    public OnBravivioDataListListener<EContactEntity> getOnBravivioDataListListener() {
        return onBravivioDataListListener;
    }

    public BravivioRecyclerView<EContactEntity> getRecyclerView() {
        return recyclerView;
    }

    public boolean isCheckUser() {
        return checkUser;
    }

    public boolean isLetter() {
        return isLetter;
    }

    public boolean isSingleCheck() {
        return isSingleCheck;
    }

    /**
     * Optional; when null, a row click falls through to opening user info.
     */
    private OnBravivioContactListener onBravivioContactListener;

    @Override
    protected void onAttachedToWindow() {
        // Layout is built here rather than in the constructors, so setters called after
        // construction still take effect.
        super.onAttachedToWindow();
        // The list is built once; a view attached again keeps it.
        if (recyclerView == null) {
            // Because initView runs only while recyclerView is null, a list handed in through
            // setRecyclerView before the first attach stops any layout from being inflated.
            initView();
        }
        // Paired with the unregister in onDetachedFromWindow, so it is made on every attach.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here stops onEvent from reloading a list that is no longer on screen.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives every String posted on the default bus. The two actions handled are treated alike
     * and any other string is ignored, including the conversation refresh this view posts itself.
     */
    @Subscribe
    public void onEvent(String action) {
        if (action.equals("CHAT_ACTION_DELETE_CONTACT")) {
            // The cache is cleared before loading page 1 so the reload fetches fresh contacts.
            ERequestHelper.clearContactCache();
            recyclerView.loadData(1);
        } else if (action.equals("CHAT_ACTION_REFRESH_CONTACT")) {
            ERequestHelper.clearContactCache();
            recyclerView.loadData(1);
        }
    }

    /**
     * Storing the key first and then reloading from page 1 keeps the key in place for every later
     * page.
     */
    public void searchContact(String searchKey) {
        this.searchKey = searchKey;
        recyclerView.loadData(1);
    }

    public void setCgroupCode(String cgroupCode) {
        this.cgroupCode = cgroupCode;
    }

    public void setCheckUser(boolean checkUser) {
        this.checkUser = checkUser;
    }

    /**
     * The view puts into and removes from the given map directly.
     */
    public void setCheckedUsers(Map<String, EContactEntity> checkedUsers) {
        this.checkedUsers = checkedUsers;
    }

    /**
     * Codes are matched only when a row's layout is looked up, so this should be set before rows
     * are bound.
     */
    public void setDefaultChecked(String[] defaultChecked) {
        this.defaultChecked = defaultChecked;
    }

    public void setLetter(boolean letter) {
        isLetter = letter;
    }

    public void setOnBravivioContactListener(OnBravivioContactListener onBravivioContactListener) {
        this.onBravivioContactListener = onBravivioContactListener;
    }

    public void setOnBravivioDataListListener(OnBravivioDataListListener<EContactEntity> onBravivioDataListListener) {
        this.onBravivioDataListListener = onBravivioDataListListener;
    }

    /**
     * Setting a list before the first attach skips initView entirely.
     */
    public void setRecyclerView(BravivioRecyclerView<EContactEntity> recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSingleCheck(boolean singleCheck) {
        isSingleCheck = singleCheck;
    }

    /**
     * Optional hook consulted first for both the row layout and the rendering.
     */
    private OnBravivioDataListListener<EContactEntity> onBravivioDataListListener;


    @Override
    public void getData(final int page, final PageDataCallBack<EContactEntity> callBack) {
        // The same page number is echoed to callBack so the list places the results on the page it
        // asked for.
        ERequestHelper.showContacts(getContext(), page, cgroupCode, searchKey, new SimpleHttpCallBack<List<EContactEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String errorMessage, List<EContactEntity> contactList) {
                super.onCallBackEntity(success, errorMessage, contactList);
                if (success) {
                    callBack.loadData(page, contactList);
                } else {
                    // A failed request ends the loading state without adding rows.
                    callBack.loadDone();
                }
            }
        });
    }

    @Override
    public int getItemViewLayout(final EContactEntity contact, int position, int bravivioViewType) {
        if (onBravivioDataListListener != null) {
            final int layoutId = onBravivioDataListListener.getItemViewLayout(contact, position, bravivioViewType);
            // A return of -1 or 0 means the listener declines, and the default layouts apply.
            if (layoutId != -1 && layoutId != 0) {
                return layoutId;
            }
        }
        if (bravivioViewType == BravivioViewTypeEnum.LetterView.ordinal()) {
            return R.layout.android_base_easemob_letter;
        } else if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            return com.bravivio.android.base.R.layout.android_base_item_bottom_info;
        } else {
            // Default selection is recorded lazily: a contact in defaultChecked enters
            // checkedUsers only once its row layout is asked for. Contacts without a user object
            // are never preselected.
            if (contact.getsUser() != null && ArrayUtils.contains(defaultChecked, contact.getsUser().getUserCode())) {
                checkedUsers.put(contact.getsUser().getUserCode(), contact);
            }
            return R.layout.android_base_easemob_item_contact;
        }
    }

    @Override
    public String getLetter(EContactEntity contact) {
        // Supplies the key that the letter view groups contacts under.
        return contact.getFirstLetter();
    }

    @Override
    public void onRenderView(final EContactEntity contact, int position, int bravivioViewType, BravivioViewHolder holder) {
        if (onBravivioDataListListener != null) {
            // A true return means the listener has rendered the row, so the default rendering is
            // skipped.
            if (onBravivioDataListListener.onRenderView(contact, position, bravivioViewType, holder)) {
                return;
            }
        }

        if (bravivioViewType == BravivioViewTypeEnum.LetterView.ordinal()) {
            holder.setTextView(R.id.android_base_tvLetter, contact.getFirstLetter());
        } else if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            if (isLetter) {
                // The footer reads "共N位好友". In letter mode N comes from the letter view's count,
                // and in plain mode from the list's data size.
                holder.setTextView(com.bravivio.android.base.R.id.android_base_tvInfo, "共" + bravivioLetterRecyclerView.getDataCount() + "位好友");
            } else {
                holder.setTextView(com.bravivio.android.base.R.id.android_base_tvInfo, "共" + recyclerView.getData().size() + "位好友");
            }
        } else {
            // Holders are recycled, so the checkbox may still carry another contact's state until
            // it is restored below.
            final CheckBox checkBox = holder.findViewById(R.id.android_base_checkBox);
            holder.displayImage(R.id.android_base_imgUserHead, contact.getsUser().getUserHeadImgUrl());
            holder.setTextView(R.id.android_base_userName, contact.getMarkName());
            // This listener is attached before the check state is restored at the end of this
            // method. Restoring a state that differs from the recycled checkbox therefore also
            // runs it for this row; it then finds checkedUsers already so and does nothing.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == checkedUsers.containsKey(contact.getsUser().getUserCode())) {
                        return;
                    }
                    if (isChecked) {
                        // A single check replaces the one checked before.
                        if (isSingleCheck) {
                            checkedUsers.clear();
                        }
                        checkedUsers.put(contact.getsUser().getUserCode(), contact);
                        // Remembers the last checked user so that single-check rows can be
                        // restored from it in the block below.
                        currCheckUserCode = contact.getsUser().getUserCode();
                    } else {
                        checkedUsers.remove(contact.getsUser().getUserCode());
                        // Dropping the code from defaultChecked stops getItemViewLayout from
                        // putting the user back into checkedUsers the next time the row is bound.
                        defaultChecked = ArrayUtils.removeElement(defaultChecked, contact.getsUser().getUserCode());
                        // An empty code means no current single-check user, and the restore block
                        // then leaves the checkbox alone.
                        currCheckUserCode = "";
                    }
                    // In single mode the other rows must be redrawn so the previously checked row
                    // turns off. In multi mode only the toggled row changes.
                    if (isSingleCheck) {
                        recyclerView.notifyDataChanged();
                    }
                }
            });
            View llItem = holder.onClick(R.id.android_base_llItem, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In check mode, tapping the row toggles its checkbox, and the toggle reaches
                    // the listener above. The new state is decided from the map rather than from
                    // the checkbox.
                    if (checkUser) {
                        if (checkedUsers.containsKey(contact.getsUser().getUserCode())) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                        }
                    } else {
                        if (onBravivioContactListener != null) {
                            // A true return from onContactClick consumes the click; otherwise user
                            // info opens only if that function is enabled.
                            if (onBravivioContactListener.onContactClick(contact))
                                return;
                        }
                        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                            AIntent.startUserInfo(getContext(), contact.getsUser().getUserCode());
                        }
                    }
                }
            });
            // The long-press menu is bound only when this function is enabled. Choosing its item
            // opens a confirm dialog, and confirming starts the delete request.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.长按删除好友)) {
                BravivioPopupMenu.newInstance(getContext())
                        .addItem("删除好友", new OnBravivioMenuClick() {
                            @Override
                            public void onClick(BravivioMenuItem item, View v) {
                                DialogUtils.confirm(getContext(), "删除好友", "将删除好友" + contact.getMarkName(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AIntent.doShowProgress("删除中，请稍后……");
                                        ERequestHelper.deleteContact(contact.getsUser().getUserCode(), new SimpleHttpCallBack() {
                                            @Override
                                            public void onCallBack(boolean success, String errorMessage, Object result) {
                                                super.onCallBack(success, errorMessage, result);
                                                // The progress indicator is hidden on both success
                                                // and failure.
                                                AIntent.doHideProgress();
                                                if (success) {
                                                    AIntent.doAlert("好友删除成功！");
                                                    recyclerView.loadData(1);
                                                    // After a successful delete, the list reloads from
                                                    // page 1 and the local conversation with that user
                                                    // is deleted together with its messages. The posted
                                                    // string then tells conversation lists to refresh.
                                                    EMClient.getInstance().chatManager().deleteConversation(contact.getsUser().getUserCode(), true);
                                                    EventBus.getDefault().post("action_refresh_conversation");
                                                } else {
                                                    AIntent.doAlert("好友删除失败！" + errorMessage);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .bindLongClick(llItem);
            }
            {
                // The checkbox is shown only in check mode, but its state is restored in either
                // mode.
                if (checkUser) {
                    holder.setVisibility(R.id.android_base_checkBox, View.VISIBLE);
                } else {
                    holder.setVisibility(R.id.android_base_checkBox, View.GONE);
                }
                if (isSingleCheck) {
                    // In single mode, a row is checked exactly when it is the current user. While
                    // no current user is set, the checkbox keeps the state it already had.
                    if (StringUtils.isNotEmpty(currCheckUserCode)) {
                        checkBox.setChecked(currCheckUserCode.equals(contact.getsUser().getUserCode()));
                    }
                } else {
                    // In multi mode, the checkbox mirrors checkedUsers so that a recycled row
                    // shows its own contact's state.
                    checkBox.setChecked(checkedUsers.containsKey(contact.getsUser().getUserCode()));
                }
            }
        }
    }


    /**
     * Draws thin row separators by leaving a 0.5dp gap, converted to pixels, above every item
     * except adapter position 0.
     */
    public class ContactItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            // getChildAdapterPosition returns -1 for a view being removed, and such a view also
            // gets the top gap.
            if (position != 0) {
                outRect.top = DensityUtils.dip2px(0.5f);
            }
        }

    }
}
