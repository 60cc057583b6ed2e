/*
 * Stand-in for the support library's RecyclerView (see README, "Stand-ins"): a small working list
 * that hands the scrolling and recycling on to a framework ListView, with the adapter and view
 * holder members the app calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

    /** The position of no row. */
    public static final int NO_POSITION = -1;

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                // Always passes view type 0, unlike the support RecyclerView, which passes the
                // adapter's getItemViewType.
                VH holder = convertView != null ? (VH) convertView.getTag() : onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }
    }

    public abstract static class LayoutManager {
        ListView list;
    }

    private final ListView list;
    private Adapter<?> adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignores the flag, which the support RecyclerView uses to skip relayout on adapter changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.list = list;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        // A null adapter throws here, while the support RecyclerView accepts null.
        list.setAdapter(adapter.listAdapter);
    }
}
