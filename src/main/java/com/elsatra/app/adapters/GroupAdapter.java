/*
 * Shows a list of Group entries as cards that can be selected, expanded and removed. Binding fills
 * in the name, the udi and a description of several lines. It marks the selected group with a grey
 * background and a check image, and it sets the card height from the group's expanded flag. A tap
 * on the card or on the remove icon is passed to the ConfigurationActivity.BtnClickListener with
 * the group and its index. A tap on the info icon toggles expansion in place, so selection and
 * expansion state live on the Group objects in the caller's list.
 */
package com.elsatra.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.R;
import com.elsatra.app.models.Group;
import com.elsatra.app.utils.Utils;
import com.elsatra.app.views.main.ConfigurationActivity;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ItemViewHolder> {
    private List<Group> elements;
    private Context contexto;
    private ConfigurationActivity.BtnClickListener listen;
    /**
     * These are the card heights for expanded and normal rows. Each is passed through
     * Utils.getSizeDp at bind time and used as the card's layout height.
     */
    private static final int ALTO_EXPANDED = 200;
    private static final int ALTO_NORMAL = 90;


    public GroupAdapter(Context contexto, List<Group> elements, ConfigurationActivity.BtnClickListener listen) {
        this.elements = elements;
        this.listen = listen;
        this.contexto = contexto;
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group, viewGroup, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, final int position) {
        itemViewHolder.nombre.setText(elements.get(position).getName());
        itemViewHolder.udi.setText(elements.get(position).getUdi());


        String text = "";
        if (elements.get(position).getIP().equals(""))
            text = contexto.getString(R.string.udi_hint) + ": " + elements.get(position).getUdi() + "\n" + contexto.getString(R.string.login) + " " + elements.get(position).getUsername();
        else
            text = contexto.getString(R.string.udi_hint) + ": " + elements.get(position).getUdi() + "\n" + contexto.getString(R.string.login) + " " + elements.get(position).getUsername() + "\nIP:" + elements.get(position).getIP();

        itemViewHolder.descripcion.setText(text);

        // Both branches set the background, the device icon and the check image's visibility. A
        // recycled holder that last showed a selected group then loses its grey background and its
        // check mark.
        if (elements.get(position).isSelected()) {
            itemViewHolder.contenedor.setBackgroundColor(Color.parseColor("#f5f5f5"));
            itemViewHolder.device.setImageResource(R.drawable.mini_ico);
            itemViewHolder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.contenedor.setBackgroundColor(Color.parseColor("#ffffff"));
            itemViewHolder.device.setImageResource(R.drawable.mini_ico);
            itemViewHolder.selectedImage.setVisibility(View.GONE);
        }
        if (elements.get(position).isExpanded()) {
            final int factor = Utils.getSizeDp(contexto, ALTO_EXPANDED);
            // New params replace the card's existing ones: the width fills the parent, and the
            // height is the value derived from ALTO_EXPANDED or ALTO_NORMAL.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, factor);
            itemViewHolder.contenedor.setLayoutParams(params);

        } else {

            final int factor = Utils.getSizeDp(contexto, ALTO_NORMAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, factor);
            itemViewHolder.contenedor.setLayoutParams(params);

        }
        // The bound position is stored as a tag on each clickable view and read back in the
        // listeners. The index they use is therefore the one from this holder's last bind, so the
        // list must be rebound after any insertion or removal.
        itemViewHolder.contenedor.setTag(position);
        itemViewHolder.info.setTag(position);
        itemViewHolder.remove.setTag(position);
        itemViewHolder.contenedor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives both the group and its index. Any change to selection, and
                // the redraw that goes with it, is left to the listener.
                listen.onBtnClick(elements.get((Integer) v.getTag()), (Integer) v.getTag());
            }
        });

        itemViewHolder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is toggled on the shared Group object. notifyItemChanged then rebinds
                // only this row, which applies the new height through the isExpanded branch above.
                Group group = elements.get((Integer) v.getTag());
                group.setExpanded(!group.isExpanded());
                notifyItemChanged((Integer) v.getTag());
            }
        });

        itemViewHolder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is left to the listener. The adapter does not remove the element or
                // notify anything itself.
                listen.onDeleteClick(elements.get((Integer) v.getTag()), (Integer) v.getTag());
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, udi, descripcion;
        ImageView device, info, remove, selectedImage;
        LinearLayout contenedor;
        RelativeLayout rdevice;
        GifImageView gifImageView;

        /**
         * Each view from item_group is looked up once per holder, so rebinding a recycled card
         * does no further lookups.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.nombre_text);
            udi = (TextView) itemView.findViewById(R.id.udi_text);
            descripcion = (TextView) itemView.findViewById(R.id.descripcion_text);
            device = (ImageView) itemView.findViewById(R.id.device_image);
            info = (ImageView) itemView.findViewById(R.id.info_image);
            remove = (ImageView) itemView.findViewById(R.id.remove_image);
            selectedImage = (ImageView) itemView.findViewById(R.id.selected_image);
            contenedor = (LinearLayout) itemView.findViewById(R.id.lcontenedor);
            rdevice = (RelativeLayout) itemView.findViewById(R.id.relative_device);
            gifImageView = (GifImageView) itemView.findViewById(R.id.anim_gif);
        }
    }


}
