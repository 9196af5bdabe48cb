/*
 * Wraps a RecyclerView with a vertical linear layout and a centred empty-state TextView, and
 * drives page-by-page loading through the listener. loadData(page) hands the listener a new
 * PageDataCallBack; its answers come back through onLoadData, onLoadDone and onAppendData, which
 * update data, currPage, lastPage and loading, then refresh the adapter and the empty text. The
 * scroll listener calls checkLoadNextPage, which asks for currPage + 1 once the list cannot scroll
 * further toward pageDirection. Adapter positions run as topFinalCount fixed rows, then the data
 * rows (some marked as letter rows by letterRows), then bottomFinalCount fixed rows.
 * getBravivioViewType, getRowPosition and getRowItem map an adapter position to its kind, its
 * index within that kind and its item, and toAdapterPosition maps the other way.
 */
package com.bravivio.android.base.views.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.OnBravivioTRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分页列表：数据由 OnBravivioRecyclerDataListener 按页提供（第 1 页替换，之后的页追加），
 * 滑到尽头时自动请求下一页，直到没有更多数据；可在数据前后加固定行（FinalTopView / FinalBottomView）。
 * 每行的布局和内容也由监听者给出，行视图经 BravivioViewHolder 交给它渲染。
 */
public class BravivioRecyclerView<T> extends FrameLayout implements PageDataCallBack.OnPageDataListener<T> {

    /**
     * 滑到哪一端时加载下一页
     */
    public enum PageDirection {
        TOP, BOTTOM
    }

    /**
     * Built in code by initView rather than from XML; the getters and setters further down pass
     * straight through to it.
     */
    private RecyclerView recyclerView;

    /**
     * Only updateNoData changes its visibility; setNoData changes its text.
     */
    private TextView tvNoData;

    /**
     * An inner class, so it reads data, the fixed-row counts and the listener of this view
     * directly; nothing is copied into it.
     */
    private final RecyclerAdapter adapter = new RecyclerAdapter();

    /**
     * Indexes in this list are the "position" of data and letter rows; their adapter position is
     * topFinalCount plus the index.
     */
    private final List<T> data = new ArrayList<>();

    /**
     * While null, getItemCount reports 0 rows and loadData does nothing.
     */
    private OnBravivioRecyclerDataListener<T> onBravivioRecyclerDataListener;

    /**
     * Replaced on every loadData, so it always belongs to the most recent request.
     */
    private PageDataCallBack<T> pageDataCallBack;

    /**
     * The last page delivered, 0 before the first.
     */
    private int currPage = 0;

    /**
     * Set by loadData and cleared by onLoadData or onLoadDone; while it is true, the scroll check
     * and the posted auto-load do not start a request.
     */
    private boolean loading = false;

    /**
     * No more pages after currPage.
     */
    private boolean lastPage = false;

    /**
     * Load page 1 by itself once the listener is set.
     */
    private boolean autoLoad = true;

    /**
     * TOP asks for more when the list can no longer scroll up, BOTTOM when it can no longer scroll
     * down.
     */
    private PageDirection pageDirection = PageDirection.BOTTOM;

    /**
     * Number of FinalTopView rows placed before the data; changed only through setTopFinalCount,
     * which refreshes the whole list.
     */
    private int topFinalCount = 0;

    /**
     * Number of FinalBottomView rows placed after the data.
     */
    private int bottomFinalCount = 0;

    /**
     * Kept so that setItemPadding can remove the previous decoration before adding a new one.
     */
    private RecyclerView.ItemDecoration paddingDecoration;

    /**
     * Letter rows of the letter list; null in a plain list.
     */
    private List<Boolean> letterRows;

    public BravivioRecyclerView(Context context) {
        super(context);
        initView();
    }

