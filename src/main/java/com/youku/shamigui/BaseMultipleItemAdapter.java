/*
 * RecyclerView adapter base that places mHeaderCount header rows before the content rows and
 * derives the view type, holder factory and item count from that split, while subclasses supply
 * the holders and the content count. For example, 2 headers and 5 content items give 7 rows:
 * positions 0 and 1 are headers and 2 to 6 are content.
 */
package com.youku.shamigui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class BaseMultipleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected LayoutInflater mLayoutInflater;
    protected Context mContext;
    protected int mHeaderCount;

    public BaseMultipleItemAdapter(Context context){
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void setHeaderCount(int headerCount){
        mHeaderCount = headerCount;
    }

    /**
     * Content rows begin at position mHeaderCount, so the content index of a row is its position
     * minus mHeaderCount.
     */
    public boolean isHeaderView(int position){
        return mHeaderCount != 0 && position < mHeaderCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == ITEM_TYPE.ITEM_TYPE_HEADER.ordinal()){
            return onCreateHeaderView(parent);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_CONTENT.ordinal()){
            return onCreateContentView(parent);
        }
        // Any view type other than the two ITEM_TYPE ordinals yields null.
        return null;
    }

    @Override
    public int getItemViewType(int position){
        return mHeaderCount != 0 && position < mHeaderCount ? ITEM_TYPE.ITEM_TYPE_HEADER.ordinal() : ITEM_TYPE.ITEM_TYPE_CONTENT.ordinal();
    }

    public abstract RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent);
    public abstract RecyclerView.ViewHolder onCreateContentView(ViewGroup parent);
    public abstract int getContentItemCount();

    @Override
    public int getItemCount(){
        return mHeaderCount+getContentItemCount();
    }

    public enum ITEM_TYPE {
        ITEM_TYPE_HEADER,   //header
        ITEM_TYPE_CONTENT   //content
    }
}
