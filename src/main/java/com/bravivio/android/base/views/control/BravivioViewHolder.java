/*
 * Wraps one list item view, finds its child views by id and caches each lookup so later calls
 * reuse it. Instances come only from build, which stores the view and its context before any
 * lookup runs. The text, click, visibility and image helpers all go through getViewById, so an id
 * missing from the layout yields null and those helpers then skip their work. The adapter,
 * position, holder and sticky setters only record values for callers to read back. Images load
 * through Glide, and a placeholder of -1 is replaced by the configured default.
 */
package com.bravivio.android.base.views.control;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.extend.glide.GlideApp;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class BravivioViewHolder {
    private View view;

    /**
     * Maps view id to the child found for it. A miss is stored too, as null, so an id absent from
     * the layout is searched only once.
     */
    private HashMap<Integer, View> views = new HashMap<>();

    public Context context;

    private boolean skipMemoryCache = false;

    private RecyclerView.ViewHolder superHolder;
    private RecyclerView.Adapter adapter;

    private int adapterPosition;

    private boolean isSticky = false;
    private String stickyKey;
    private int fixIndex;

    /**
     * Private so that every instance passes through build, which sets both view and context.
     */
    private BravivioViewHolder() {
    }

    public static BravivioViewHolder build(View view) {
        BravivioViewHolder viewHolder = new BravivioViewHolder();
        viewHolder.setView(view);
        viewHolder.context = view.getContext();
        return viewHolder;
    }

    public <T extends View> T setVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return (T) view;
    }

    public View onClick(int id, View.OnClickListener clickListener) {
        View view = getView(id);
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
        return view;
    }

    public BravivioViewHolder onLongClick(int id, View.OnLongClickListener clickListener) {
        View view = getView(id);
        if (view != null) {
            view.setOnLongClickListener(clickListener);
        }
        return this;
    }

    public boolean isSticky() {
        return isSticky;
    }

    public String getStickyKey() {
        return stickyKey;
    }

    public int getFixIndex() {
        return fixIndex;
    }

    public void setFixIndex(int fixIndex) {
        this.fixIndex = fixIndex;
    }

    public void setStickyKey(String stickyKey) {
        this.stickyKey = stickyKey;
    }

    public BravivioViewHolder setSticky(boolean isSticky) {
        // The key is the current time in milliseconds, so two calls within the same millisecond
        // get the same key.
        setSticky(String.valueOf(System.currentTimeMillis()), isSticky);
        return this;
    }

    public BravivioViewHolder setSticky(String stickyKey, boolean isSticky) {
        this.isSticky = isSticky;
        this.stickyKey = stickyKey;
        return this;
    }

    public <T extends View> T findViewById(int id) {
        return (T) getViewById(id);
    }

    public TextView setTextView(int id, Object text) {
        TextView textView = getView(id);
        // Null text leaves the current text as it is rather than clearing it.
        if (text != null && textView != null) {
            // A String is a CharSequence, so plain strings are shown literally and are not parsed
            // as HTML.
            if (text instanceof CharSequence) {
                textView.setText((CharSequence) text);
            } else {
                // Other objects, such as an Integer 5, are turned into text with String.valueOf
                // and then parsed as HTML, giving "5".
                textView.setText(Html.fromHtml(String.valueOf(text)));
            }

        }
        return textView;
    }

    public <T extends View> T getView(int id) {
        return (T) getViewById(id);
    }

    public void setView(View view) {
        this.view = view;
    }

    public RecyclerView.ViewHolder getSuperHolder() {
        return superHolder;
    }

    public BravivioViewHolder setSuperHolder(RecyclerView.ViewHolder superHolder) {
        this.superHolder = superHolder;
        return this;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public BravivioViewHolder setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public BravivioViewHolder setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
        return this;
    }

    public View getItemView() {
        return view;
    }

    public View getViewById(int id) {
        if (!views.containsKey(id)) {
            // Searches only the item view's own subtree. The result, null included, is cached for
            // later calls.
            views.put(id, view.findViewById(id));
        }

        return views.get(id);
    }

    /**
     * 隐藏item
     */
    public void hideItemView() {
        // The cast requires RecyclerView.LayoutParams; other layout params throw
        // ClassCastException.
        ViewGroup.MarginLayoutParams itemLayoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        view.setVisibility(View.GONE);
        // The item is zeroed in size as well as set to GONE.
        itemLayoutParams.height = 0;
        itemLayoutParams.width = 0;
        view.setLayoutParams(itemLayoutParams);
    }

    /**
     * 显示item
     */
    public void showItemView() {
        ViewGroup.MarginLayoutParams itemLayoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Restores fixed values of wrap-content height and match-parent width, not whatever size
        // the layout declared at first.
        itemLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        itemLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(itemLayoutParams);
    }

    /*******************加载图片相关******************************/

    public boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public void setSkipMemoryCache(boolean skipMemoryCache) {
        this.skipMemoryCache = skipMemoryCache;
    }

    public ImageView displayImage(final int id, String path) {
        // Passing -1 selects the default placeholder, and -1 for width and height means no size
        // override.
        return displayImage(id, path, -1);
    }

    public ImageView displayImage(final int id, String path, int placeDrawable) {
        return displayImage(id, path, placeDrawable, -1, -1);
    }

    public ImageView displayImage(final int id, String path, int width, int height) {
        return displayImage(id, path, -1, width, height);
    }

    public ImageView displayImage(ImageView imageView, String path) {
        return displayImage(imageView, path, -1, -1, -1);
    }

    /**
     * Sets a local resource directly, without Glide, so skipMemoryCache and the placeholder play
     * no part.
     */
    public ImageView displayImage(final int id, int drawableId) {
        ImageView imageView = getView(id);
        if (imageView == null) {
            return null;
        }
        imageView.setImageResource(drawableId);
        return imageView;
    }

    public ImageView displayImage(final int id, String path, int placeDrawable, int width, int height) {
        ImageView imageView = getView(id);
        // A missing view returns null before any load starts.
        if (imageView == null) {
            return null;
        }
        return displayImage(imageView, path, placeDrawable, width, height);
    }

    public ImageView displayImage(ImageView imageView, String path, int placeDrawable, int width, int height) {
        // A null or empty path returns at once without a request, so whatever image the view
        // already shows stays.
        if (StringUtils.isEmpty(path)) {
            return imageView;
        }
        if (placeDrawable == -1) {
            placeDrawable = AConfig.getDefaultImage();
        }
        RequestOptions requestOptions = new RequestOptions();
        // The size is overridden only when both values are positive. For example, (200, 0) loads
        // the image at its natural size.
        if (width > 0 && height > 0) {
            requestOptions = requestOptions.override(width, height);
        }
        // Uses the application context so the load is not tied to an activity, and context must be
        // set, as build ensures. The same drawable serves as placeholder, error and fallback
        // image.
        GlideApp.with(context.getApplicationContext())
                .load(path)
                .dontAnimate()
                .skipMemoryCache(skipMemoryCache)
                .placeholder(placeDrawable)
                .error(placeDrawable)
                .fallback(placeDrawable)
                .apply(requestOptions)
                .into(imageView);
        return imageView;
    }
}
