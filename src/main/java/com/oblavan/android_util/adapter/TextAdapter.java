/*
 * Shows a list of strings in a RecyclerView, one TextView per row from text_adapter_item_layout.
 * Each holder, when created, gets margins from itemSeparation and one pass through the
 * TextViewHandler. Each bind sets the text and then calls OnBindText. setOn attaches the adapter
 * with a vertical linear layout.
 */
package com.oblavan.android_util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.android_util.R;

import java.util.ArrayList;
import java.util.List;

public class TextAdapter extends RecyclerView.Adapter<TextAdapter.ViewHolder> {

    /**
     * As an inner class, the holder reads itemSeparation and textViewHandler when it is built, so
     * later changes to them affect only holders made afterwards.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;


        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 3 at the sides and itemSeparation above and below, so two
            // neighbouring rows sit 10 px apart with the default of 5.
            params.setMargins(3, itemSeparation, 3, itemSeparation);
            text.setLayoutParams(params);

            if (textViewHandler != null)
                textViewHandler.handleTextView(text);
        }
    }

    private Context context;
    private int itemSeparation;
    private List<String> textList;
    private TextViewHandler textViewHandler;
    private OnBindText onBindText;

    public List<String> getTextList() {
        return textList;
    }

    /**
     * The list is held, not copied, so binding and getItemCount read whatever the caller later
     * puts in it.
     */
    public void setTextList(List<String> textList) {
        this.textList = textList;
    }

    public TextAdapter(List<String> textList, Context context) {
        this.textList = textList;
        this.context = context;
        this.itemSeparation = 5;
    }

    public TextAdapter(Context context) {
        this.context = context;
        this.itemSeparation = 5;
        this.textList = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.text_adapter_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes textList directly and must be below getItemCount.
        holder.text.setText(textList.get(position));
        if (this.onBindText != null)
            this.onBindText.onBind(holder.text);
    }

    @Override
    public int getItemCount() {
        return textList.size();
    }

    public void setTextViewHandler(TextViewHandler textViewHandler) {
        this.textViewHandler = textViewHandler;
    }

    public void setOnBindText(OnBindText onBindText) {
        this.onBindText = onBindText;
    }

    /**
     * Calling this more than once with decoration true stacks another divider each time, as
     * addItemDecoration adds rather than replaces.
     */
    public void setOn(RecyclerView recyclerView, boolean decoration) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (decoration) {
            recyclerView.addItemDecoration(
                    new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }
        recyclerView.setAdapter(this);
    }

    public void setItemSeparation(int separation) {
        this.itemSeparation = separation;
    }

    public interface TextViewHandler {
        public void handleTextView(TextView textView);
    }

    interface OnBindText {
        public void onBind(TextView textView);
    }
}
