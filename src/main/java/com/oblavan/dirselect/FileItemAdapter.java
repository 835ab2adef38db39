/*
 * A RecyclerView adapter that only inflates rows and holds their views. Item count and binding are
 * delegated to an AdapterInterface supplied by the owner. Until that interface is set, the adapter
 * reports zero items and binds nothing, so set it before attaching the adapter or notify the
 * adapter afterwards. setOn prepares a vertical linear list with the default animator and an
 * optional divider, then attaches this adapter to it.
 */
package com.oblavan.dirselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FileItemAdapter extends RecyclerView.Adapter<FileItemAdapter.ViewHolder> {

    /**
     * Contract the owner implements. getItemCount and onBindViewHolder must read the same data, or
     * binding can index past its end.
     */
    interface AdapterInterface {
        int getItemCount();
        void onBindViewHolder(ViewHolder holder, int position);
    }

    private Context context;
    private AdapterInterface adapterInterface;

    public FileItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Looks up one row's child views once, so binding does not repeat findViewById on every
     * scroll.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        TextView txtSize;
        TextView txtDate;
        TextView txtIcon;
        ImageView imgThumb;

        public ViewHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txtName);
            txtSize = itemView.findViewById(R.id.txtSize);
            txtDate = itemView.findViewById(R.id.txtDate);
            txtIcon = itemView.findViewById(R.id.txtIcon);
            imgThumb = itemView.findViewById(R.id.imgThumb);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds rows itself. The parent is passed only
        // so the row gets matching layout params.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.file_item_layout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(adapterInterface != null) {
            adapterInterface.onBindViewHolder(holder, position);
        }
    }

    /**
     * Afterwards the view's layout manager is a LinearLayoutManager, which lets callers cast
     * getLayoutManager().
     */
    public void setOn(RecyclerView recyclerView, boolean divider) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if(divider) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }
        recyclerView.setAdapter(this);
    }

    @Override
    public int getItemCount() {
        // With no delegate set, the list shows as empty.
        return adapterInterface != null ? adapterInterface.getItemCount() : 0;
    }

    public void setAdapterInterface(AdapterInterface adapterInterface) {
        this.adapterInterface = adapterInterface;
    }

}
