/*
 * Shows a list of Event objects in which an id of -1 marks a section header. A header row shows
 * only the title block, with the event's name. Every other row hides the title block and shows the
 * name and fecha in the content block. Both blocks live in the same item_event layout, so one view
 * type serves both kinds of row, and the choice is made again on every bind.
 */
package com.elsatra.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.R;
import com.elsatra.app.models.Event;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
    List<Event> elements;


    public EventAdapter(List<Event> elements) {
        this.elements = elements;

    }


    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_event, viewGroup, false);
        return new EventViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, final int position) {

        // Each branch sets the visibility of both blocks because holders are recycled. For
        // example, a holder first bound as a header at position 0 and later reused for an ordinary
        // event would keep linear_contenido hidden if only one block were changed.
        if (elements.get(position).getId() == -1) {
            eventViewHolder.linearTitle.setVisibility(View.VISIBLE);
            eventViewHolder.linearContent.setVisibility(View.GONE);
            eventViewHolder.title.setText(elements.get(position).getName());


        } else {
            eventViewHolder.linearTitle.setVisibility(View.GONE);
            eventViewHolder.linearContent.setVisibility(View.VISIBLE);

            // Only the content views get text here. The title TextView keeps whatever it last
            // held, but it stays out of sight because linear_title is GONE.
            eventViewHolder.nombre.setText(elements.get(position).getName());
            eventViewHolder.fecha.setText(elements.get(position).getFecha());
        }


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public static class EventViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, fecha, title;
        LinearLayout linearContent, linearTitle;

        /**
         * Holds references to both layout blocks and their three text views, looked up once when
         * the row is inflated.
         */
        EventViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.nombre);
            title = (TextView) itemView.findViewById(R.id.title);
            fecha = (TextView) itemView.findViewById(R.id.fecha);
            linearContent = (LinearLayout) itemView.findViewById(R.id.linear_contenido);
            linearTitle = (LinearLayout) itemView.findViewById(R.id.linear_title);
        }
    }


}
