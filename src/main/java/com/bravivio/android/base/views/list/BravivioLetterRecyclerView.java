/*
 * A list with a letter index: a BravivioRecyclerView and a wave side bar inflated from one layout.
 * The caller's listener is wrapped so that each loaded page goes through addLetterRows, which
 * inserts a letter row before each change of first letter. letterRows, a flag list the recycler
 * also holds, marks which data positions are those rows. Touching the side bar finds the first
 * letter row with a matching letter in letterRows and scrolls to it.
 */
package com.bravivio.android.base.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.R;
import com.bravivio.android.base.listener.OnBravivioLetterListener;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.control.BravivioWaveSideBarView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字母索引列表：BravivioRecyclerView 加右侧字母栏。
 * 数据按监听者给出的顺序显示，首字母变化处插入一行字母行（LetterView，行数据为该组第一条数据），
 * 触摸字母栏时滚动到该字母的字母行。
 */
public class BravivioLetterRecyclerView<T> extends FrameLayout {

    private BravivioRecyclerView<T> recyclerView;

    private OnBravivioLetterListener<T> onBravivioLetterListener;

    /**
     * For each row of the recycler's data: true for a letter row.
     */
    private final List<Boolean> letterRows = new ArrayList<>();

    public BravivioLetterRecyclerView(Context context) {
        super(context);
        initView();
    }

    public BravivioLetterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_view_letter_recycler, this);
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        recyclerView.setLetterRows(letterRows);
        BravivioWaveSideBarView sideBarView = findViewById(R.id.android_base_bravivioSideBar);
        sideBarView.setOnTouchLetterChangeListener(new BravivioWaveSideBarView.OnTouchLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                scrollToLetter(letter);
            }
        });
    }

    /**
     * 设置数据源：分页取数据、行布局、渲染（字母行的 bravivioViewType 为 LetterView）和每条数据的首字母
     */
    public void setOnBravivioLetterListener(OnBravivioLetterListener<T> onBravivioLetterListener) {
        this.onBravivioLetterListener = onBravivioLetterListener;
        recyclerView.setOnBravivioRecyclerDataListener(new OnBravivioRecyclerDataListener<T>() {
            @Override
            public void getData(int page, final PageDataCallBack<T> callBack) {
                // Only loaded pages pass through addLetterRows. Done and append calls are
                // forwarded unchanged, so appended data gets no letter rows and no flags.
                BravivioLetterRecyclerView.this.onBravivioLetterListener.getData(page, new PageDataCallBack<>(page, new PageDataCallBack.OnPageDataListener<T>() {
                    @Override
                    public void onLoadData(int loadedPage, List<T> data, boolean isLast) {
                        callBack.loadData(loadedPage, addLetterRows(loadedPage, data), isLast);
                    }

                    @Override
                    public void onLoadDone() {
                        callBack.loadDone();
                    }

                    @Override
                    public boolean onAppendData(List<T> data, int index) {
                        return callBack.appendData(data, index);
                    }
                }));
            }

            @Override
            public int getItemViewLayout(T item, int position, int bravivioViewType) {
                return BravivioLetterRecyclerView.this.onBravivioLetterListener.getItemViewLayout(item, position, bravivioViewType);
            }

            @Override
            public void onRenderView(T item, int position, int bravivioViewType, BravivioViewHolder holder) {
                BravivioLetterRecyclerView.this.onBravivioLetterListener.onRenderView(item, position, bravivioViewType, holder);
            }
        });
    }

    /**
     * The page's rows with a letter row before each change of letter; the letter flags are
     * updated to match (page 1 starts them again).
     */
    private List<T> addLetterRows(int page, List<T> pageData) {
        List<T> rows = new ArrayList<>();
        List<T> data = recyclerView.getData();
        // A later page goes on from the letter of the row shown last.
        boolean hasPrevious = page > 1 && !data.isEmpty();
        String lastLetter = hasPrevious ? onBravivioLetterListener.getLetter(data.get(data.size() - 1)) : null;
        // Flags are cleared only on page 1. Later pages add their flags after the existing ones,
        // matching rows appended after the earlier pages.
        if (page <= 1) {
            letterRows.clear();
        }
        for (T item : pageData) {
            String letter = onBravivioLetterListener.getLetter(item);
            // Page 1 with letters A, A, B gives rows A*, A, A, B*, B and flags T, F, F, T, F,
            // where * marks a letter row holding the group's first item. A page 2 that starts with
            // B adds no new letter row. StringUtils.equals treats two null letters as equal, so
            // null letters form one group.
            if (!hasPrevious || !StringUtils.equals(letter, lastLetter)) {
                rows.add(item);
                letterRows.add(true);
                hasPrevious = true;
                lastLetter = letter;
            }
            rows.add(item);
            letterRows.add(false);
        }
        return rows;
    }

    private void scrollToLetter(String letter) {
        List<T> data = recyclerView.getData();
        // Both lists bound the loop, and the first matching letter row wins. The match ignores
        // case, so "a" finds "A", and with no match nothing scrolls.
        for (int i = 0; i < data.size() && i < letterRows.size(); i++) {
            if (letterRows.get(i) && StringUtils.equalsIgnoreCase(onBravivioLetterListener.getLetter(data.get(i)), letter)) {
                // The data index is converted to an adapter position as a LetterView row before
                // being given to the layout manager.
                int position = recyclerView.toAdapterPosition(i, BravivioViewTypeEnum.LetterView.ordinal());
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.getSuperRecyclerView().scrollToPosition(position);
                }
                return;
            }
        }
    }

    public BravivioRecyclerView<T> getRecyclerView() {
        return recyclerView;
    }

    /**
     * 数据条数（不含字母行）
     */
    public int getDataCount() {
        int count = 0;
        // Rows past the end of letterRows, such as appended data, count as data. Flags T, F, F, T,
        // F give 3.
        for (int i = 0; i < recyclerView.getData().size(); i++) {
            if (i >= letterRows.size() || !letterRows.get(i)) {
                count++;
            }
        }
        return count;
    }
}