    public BravivioRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        recyclerView = new RecyclerView(getContext());
        // Default layout manager; setLayoutManager can replace it, and the paging check only
        // relies on canScrollVertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Also called with 0, 0 after a layout that changed the shown rows, so a first page
                // shorter than the list asks for the next one.
                checkLoadNextPage();
            }
        });
        // Fills this view at first; setAutoHeight later switches the height between MATCH_PARENT
        // and WRAP_CONTENT.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tvNoData = new TextView(getContext());
        tvNoData.setText("暂无数据");
        tvNoData.setTextColor(Color.parseColor("#999999"));
        tvNoData.setTextSize(14);
        // Hidden until updateNoData finds a finished load with no rows at all.
        tvNoData.setVisibility(GONE);
        addView(tvNoData, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * 设置数据源；autoLoad 为 true（默认）时视图显示后自动加载第 1 页。
     * 也接受 OnBravivioTRecyclerDataListener（一种数据行有多种 view type）。
     */
    public void setOnBravivioRecyclerDataListener(OnBravivioRecyclerDataListener<T> onBravivioRecyclerDataListener) {
        this.onBravivioRecyclerDataListener = onBravivioRecyclerDataListener;
        // getItemCount goes from 0 to the real count once a listener exists, so the whole list is
        // redrawn.
        adapter.notifyDataSetChanged();
        // Posted, so setAutoLoad(false) and other settings made right after this call still count.
        post(new Runnable() {
            @Override
            public void run() {
                // Skips the load when the caller already delivered a page (currPage > 0) or
                // already started a request, so page 1 is not asked for twice.
                if (autoLoad && currPage == 0 && !loading) {
                    loadData(1);
                }
            }
        });
    }

    /**
     * 是否自动加载第 1 页（默认 true）；false 时由调用者调用 loadData(1)
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * 向数据源请求第 page 页；page 为 1 时重新开始分页
     */
    public void loadData(int page) {
        // Without a listener nothing is requested and loading stays as it was.
        if (onBravivioRecyclerDataListener == null) {
            return;
        }
        loading = true;
        // A restart from page 1 re-enables paging after the last page was reached; the old rows
        // stay on screen until onLoadData replaces them.
        if (page <= 1) {
            lastPage = false;
        }
        // Each request gets its own callback carrying its page number, which comes back in
        // onLoadData.
        pageDataCallBack = new PageDataCallBack<>(page, this);
        onBravivioRecyclerDataListener.getData(page, pageDataCallBack);
    }

    /**
     * 最近一次请求的回调（还没有请求时为第 1 页的回调），可在 getData 之外交数据或插入数据
     */
    public PageDataCallBack<T> getPageDataCallBack() {
        if (pageDataCallBack == null) {
            // Created with page 1, so data handed to it before any request replaces the list
            // rather than appending.
            pageDataCallBack = new PageDataCallBack<>(1, this);
        }
        return pageDataCallBack;
    }

    @Override
    public void onLoadData(int page, List<T> pageData, boolean isLast) {
        loading = false;
        // Page 1 (or lower) replaces the list; later pages append. Example: pages 1 and 2 with 20
        // items each give 40 rows; reloading page 1 with 15 items leaves 15.
        if (page <= 1) {
            data.clear();
        }
        data.addAll(pageData);
        // The next scroll check asks for this page + 1.
        currPage = page;
        lastPage = isLast;
        notifyDataChanged();
    }

    @Override
    public void onLoadDone() {
        loading = false;
        // Ends paging without touching the data; updateNoData now counts the load as finished even
        // if no page was ever delivered.
        lastPage = true;
        updateNoData();
    }

    @Override
    public boolean onAppendData(List<T> items, int index) {
        // index may equal data.size(), which appends at the end; an out-of-range index changes
        // nothing and returns false.
        if (index < 0 || index > data.size()) {
            return false;
        }
        data.addAll(index, items);
        // Inserts the same number of false entries into letterRows, so the new rows are data rows
        // and letter rows after them keep their data index.
        if (letterRows != null && index <= letterRows.size()) {
            letterRows.addAll(index, Collections.nCopies(items.size(), false));
        }
        // Shifted by the top fixed rows. Example: topFinalCount 1, index 0, three items: adapter
        // rows 1 to 3 are inserted.
        adapter.notifyItemRangeInserted(topFinalCount + index, items.size());
        updateNoData();
        return true;
    }

    private void checkLoadNextPage() {
        // currPage == 0 means no page has arrived yet, so scrolling never asks for page 1 by
        // itself; lastPage stops paging for good until a reload from page 1.
        if (loading || lastPage || currPage == 0 || onBravivioRecyclerDataListener == null) {
            return;
        }
        // canScrollVertically(-1) tests the top edge and (1) the bottom edge.
        int direction = pageDirection == PageDirection.TOP ? -1 : 1;
        // A list shorter than the view cannot scroll either way, so pages keep being requested
        // until it fills or the last page is reached.
        if (!recyclerView.canScrollVertically(direction)) {
            loadData(currPage + 1);
        }
    }

    /**
     * 列表数据（不含固定行）；改动后调用 notifyDataChanged()
     */
    public List<T> getData() {
        return data;
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
        updateNoData();
    }

    public void notifyItemChanged(T item) {
        // Treats the item as a data row.
        notifyItemChanged(item, BravivioViewTypeEnum.DataView.ordinal());
    }

    /**
     * @param bravivioViewType 该行的类型（BravivioViewTypeEnum 的 ordinal）
     */
    public void notifyItemChanged(T item, int bravivioViewType) {
        // indexOf compares with equals and finds only the first match; an item not in the list
        // changes nothing.
        int position = data.indexOf(item);
        if (position >= 0) {
            adapter.notifyItemChanged(toAdapterPosition(position, bravivioViewType));
        }
    }

    /**
     * 删除第 position 条数据并刷新其后的行
     */
    public void notifyItemRemoved(int position) {
        notifyItemRemoved(position, BravivioViewTypeEnum.DataView.ordinal());
    }

    /**
     * 删除第 position 条数据并刷新其后的行；只删除数据行，position 不在数据中时不做任何事
     */
    public void notifyItemRemoved(int position, int bravivioViewType) {
        // Only a DataView row at a valid data index is removed; anything else leaves the list as
        // it is.
        if (!removeData(position, bravivioViewType)) {
            return;
        }
        // For a data row this is topFinalCount + position, which does not depend on data.size(),
        // so computing it after the removal gives the row's old place.
        int adapterPosition = toAdapterPosition(position, bravivioViewType);
        adapter.notifyItemRemoved(adapterPosition);
        // Rows after it move up one place; rebinding gives them their new positions.
        adapter.notifyItemRangeChanged(adapterPosition, adapter.getItemCount() - adapterPosition);
        updateNoData();
    }

    public void notifyItemRemoved(T item, int bravivioViewType) {
        notifyItemRemoved(data.indexOf(item), bravivioViewType);
    }

    /**
     * 删除第 position 条数据并刷新整个列表（固定行里的数量等也随之更新）
     */
    public void notifyItemRemovedRefreshAll(int position, int bravivioViewType) {
        // Refreshes every row, including fixed rows that may show values derived from the data.
        if (removeData(position, bravivioViewType)) {
            notifyDataChanged();
        }
    }

    public void notifyItemRemovedRefreshAll(T item, int bravivioViewType) {
        notifyItemRemovedRefreshAll(data.indexOf(item), bravivioViewType);
    }

    private boolean removeData(int position, int bravivioViewType) {
        // Letter rows and fixed rows are never removed here, even with a valid index.
        if (bravivioViewType != BravivioViewTypeEnum.DataView.ordinal() || position < 0 || position >= data.size()) {
            return false;
        }
        data.remove(position);
        // Keeps letterRows aligned with data, so later rows keep their letter flags.
        if (letterRows != null && position < letterRows.size()) {
            letterRows.remove(position);
        }
        return true;
    }

    /**
     * Adapter position of the row at position within its kind of rows.
     */
    int toAdapterPosition(int position, int bravivioViewType) {
        // Example with topFinalCount 2 and 10 data rows: FinalTopView 1 gives 1, DataView 3 gives
        // 5, FinalBottomView 0 gives 12; LetterView falls through to the data formula.
        if (bravivioViewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            return position;
        }
        if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            return topFinalCount + data.size() + position;
        }
        return topFinalCount + position;
    }

    /**
     * 空列表（也没有固定行）时显示的文字
     */
    public void setNoData(String noData) {
        tvNoData.setText(noData);
    }

    private void updateNoData() {
        // Before the first page arrives the empty text stays hidden, unless onLoadDone already
        // ended the paging. Example: currPage 0, loading false, lastPage true, no fixed rows: the
        // text shows.
        boolean loaded = currPage > 0 || (!loading && lastPage);
        tvNoData.setVisibility(loaded && adapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    /**
     * 数据前的固定行数，行类型为 FinalTopView
     */
    public void setTopFinalCount(int topFinalCount) {
        this.topFinalCount = topFinalCount;
        // The fixed rows count toward getItemCount, so a list with fixed rows never shows the
        // empty text.
        notifyDataChanged();
    }

    /**
     * 数据后的固定行数，行类型为 FinalBottomView
     */
    public void setBottomFinalCount(int bottomFinalCount) {
        this.bottomFinalCount = bottomFinalCount;
        notifyDataChanged();
    }

    public void setPageDirection(PageDirection pageDirection) {
        this.pageDirection = pageDirection;
    }

    /**
     * true：列表高度随内容（不超过本视图），false：充满本视图
     */
    public void setAutoHeight(boolean autoHeight) {
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = autoHeight ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * 行与行之间的间距（px）
     */
    public void setItemPadding(final int itemPadding) {
        // Without removing the old decoration, repeated calls would add their offsets together.
        if (paddingDecoration != null) {
            recyclerView.removeItemDecoration(paddingDecoration);
        }
        paddingDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Puts the gap above every row but the first; a view with no adapter position (-1)
                // gets no offset.
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = itemPadding;
                }
            }
        };
        recyclerView.addItemDecoration(paddingDecoration);
    }

    public RecyclerView getSuperRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator itemAnimator) {
        recyclerView.setItemAnimator(itemAnimator);
    }

    /**
     * Used by BravivioLetterRecyclerView: which data rows are letter rows. The letter list fills it
     * for each page; removals and appends here keep it in step with the data.
     */
    void setLetterRows(List<Boolean> letterRows) {
        // Kept by reference: the letter list fills it, while onAppendData and removeData here
        // insert and remove entries in step with data.
        this.letterRows = letterRows;
    }

    private int getBravivioViewType(int adapterPosition) {
        // Example with topFinalCount 1, five data rows and two bottom rows: adapter 0 is
        // FinalTopView, 1 to 5 are data or letter rows, and 6 and 7 are FinalBottomView.
        if (adapterPosition < topFinalCount) {
            return BravivioViewTypeEnum.FinalTopView.ordinal();
        }
        int dataPosition = adapterPosition - topFinalCount;
        if (dataPosition >= data.size()) {
            return BravivioViewTypeEnum.FinalBottomView.ordinal();
        }
        // A data index with no letterRows entry is treated as an ordinary data row.
        if (letterRows != null && dataPosition < letterRows.size() && letterRows.get(dataPosition)) {
            return BravivioViewTypeEnum.LetterView.ordinal();
        }
        return BravivioViewTypeEnum.DataView.ordinal();
    }

    /**
     * Position within the row's kind: data index for data and letter rows, index among the fixed
     * rows for those.
     */
    private int getRowPosition(int adapterPosition) {
        if (adapterPosition < topFinalCount) {
            // In the example above, adapter 6 and 7 give bottom positions 0 and 1, and adapter 3
            // gives data index 2.
            return adapterPosition;
        }
        int dataPosition = adapterPosition - topFinalCount;
        if (dataPosition >= data.size()) {
            return dataPosition - data.size();
        }
        return dataPosition;
    }

    /**
     * The data item of the row; null for fixed rows.
     */
    private T getRowItem(int adapterPosition) {
        int dataPosition = adapterPosition - topFinalCount;
        // Null for both top and bottom fixed rows, so the listener gets a null item for them.
        if (dataPosition < 0 || dataPosition >= data.size()) {
            return null;
        }
        return data.get(dataPosition);
    }

    /**
     * Pairs the RecyclerView holder with the BravivioViewHolder that the listener renders into.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {

        private final BravivioViewHolder bravivioViewHolder;

        ItemHolder(View itemView) {
            super(itemView);
            // Built once for each created view and reused on every later bind.
            bravivioViewHolder = BravivioViewHolder.build(itemView);
        }
    }

    private class RecyclerAdapter extends RecyclerView.Adapter<ItemHolder> {

        /**
         * View type to the layout it inflates.
         */
        private final SparseIntArray typeLayouts = new SparseIntArray();

        @Override
        public int getItemCount() {
            // With no listener there are no rows, so getItemViewType and onBindViewHolder, which
            // call the listener, are never reached.
            if (onBravivioRecyclerDataListener == null) {
                return 0;
            }
            return topFinalCount + data.size() + bottomFinalCount;
        }

        @Override
        public int getItemViewType(int position) {
            int bravivioViewType = getBravivioViewType(position);
            T item = getRowItem(position);
            int rowPosition = getRowPosition(position);
            int layout = onBravivioRecyclerDataListener.getItemViewLayout(item, rowPosition, bravivioViewType);
            // The layout id doubles as the view type; only data rows of an
            // OnBravivioTRecyclerDataListener get a separate type, which lets one layout serve
            // several types.
            int viewType = layout;
            if (bravivioViewType == BravivioViewTypeEnum.DataView.ordinal() && onBravivioRecyclerDataListener instanceof OnBravivioTRecyclerDataListener) {
                viewType = ((OnBravivioTRecyclerDataListener<T>) onBravivioRecyclerDataListener).getItemViewType(item, rowPosition, bravivioViewType);
            }
            // RecyclerView asks getItemViewType for a position before creating a holder of that
            // type, so onCreateViewHolder finds the layout here.
            typeLayouts.put(viewType, layout);
            return viewType;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the row gets layout params from
            // the RecyclerView.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(typeLayouts.get(viewType), parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // The holder is given the adapter and the current position on each bind, because a
            // recycled view moves to other positions.
            BravivioViewHolder bravivioViewHolder = holder.bravivioViewHolder
                    .setSuperHolder(holder)
                    .setAdapter(this)
                    .setAdapterPosition(position);
            onBravivioRecyclerDataListener.onRenderView(getRowItem(position), getRowPosition(position), getBravivioViewType(position), bravivioViewHolder);
        }
    }
}
