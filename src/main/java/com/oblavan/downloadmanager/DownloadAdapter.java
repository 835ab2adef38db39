/*
 * Shows a list of download rows whose count and content come from an AdapterInterface the caller
 * supplies. The adapter itself only inflates item_download rows and keeps their views in a
 * ViewHolder. setOn prepares a RecyclerView with a linear layout, the default animator and an
 * optional divider, then attaches this adapter. Until setAdapterInterface is called, the list has
 * no items and binding does nothing.
 */
package com.oblavan.downloadmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    private Context context;
    /**
     * Source of the row count and of row binding; while it is null the list stays empty.
     */
    private AdapterInterface adapterInterface;

    public DownloadAdapter(Context context){
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's params apply, but attachToRoot is false because
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(adapterInterface != null) adapterInterface.onBindViewHolder(holder, position);
    }

    /**
     * Each call with hasDivider true adds another divider decoration to the same RecyclerView.
     */
    public void setOn(RecyclerView recyclerView, boolean hasDivider){
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if(hasDivider) recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        // The adapter is attached last, after the layout manager and animator are in place.
        recyclerView.setAdapter(this);
    }

    @Override
    public int getItemCount() {
        if(adapterInterface != null) return adapterInterface.getItemCount();
        return  0;
    }

    /**
     * Nothing is refreshed here; the list shows the new source on its next layout or notify call.
     */
    public void setAdapterInterface(AdapterInterface adapterInterface) {
        this.adapterInterface = adapterInterface;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView txtFilename, txtDownload, txtSpeed, txtStatus, txtProgress;
        ProgressBar pbProgress;
        Button btnOptions;

        /**
         * Views are looked up once per holder, so binding a recycled row does no tree search.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtFilename = itemView.findViewById(R.id.txtFilename);
            txtDownload = itemView.findViewById(R.id.txtDownload);
            txtSpeed = itemView.findViewById(R.id.txtSpeed);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtProgress = itemView.findViewById(R.id.txtProgress);
            pbProgress = itemView.findViewById(R.id.pbProgress);
            btnOptions = itemView.findViewById(R.id.btnOptions);
        }
    }

    interface AdapterInterface{
        void onBindViewHolder(@NonNull DownloadAdapter.ViewHolder holder, int position);
        int getItemCount();
    }
}
