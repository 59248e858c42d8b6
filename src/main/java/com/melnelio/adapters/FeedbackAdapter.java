/*
 * Shows a feedback conversation in a RecyclerView and picks one of two cell layouts for each
 * message from its getWhoseMessage value. setData replaces the list wholesale, and addMessage
 * grows it one message at a time, notifying only the inserted position. Messages of any type other
 * than 0 also get a status icon chosen from their status.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.FeedbackMessageModel;
import com.melnelio.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.Holder> {
    private int theme;
    private List<FeedbackMessageModel> data;
    private LayoutInflater inflater;

    public FeedbackAdapter(Context ctx, int theme) {
        inflater = LayoutInflater.from(ctx);
        this.theme = theme;
    }

    public void setData(List<FeedbackMessageModel> data) {
        // The caller's list is kept, not copied, so later addMessage calls append to that same
        // list; null is allowed and gives a count of zero.
        this.data = data;
        notifyDataSetChanged();
    }

    public void addMessage(FeedbackMessageModel message) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(message);
        notifyItemInserted(data.size() - 1);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 uses cell_feedback_1, and any other value uses cell_feedback_2.
        View v = inflater.inflate(viewType == 0 ? R.layout.cell_feedback_1
                : R.layout.cell_feedback_2, parent, false);

        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FeedbackMessageModel mess = data.get(position);

        holder.text.setText(mess.getText());
        holder.date.setText(mess.getDate());
        // Type 0 messages stop here, so their status view is never touched.
        if (mess.getWhoseMessage() == 0) return;

        holder.status.setImageDrawable(getImgIdByStatus(mess.getStatus()));
    }

    private Drawable getImgIdByStatus(int status) {
        // Status 0 maps to ic_message_15dp, and every other status shows the opened-message icon.
        return ImageUtils.getVecorDrawable(inflater.getContext(), status == 0 ? R.drawable.ic_message_15dp : R.drawable.ic_message_opened_15dp);
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getWhoseMessage();
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    class Holder extends RecyclerView.ViewHolder {
        public ImageView status;
        public TextView text;
        public TextView date;

        public Holder(View itemView) {
            super(itemView);
            status = (ImageView) itemView.findViewById(R.id.status);
            text = (TextView) itemView.findViewById(R.id.text);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
