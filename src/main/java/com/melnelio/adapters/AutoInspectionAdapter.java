/*
 * Shows inspection photo slots in a RecyclerView, reading each slot and the slot count from an
 * AutoInspectionDataInterface. A slot with an image shows its small bitmap and hides the prompt,
 * while an empty slot shows a placeholder and prompt text. The class is abstract: a subclass
 * supplies onItemClick for taps on a cell and onDeleteClick for taps on its delete icon. Each
 * callback receives the tapped view, not a position.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.inspectors.interfaces.AutoInspectionDataInterface;
import com.melnelio.model.InspectionAutoPhotoModel;

public abstract class AutoInspectionAdapter extends RecyclerView.Adapter<AutoInspectionAdapter.Holder> {

    private LayoutInflater inflater;
    private AutoInspectionDataInterface dataInterface;

    public AutoInspectionAdapter(Context ctx, AutoInspectionDataInterface dataInterface) {
        inflater=LayoutInflater.from(ctx);
        this.dataInterface=dataInterface;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v=inflater.inflate(R.layout.cell_inspection_auto,parent,false);
        // Handlers are attached when the view is created rather than on each bind, so they stay
        // with the view as it is recycled.
        v.setOnClickListener(view -> onItemClick(view));
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        InspectionAutoPhotoModel model=dataInterface.getItem(position);
        // Without a photo the cell shows the stub image, or a translucent black fill when there is
        // none, plus the prompt text: the comment, or the layout's "Сделать фото" when it is null.
        if(!model.hasImage()){
            if(model.getStubImage()!=null){
                holder.image.setImageBitmap(model.getStubImage());
            }else {
                holder.image.setImageDrawable(new ColorDrawable(Color.parseColor("#90000000")));
            }

            // Visibility is set in both branches because a recycled cell may come from a slot of
            // the other kind.
            holder.takePhotoMess.setVisibility(View.VISIBLE);
            holder.takePhotoMess.setText(model.getComment()!=null?model.getComment():"Сделать фото");
        }else {
            holder.image.setImageBitmap(model.getSmallImage());
            holder.takePhotoMess.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count is read from the data interface on every call, so the adapter holds no list of
        // its own.
        return dataInterface.getItemsCount();
    }

    public abstract void  onDeleteClick(View v);
    public abstract void  onItemClick(View v);

    class Holder extends RecyclerView.ViewHolder{

        ImageView image, delete;
        TextView takePhotoMess;

        Holder(View itemView) {
            super(itemView);
            image=itemView.findViewById(R.id.image);
            delete=itemView.findViewById(R.id.delete);
            takePhotoMess=itemView.findViewById(R.id.takePhotoMess);
            delete.setOnClickListener(view -> onDeleteClick(view));
        }
    }
}
