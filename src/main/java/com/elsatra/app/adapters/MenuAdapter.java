/*
 * ArrayAdapter that builds one menu row per HMenu, showing its name and its icon resource on a
 * white background. getView inflates a fresh row_menu view on every call and does not use the view
 * passed in for reuse. Each scroll or redraw therefore creates new rows.
 */
package com.elsatra.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsatra.app.R;
import com.elsatra.app.models.HMenu;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<HMenu> {
    private final Activity context;
    private final ArrayList<HMenu> elements;


    public MenuAdapter(Activity context, ArrayList<HMenu> elements) {
        super(context, R.layout.row_menu, elements);
        this.context = context;
        this.elements = elements;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HMenu element = elements.get(position);
        // With a null parent, any layout_ attributes on row_menu's root are not applied. The
        // ListView then gives the row default layout params.
        View rowView = View.inflate(context, R.layout.row_menu, null);
        TextView tv = (TextView) rowView.findViewById(R.id.nombre);
        tv.setText(element.getName());
        LinearLayout l = (LinearLayout) rowView.findViewById(R.id.lmenu);
        ImageView img = (ImageView) rowView.findViewById(R.id.image);
        // getIcon must return a valid drawable resource id, or setImageResource cannot load the
        // image.
        img.setImageResource(element.getIcon());

        // The background of the lmenu layout is set to white on every call, whatever the layout
        // file declares.
        l.setBackgroundColor(Color.parseColor("#FFFFFF"));

        return rowView;
    }
}
