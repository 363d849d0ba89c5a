/*
 * Fills RecyclerView rows, inflated from item_device, with the name and udi of each Devicei in the
 * list. A tap on a row's container is passed to the RecycledViewOnClick listener together with
 * that row's element. The constructor keeps the caller's list reference without copying it. After
 * the caller changes that list, it must call the adapter's notify methods so the rows and the
 * captured positions stay in step.
 */
package com.elsatra.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.R;
import com.elsatra.app.components.RecycledViewOnClick;
import com.elsatra.app.models.Devicei;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    private List<Devicei> elements;
    private RecycledViewOnClick listener;

    public DeviceAdapter(List<Devicei> elements, RecycledViewOnClick listener) {
        this.elements = elements;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the returned view to the parent
        // itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_device, viewGroup, false);
        return new DeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder deviceViewHolder, final int position) {
        deviceViewHolder.nombre.setText(elements.get(position).getName());
        deviceViewHolder.udi.setText(elements.get(position).getUdi());


        // The click handler reads elements at the position captured when this row was bound. If an
        // item is inserted or removed without a rebind, a tap can report the wrong device or go
        // past the end of the list.
        deviceViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, elements.get(position));
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, udi;
        LinearLayout container;


        /**
         * The three child views are looked up once per holder, so binding a recycled row only sets
         * text and the listener.
         */
        DeviceViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.nombre);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            udi = (TextView) itemView.findViewById(R.id.udi_text);
        }
    }


}
