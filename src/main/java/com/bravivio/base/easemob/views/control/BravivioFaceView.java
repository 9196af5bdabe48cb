/*
 * An emoji and sticker panel: a strip of group headers above a ViewPager with one grid page per
 * face group, plus a delete key that repeats while held and an optional more row. Groups are
 * stored as one JSON array in private SharedPreferences; the static methods parse that array,
 * change it, write it back with commit, and post groups on EventBus. An attached view registers
 * for those posts and patches its own faces list, pages and headers in onEvent, type 0 meaning add
 * or update and type -1 meaning remove. On each attach it restores the groups from storage and
 * rebuilds the pages, keeping faces and the adapter's pages in one order, while headers are found
 * by their group tag.
 */
package com.bravivio.base.easemob.views.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.extend.adapter.BravivioPageAdapter;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioFaceListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.BravivioBaseFaceView;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EFaceEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 表情列表控件
 */
public class BravivioFaceView extends BravivioBaseFaceView implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Holds one header frame and one divider per group that has items, in the order of faces.
     */
    private LinearLayout llFaceHead;
    private ViewPager viewPager;
    /**
     * Its item list holds one FaceListView per group; refreshFaceHead sorts it so page i shows
     * faces.get(i).
     */
    private BravivioPageAdapter pageAdapter;
    /**
     * Bound to the looper of the thread that constructs the view; it drives the repeating delete
     * in delRun.
     */
    private Handler handler = new Handler();
    /**
     * In-memory groups, replaced wholesale by restore on each attach; a group's index here is its
     * page index, used by onClick and markSelect.
     */
    private List<EFaceEntity> faces = new ArrayList<>();
    /**
     * Whether the more row is shown; applied by checkMoreFaceAction when set and again on each
     * attach.
     */
    private boolean more;

    /**
     * SharedPreferences file name and key of the stored JSON array of groups, shared by restore
     * and the static storage methods.
     */
    private static final String cacheGroup = "BravivioFaces";
    private static final String cacheKey = "faces";

    /**
     * Index of the highlighted header's group, or -1 before any header has been highlighted.
     */
    private int currPosition = -1;

    public BravivioFaceView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioFaceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioFaceView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflates the layout into this view and wires the buttons; no groups are loaded here, they
     * come on attach, so the pager starts empty.
     */
    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_rface_layout, this);
        findViewById(R.id.android_base_imgDel).setOnClickListener(this);
        // A long press starts the repeating delete; returning true consumes it, so no extra click
        // fires when the finger lifts.
        findViewById(R.id.android_base_imgDel).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handler.post(delRun);
                return true;
            }
        });

        // Returns false so the touch still reaches click and long-click handling; it only stops
        // the repeat when the gesture ends or is cancelled.
        findViewById(R.id.android_base_imgDel).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacks(delRun);
                }
                return false;
            }
        });

        llFaceHead = findViewById(R.id.android_base_llFaceHead);
        viewPager = findViewById(R.id.android_base_viewPager);
        pageAdapter = new BravivioPageAdapter();
        viewPager.setAdapter(pageAdapter);
        // Highlighting follows page changes, whether they come from a swipe or from a header click
        // calling setCurrentItem.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                markSelect(position);
            }
        });
        findViewById(R.id.android_base_imgMore).setOnClickListener(this);
    }

    /**
     * Repeats a delete every 30 ms while the delete button is held. The first run is posted by the
     * long click; ACTION_UP or ACTION_CANCEL removes the pending run, which stops the loop, and so
     * does a detach.
     */
    private Runnable delRun = new Runnable() {
        @Override
        public void run() {
            // Reuses the delete click path, so each tick calls onFaceDelete once, roughly 33 times
            // a second while the button is held.
            onClick(findViewById(R.id.android_base_imgDel));
            handler.postDelayed(delRun, 30);
        }
    };

    /**
     * Reorders faces in place by getSortIndex, so the collect group, given sortIndex -99, is
     * placed ahead of groups with higher values.
     */
    private void sortFace() {
        Collections.sort(faces, new Comparator<EFaceEntity>() {
            @Override
            public int compare(EFaceEntity o1, EFaceEntity o2) {
                if (o1.getSortIndex() < o2.getSortIndex())
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Receives groups posted by the static storage methods on the posting thread, as no thread
     * mode is given; any type other than 0 or -1 changes nothing here.
     */
    @Subscribe
    public void onEvent(EFaceEntity faceEntity) {
        if (faceEntity.getType() == 0) {
            // Matching is by faceCode, since the posted entity is a fresh parse from storage and
            // not the instance this view holds; the held one is updated in place.
            EFaceEntity entity = checkFace(faceEntity.getFaceCode());
            if (entity != null) {
                entity.update(faceEntity);
                int index = faces.indexOf(entity);
                // A group emptied by the update loses its header here; refreshFaceHead also asks
                // storage to remove it, which posts a type -1 event that EventBus then delivers to
                // this method.
                if (entity.getFaceItems().size() == 0) {
                    refreshFaceHead();
                    markSelect(0);
                }
                // Only the page on screen is reloaded; loadData(1) refetches through
                // FaceListView.getData, which reads the updated entity's items.
                if (index == viewPager.getCurrentItem()) {
                    ((BravivioRecyclerView) pageAdapter.getItems().get(index)).loadData(1);
                }
            } else {
                // A new group is appended without sorting, so its page and header go last and keep
                // the same index as in faces until the next refreshFaceHead.
                faces.add(faceEntity);

                FaceListView faceListView = new FaceListView(getContext());
                faceListView.setFaceEntity(faceEntity);
                pageAdapter.getItems().add(faceListView);
                pageAdapter.notifyDataSetChanged();

                buildFaceHeadView(faceEntity);
            }
        } else if (faceEntity.getType() == -1) {
            // Only the first group with the code is removed, and its page is dropped at the same
            // index i, which relies on pages and faces sharing one order.
            List<EFaceEntity> del = new ArrayList<>();
            for (int i = 0; i < faces.size(); i++) {
                if (faces.get(i).getFaceCode().equals(faceEntity.getFaceCode())) {
                    del.add(faces.get(i));
                    removeFaceView(i);
                    break;
                }
            }
            if (del.size() > 0) {
                faces.removeAll(del);
                refreshFaceHead();
                markSelect(0);
            }
        }
        // Stops EventBus from passing this event on to subscribers after this one.
        EventBus.getDefault().cancelEventDelivery(faceEntity);
    }

    /**
     * Setting the adapter again makes the ViewPager tear down and recreate its pages, so the
     * removed FaceListView does not stay on screen.
     */
    public void removeFaceView(int pos) {
        pageAdapter.getItems().remove(pos);
        viewPager.setAdapter(pageAdapter);
    }

    /**
     * Maps the more flag to the visibility of the more row.
     */
    private void checkMoreFaceAction() {
        if (more) {
            findViewById(R.id.android_base_llMore).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.android_base_llMore).setVisibility(GONE);
        }
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
        checkMoreFaceAction();
    }

    /**
     * Replaces faces with a fresh parse of storage; a missing key yields null, which becomes an
     * empty list and so an empty panel.
     */
    private void restore() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cacheFaces = sharedPreferences.getString(cacheKey, null);

        List<EFaceEntity> faces = JSON.parseArray(cacheFaces, EFaceEntity.class);
        if (faces == null) {
            faces = new ArrayList<>();
        }
        this.faces = faces;
        // Pages are built in this order, so it must be the order refreshFaceHead gives the headers.
        sortFace();
    }

    /**
     * Builds one FaceListView per restored group, then sorts pages and headers and highlights the
     * first group.
     */
    private void initFace() {
        try {
            if (faces == null) return;

            // A view attached again builds its pages anew from the groups just restored.
            pageAdapter.getItems().clear();
            for (EFaceEntity faceEntity : faces) {
                // For small-face groups with the recent-use feature on, items become use@, the
                // recent paths, all@, then the group's own faces: recent [a, b] and items [x] give
                // [use@, a, b, all@, x]. The markers go on entities restore just created, so
                // repeated attaches do not stack them.
                if (faceEntity.isSmallFace() && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.常用表情记录)) {
                    List<String> faceList = BravivioFaceView.getUseFace();
                    if (faceList.size() > 0) {
                        faceEntity.getFaceItems().add(0, "all@");
                        faceEntity.getFaceItems().addAll(0, faceList);
                        faceEntity.getFaceItems().add(0, "use@");
                    }
                }

                FaceListView faceListView = new FaceListView(getContext());
                faceListView.setFaceEntity(faceEntity);
                pageAdapter.getItems().add(faceListView);
            }
            pageAdapter.notifyDataSetChanged();
            refreshFaceHead();
            markSelect(0);
        } catch (Exception e) {

        }
    }

    /**
     * 常用表情
     */
    public static void addUseFace(String filePath) {
        // Puts a path first in the recent list, kept at most 21 long; a path already present
        // returns early and keeps its old place. With 21 stored, a new path pushes the count to 22
        // and the last, oldest one is cut.
        List<String> faceList = getUseFace();
        if (faceList.contains(filePath)) return;

        faceList.add(0, filePath);
        if (faceList.size() > 21) {
            faceList = faceList.subList(0, 21);
        }
        BaseAppUtils.setCacheValue("UseFace", JSON.toJSONString(faceList));
    }

    /**
     * 常用表情
     */
    public static void addUseFace(List<String> list) {
        // Moves the given paths to the front in their given order, dropping earlier copies first,
        // then cuts to 21: stored [a, b, c] with list [c, d] becomes [c, d, a, b].
        List<String> faceList = getUseFace();
        faceList.removeAll(list);

        faceList.addAll(0, list);
        if (faceList.size() > 21) {
            faceList = faceList.subList(0, 21);
        }
        BaseAppUtils.setCacheValue("UseFace", JSON.toJSONString(faceList));
    }

    /**
     * 获取常用表情
     */
    public static List<String> getUseFace() {
        // Defaults to an empty JSON array, so a missing cache entry gives an empty list rather
        // than null.
        String cacheFaces = BaseAppUtils.getCacheValue("UseFace", "[]");
        List<String> fileList = JSON.parseArray(cacheFaces, String.class);
        return fileList;
    }

    /**
     * Adds paths to the group with code CollectFace, which addFaceItem creates on first use.
     */
    public static void addCollectFaceItem(Context context, String... filePaths) {
        addFaceItem(context, "CollectFace", filePaths);
    }

    public static void removeCollectFaceItem(Context context, String... filePaths) {
        removeFaceItem(context, "CollectFace", filePaths);
    }

    private static String formatPath(String filePath) {
        if (filePath.startsWith("http://") || filePath.startsWith("https://") || filePath.startsWith("assets://") || filePath.startsWith("file://")) {
            return filePath;
        }
        return "file://" + filePath;
    }

    /**
     * Appends the formatted paths to each stored group with this code, duplicates included, and
     * posts it as type 0; with no match, a new 4-column, 2-row group is created and posted. The
     * whole list is then written back synchronously with commit.
     */
    public static void addFaceItem(Context context, String faceCode, String... filePaths) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cacheFaces = sharedPreferences.getString(cacheKey, null);

        List<EFaceEntity> faces = JSON.parseArray(cacheFaces, EFaceEntity.class);
        if (faces == null) {
            faces = new ArrayList<>();
        }
        boolean isEmpty = true;
        for (EFaceEntity faceEntity : faces) {
            if (faceEntity.getFaceCode().equals(faceCode)) {
                faceEntity.setType(0);
                for (String filePath : filePaths) {
                    faceEntity.getFaceItems().add(formatPath(filePath));
                }
                EventBus.getDefault().post(faceEntity);
                isEmpty = false;
            }
        }
        if (isEmpty) {
            EFaceEntity faceEntity = new EFaceEntity();
            faceEntity.setFaceCode(faceCode);
            faceEntity.setColumnCount(4);
            faceEntity.setRowCount(2);
            // The collect group gets a low sortIndex so it sorts ahead of groups with higher
            // values, and a bundled header icon.
            if (faceCode.equals("CollectFace")) {
                faceEntity.setSortIndex(-99);
                faceEntity.setFaceHead("file:///android_asset/collect/collect_head.png");
            }
            for (String filePath : filePaths) {
                faceEntity.getFaceItems().add(formatPath(filePath));
            }
            faces.add(faceEntity);
            EventBus.getDefault().post(faceEntity);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faces));
        editor.commit();
    }

    /**
     * Each matching group is posted as type 0 even when none of the paths were in it; a group left
     * empty is then dropped from an open view by onEvent.
     */
    public static void removeFaceItem(Context context, String faceCode, String... filePaths) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cacheFaces = sharedPreferences.getString(cacheKey, null);

        List<EFaceEntity> faces = JSON.parseArray(cacheFaces, EFaceEntity.class);
        if (faces == null) {
            faces = new ArrayList<>();
        }
        for (EFaceEntity faceEntity : faces) {
            if (faceEntity.getFaceCode().equals(faceCode)) {
                faceEntity.setType(0);
                for (String filePath : filePaths) {
                    faceEntity.getFaceItems().remove(filePath);
                }
                EventBus.getDefault().post(faceEntity);
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faces));
        editor.commit();
    }

    /**
     * A code already stored is merged with update and not posted, so an attached view keeps its
     * old copy until its next attach. Only new groups are posted, carrying whatever type the
     * caller set, and onEvent acts on them only for type 0 or -1.
     */
    public static void addFace(Context context, EFaceEntity... faceEntities) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cacheFaces = sharedPreferences.getString(cacheKey, null);

        List<EFaceEntity> faces = JSON.parseArray(cacheFaces, EFaceEntity.class);
        if (faces == null) {
            faces = new ArrayList<>();
        }
        for (EFaceEntity faceEntity : faceEntities) {
            boolean isEmpty = true;
            for (EFaceEntity fe : faces) {
                if (fe.getFaceCode().equals(faceEntity.getFaceCode())) {
                    isEmpty = false;
                    fe.update(faceEntity);
                    break;
                }
            }
            if (isEmpty) {
                faces.add(faceEntity);
                EventBus.getDefault().post(faceEntity);
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faces));
        editor.commit();
    }

    /**
     * Marks the first stored group for each code as type -1 and posts it, so attached views drop
     * its page and header, then deletes it from storage; codes with no match are skipped.
     */
    public static void removeFace(Context context, String... faceCodes) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cacheFaces = sharedPreferences.getString(cacheKey, null);

        List<EFaceEntity> faces = JSON.parseArray(cacheFaces, EFaceEntity.class);
        if (faces == null) {
            faces = new ArrayList<>();
        }
        List<EFaceEntity> del = new ArrayList<>();
        for (String faceCode : faceCodes) {
            for (EFaceEntity faceEntity : faces) {
                if (faceEntity.getFaceCode().equals(faceCode)) {
                    faceEntity.setType(-1);
                    del.add(faceEntity);
                    EventBus.getDefault().post(faceEntity);
                    break;
                }
            }
        }
        faces.removeAll(del);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faces));
        editor.commit();
    }

    /**
     * Returns a group parsed from storage, not the instance a view holds, so changing it touches
     * neither; null when no group has the code.
     */
    public static EFaceEntity getFace(Context context, String faceCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cacheFaces = sharedPreferences.getString(cacheKey, null);

        List<EFaceEntity> faces = JSON.parseArray(cacheFaces, EFaceEntity.class);
        if (faces == null) {
            faces = new ArrayList<>();
        }
        for (EFaceEntity faceEntity : faces) {
            if (faceEntity.getFaceCode().equals(faceCode)) {
                return faceEntity;
            }
        }
        return null;
    }


    /**
     * Rebuilds the header strip from scratch and reorders pages to match faces; the old headers
     * are gone, so its callers follow it with markSelect(0) to highlight again.
     */
    public void refreshFaceHead() {
        llFaceHead.removeAllViews();
        // Headers follow ascending sortIndex, and the pages follow the same order, so a group's
        // header and page keep its index in faces.
        sortFace();
        // Pages are ordered by where their entity sits in the freshly sorted faces: for faces [A,
        // B], pages [B, A] become [A, B].
        Collections.sort(pageAdapter.getItems(), new Comparator<View>() {
            @Override
            public int compare(View o1, View o2) {
                return faces.indexOf(((FaceListView) o1).faceEntity) - faces.indexOf(((FaceListView) o2).faceEntity);
            }
        });
        pageAdapter.notifyDataSetChanged();
        List<String> emptyCodes = new ArrayList<>();
        for (EFaceEntity faceEntity : faces) {
            // Empty groups get no header and are deleted from storage after the loop, as the
            // deletion can reach onEvent at once, which removes them from faces.
            if (faceEntity.getFaceItems().size() == 0) {
                emptyCodes.add(faceEntity.getFaceCode());
                continue;
            }
            buildFaceHeadView(faceEntity);
        }
        if (emptyCodes.size() > 0) {
            // Passed as an array because removeFace takes varargs codes.
            BravivioFaceView.removeFace(getContext(), emptyCodes.toArray(new String[0]));
        }
    }

    /**
     * Builds one header: a clickable frame tagged with its group and given the shared face_head
     * id, which onClick uses to tell headers from the buttons while markSelect finds it by tag.
     * The 60dp-wide icon has 10dp padding and Glide loads it at 20dp; a 0.5dp divider follows.
     */
    private void buildFaceHeadView(EFaceEntity faceEntity) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frameLayout.setTag(faceEntity);
        frameLayout.setId(R.id.android_base_face_head);
        ViewUtils.setViewSelectableItemBackground(frameLayout);
        frameLayout.setClickable(true);
        frameLayout.setOnClickListener(this);
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dip2px(60), LinearLayout.LayoutParams.MATCH_PARENT));
        int padding = DensityUtils.dip2px(10);
        imageView.setPadding(padding, padding, padding, padding);
        int width = DensityUtils.dip2px(20);
        GlideApp.with(getContext().getApplicationContext()).load(faceEntity.getFaceHead())
                .override(width, width).into(imageView);
        frameLayout.addView(imageView);

        View line = new View(getContext());
        line.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dip2px(0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
        line.setBackgroundColor(Color.parseColor("#E7E7E7"));

        llFaceHead.addView(frameLayout);
        llFaceHead.addView(line);
    }

    /**
     * Required by the listener interface; page selection is handled by the listener added in
     * initView.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Highlights the header of faces.get(position) and restores the selectable background of the
     * one at currPosition. Out-of-range positions and groups with no header return early without
     * changing currPosition, and the range check on currPosition covers a list that has shrunk
     * since.
     */
    private void markSelect(int position) {
        if (position >= faces.size()) {
            return;
        }
        View view = findViewWithTag(faces.get(position));
        if (view == null) return;
        view.setBackgroundColor(Color.parseColor("#f6f6f6"));

        if (currPosition != position && currPosition != -1 && currPosition <= faces.size() - 1) {
            View oldView = findViewWithTag(faces.get(currPosition));
            ViewUtils.setViewSelectableItemBackground(oldView);
        }
        currPosition = position;
    }


    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns the live list, not a copy; page and header order depend on it.
     */
    public List<EFaceEntity> getFaces() {
        return faces;
    }

    @Override
    public OnBravivioFaceListener getOnBravivioFaceListener() {
        return onBravivioFaceListener;
    }

    @Override
    public void setOnBravivioFaceListener(OnBravivioFaceListener onBravivioFaceListener) {
        this.onBravivioFaceListener = onBravivioFaceListener;
    }

    /**
     * A header switches to its group's page by index in faces, and the page change then moves the
     * highlight; the delete and more buttons only forward to the listener, which may be null.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.android_base_face_head) {
            EFaceEntity faceEntity = (EFaceEntity) v.getTag();
            viewPager.setCurrentItem(faces.indexOf(faceEntity));
        } else if (v.getId() == R.id.android_base_imgDel) {
            if (onBravivioFaceListener != null) {
                onBravivioFaceListener.onFaceDelete();
            }
        } else if (v.getId() == R.id.android_base_imgMore) {
            if (onBravivioFaceListener != null) {
                onBravivioFaceListener.onMoreFace();
            }
        }
    }

    /**
     * Returns the first in-memory group with this code, or null; unlike getFace it returns the
     * instance this view shows.
     */
    public EFaceEntity checkFace(String faceCode) {
        for (EFaceEntity faceEntity : faces) {
            if (faceEntity.getFaceCode().equals(faceCode)) {
                return faceEntity;
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so it is made on every attach, before
        // the pages are built.
        EventBus.getDefault().register(this);
        checkMoreFaceAction();
        // restore must come before initFace, which builds its pages from the faces that restore
        // loads.
        restore();
        initFace();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a delete repeat still queued when the view is detached while the button is held.
        handler.removeCallbacks(delRun);
        EventBus.getDefault().unregister(this);
    }

    /**
     * One grid page for a single group; as an inner class it reports clicks through the outer
     * view's onBravivioFaceListener.
     */
    public class FaceListView extends BravivioRecyclerView<String> implements OnBravivioRecyclerDataListener<String> {

        /**
         * Must be set through setFaceEntity before data loads, since getData, the span lookup and
         * rendering all read it.
         */
        private EFaceEntity faceEntity;

        public FaceListView(@NonNull Context context) {
            super(context);
            initView();
        }

        public void initView() {
            setOnBravivioRecyclerDataListener(this);
            // Keeps up to 50 off-screen item views cached, so scrolling back to them needs no
            // rebinding.
            getSuperRecyclerView().setItemViewCacheSize(50);
        }

        @Override
        public void getData(int page, PageDataCallBack<String> pageDataCallBack) {
            // Hands over the group's whole item list in one call, markers included, whatever the
            // page number.
            pageDataCallBack.loadData(faceEntity.getFaceItems(), true);
        }

        public void setFaceEntity(EFaceEntity faceEntity) {
            this.faceEntity = faceEntity;
            // Grid width is the group's column count; markers fill a row and faces take one cell,
            // so with 4 columns use@ has a row to itself and the next four recent paths share the
            // row below.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), faceEntity.getColumnCount());
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    String path = getData().get(position);
                    if (path.equals("all@") || path.equals("use@")) {
                        return FaceListView.this.faceEntity.getColumnCount();
                    } else {
                        return 1;
                    }
                }
            });
            getSuperRecyclerView().setLayoutManager(gridLayoutManager);
        }

        @Override
        public int getItemViewLayout(String path, int position, int bravivioViewType) {
            // Only small groups carry markers, so only they check for them; large groups use one
            // layout for every item.
            if (faceEntity.isSmallFace()) {
                if (path.equals("all@") || path.equals("use@")) {
                    return R.layout.android_base_easemob_view_item_face_small_head;

                } else {
                    return R.layout.android_base_easemob_view_item_face_small;
                }
            } else {
                return R.layout.android_base_easemob_view_item_face_normal;
            }
        }

        @Override
        public void onRenderView(final String path, int position, int bravivioViewType, BravivioViewHolder helper) {
            ImageView imgFace = helper.findViewById(R.id.android_base_imgFace);
            if (faceEntity.isSmallFace()) {
                // Marker rows set only a title and return before any image, menu or click is
                // bound.
                if (path.equals("all@")) {
                    helper.setTextView(R.id.android_base_tvTitle, "全部表情");
                    return;
                } else if (path.equals("use@")) {
                    helper.setTextView(R.id.android_base_tvTitle, "常用表情");
                    return;
                }
                int width = DensityUtils.dip2px(20);
                GlideApp.with(getContext().getApplicationContext()).load(path)
                        .override(width, width).into(imgFace);
            } else {
                int width = DensityUtils.dip2px(50);
                GlideApp.with(getContext().getApplicationContext()).load(path)
                        .override(width, width).into(imgFace);
            }
            // Collect groups get a long-press menu that removes the face through storage; the
            // resulting type 0 event reloads this page while it is on screen.
            if (faceEntity.isCollectFace()) {
                BravivioPopupMenu.newInstance(getContext())
                        .addItem("移除表情", new OnBravivioMenuClick() {
                            @Override
                            public void onClick(BravivioMenuItem item, View view) {
                                BravivioFaceView.removeCollectFaceItem(getContext(), path);
                            }
                        })
                        .bindLongClick(imgFace);

            }
            imgFace.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onBravivioFaceListener != null) {
                        // Small faces pass their path unchanged. Large ones are reported as a file
                        // path: a file URI is stripped to its local path, and anything else is
                        // fetched through Glide as a cached File whose absolute path is reported
                        // once ready, while a failed load reports nothing.
                        if (faceEntity.isSmallFace()) {
                            onBravivioFaceListener.onFaceClick(path, faceEntity.isSmallFace());
                        } else {
                            if (path.startsWith("file://")) {
                                onBravivioFaceListener.onFaceClick(path.replace("file://", ""), faceEntity.isSmallFace());

                            } else {
                                GlideApp.with(getContext().getApplicationContext())
                                        .asFile()
                                        .load(path).listener(new RequestListener<File>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {

                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                        onBravivioFaceListener.onFaceClick(resource.getAbsolutePath(), faceEntity.isSmallFace());
                                        return false;
                                    }
                                }).submit();
                            }
                        }
                    }
                }
            });
        }

    }
}
