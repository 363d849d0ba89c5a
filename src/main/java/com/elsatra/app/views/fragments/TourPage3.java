/*
 * A static tour page without animation: it inflates its layout, sets its title and description
 * strings, and routes clicks on the next and back buttons to TourActivity.next() and back(). It
 * keeps no drawable state, so the host has nothing to load, pause or stop on it.
 */
package com.elsatra.app.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elsatra.app.R;
import com.elsatra.app.views.init.TourActivity;

public class TourPage3 extends Fragment implements View.OnClickListener {

    private ViewGroup view;
    private TextView tituloText, descripcionText;
    private LinearLayout nextButton, backButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_3, container, false);

        tituloText = (TextView) view.findViewById(R.id.titulo_text);
        descripcionText = (TextView) view.findViewById(R.id.descripcion_text);

        tituloText.setText(R.string.tour_text_title_3);
        descripcionText.setText(R.string.tour_text_description_3);

        nextButton = (LinearLayout) view.findViewById(R.id.next_button);
        backButton = (LinearLayout) view.findViewById(R.id.back_button);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Clicks are compared by reference with the stored buttons, so clicks on any other view do
        // nothing; the hosting activity must be a TourActivity for the cast.
        if (view == nextButton) {
            ((TourActivity) getActivity()).next();
        } else if (view == backButton) {
            ((TourActivity) getActivity()).back();
        }
    }
}
