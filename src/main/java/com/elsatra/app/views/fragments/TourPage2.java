/*
 * A tour page fragment that shows its text and buttons but loads no GIF in onCreateView. The host
 * calls loadGif with an intro resource and a loop resource, then startGif. When the intro
 * completes, onAnimationCompleted swaps in the loop resource once, guarded by the loop flag, and
 * plays it with a loop count of 1000. stopGif also clears the image. The next and back buttons
 * route to TourActivity.next() and back().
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

public class TourPage2 extends Fragment implements AnimationListener, View.OnClickListener {

    private int mPos;
    private ViewGroup view;
    private GifImageView gifImageView;
    private TextView tituloText, descripcionText;
    private LinearLayout nextButton, backButton;
    private GifDrawable gifDrawable;
    private int loopAnim;
    private boolean loop = false;

    public void setPos(int position) {
        mPos = position;
    }

    public int getPos() {
        return mPos;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_2, container, false);

        tituloText = (TextView) view.findViewById(R.id.titulo_text);
        descripcionText = (TextView) view.findViewById(R.id.descripcion_text);
        gifImageView = (GifImageView) view.findViewById(R.id.anim_gif);

        tituloText.setText(R.string.tour_text_title_2);
        descripcionText.setText(R.string.tour_text_description_2);

        nextButton = (LinearLayout) view.findViewById(R.id.next_button);
        backButton = (LinearLayout) view.findViewById(R.id.back_button);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return view;
    }

    public void loadGif(int anim, int loopAnim) {
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
        // Resetting loop lets the next intro completion swap in the loop animation again.
        loop = false;
        this.loopAnim = loopAnim;
        // Before onCreateView the view is null, so only the old drawable is stopped and
        // gifDrawable keeps its previous value.
        if (gifImageView != null) {
            gifImageView.setImageResource(anim);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
        }
    }

    /**
     * Requires a prior loadGif after the view exists; otherwise gifDrawable may be null.
     */
    public void startGif() {
        gifDrawable.start();
    }

    public void stopGif() {
        if (gifDrawable != null) {
            gifDrawable.stop();
            // Resource 0 clears the image, but gifDrawable still refers to the stopped drawable,
            // so a later startGif restarts it off-screen.
            gifImageView.setImageResource(0);
        }
    }

    public void pause() {
        if (gifDrawable != null) {
            gifDrawable.pause();
        }
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        // The flag makes the swap happen once; when the loop animation itself completes, loop is
        // already true and nothing happens.
        if (!loop) {
            gifDrawable.stop();
            loop = true;
            gifImageView.setImageResource(loopAnim);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            // The new drawable needs its own listener, otherwise its completion would never reach
            // this method.
            gifDrawable.addAnimationListener(this);
            gifDrawable.setLoopCount(1000);
            gifDrawable.start();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are matched by reference against the stored buttons; the host must be a
        // TourActivity.
        if (view == nextButton) {
            ((TourActivity) getActivity()).next();
        } else if (view == backButton) {
            ((TourActivity) getActivity()).back();
        }
    }
}
