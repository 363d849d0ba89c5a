/*
 * A tour page fragment that inflates its layout, sets its title and description text, and loads an
 * intro GIF while creating its view. Its next and back buttons call TourActivity.next() and
 * back(). The host can then start, pause, resume (recontinue) or stop the current GifDrawable.
 * Because loadGif runs in onCreateView, startGif works only after the view exists. When the GIF
 * finishes its loops, onAnimationCompleted stops it.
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

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TourPage1 extends Fragment implements AnimationListener, View.OnClickListener {

    private int mPos;
    private ViewGroup view;
    private GifImageView gifImageView;
    private TextView tituloText, descripcionText;
    private LinearLayout nextButton, backButton;
    private GifDrawable gifDrawable;
    private int loopAnim;
    private boolean loop = false;
    /**
     * Starts true and loadGif sets it false, so getFirstTime returns false once onCreateView has
     * run.
     */
    private boolean firstTime = true;

    public void setPos(int position) {
        mPos = position;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_1, container, false);

        tituloText = (TextView) view.findViewById(R.id.titulo_text);
        descripcionText = (TextView) view.findViewById(R.id.descripcion_text);
        gifImageView = (GifImageView) view.findViewById(R.id.anim_gif);
        loadGif(R.mipmap.intro_small, R.mipmap.intro_loop_small);

        tituloText.setText(R.string.tour_text_title_1);
        descripcionText.setText(R.string.tour_text_description_1);

        nextButton = (LinearLayout) view.findViewById(R.id.next_button);
        backButton = (LinearLayout) view.findViewById(R.id.back_button);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return view;
    }

    public void loadGif(int anim, int loopAnim) {
        // The old drawable is stopped before the view gets a new image, so two animations never
        // run at once.
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
        loop = false;
        this.loopAnim = loopAnim;
        gifImageView.setImageResource(anim);
        // The cast relies on GifImageView decoding the GIF resource into a GifDrawable.
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        // Registering this fragment makes onAnimationCompleted run when the drawable finishes.
        gifDrawable.addAnimationListener(this);
        firstTime = false;
    }

    public boolean getFirstTime() {
        return firstTime;
    }

    public void pause() {
        if (gifDrawable != null) {
            gifDrawable.pause();
        }
    }

    public void recontinue() {
        if (gifDrawable != null) {
            gifDrawable.start();
        }
    }

    /**
     * Requires loadGif to have set gifDrawable, which happens in onCreateView; before that the
     * field is null.
     */
    public void startGif() {
        gifDrawable.start();
    }

    public void stopGif() {
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        gifDrawable.stop();
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by reference; the hosting activity must be a TourActivity for the
        // cast to hold.
        if (view == nextButton) {
            ((TourActivity) getActivity()).next();
        } else if (view == backButton) {
            ((TourActivity) getActivity()).back();
        }
    }
}
