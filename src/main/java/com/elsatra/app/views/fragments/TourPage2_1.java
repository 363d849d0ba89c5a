/*
 * A tour page fragment that asks a yes/no question. "No" calls TourActivity.nextWithoutJump, "yes"
 * calls jumpToSetUp, and the back button calls back. Its GIF handling matches the second page: the
 * host loads an intro and a loop resource with loadGif and starts it. The intro's completion swaps
 * once to the loop resource, which plays with a loop count of 1000, and stopGif stops the drawable
 * and clears the image.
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

public class TourPage2_1 extends Fragment implements AnimationListener, View.OnClickListener {

    private int mPos;
    private ViewGroup view;
    private GifImageView gifImageView;
    private TextView tituloText, descripcionText, textYes, textNo;
    private LinearLayout backButton;
    private GifDrawable gifDrawable;
    private int loopAnim;
    /**
     * False while the intro plays and true after the switch to loopAnim; loadGif resets it.
     */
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
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_2_1, container, false);

        tituloText = (TextView) view.findViewById(R.id.titulo_text);
        descripcionText = (TextView) view.findViewById(R.id.descripcion_text);
        gifImageView = (GifImageView) view.findViewById(R.id.anim_gif);

        tituloText.setText(R.string.tour_text_title_2_1);
        descripcionText.setText(R.string.tour_text_description_2_1);

        backButton = (LinearLayout) view.findViewById(R.id.back_button);
        textNo = (TextView) view.findViewById(R.id.text_no);
        // The yes and no options are TextViews with their own listeners, in place of a next
        // button.
        textYes = (TextView) view.findViewById(R.id.text_yes);

        textNo.setOnClickListener(this);
        textYes.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return view;
    }

    /**
     * Stops any running drawable first; the new drawable is set only when the view exists, that is
     * after onCreateView.
     */
    public void loadGif(int anim, int loopAnim) {
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
        loop = false;
        this.loopAnim = loopAnim;
        if (gifImageView != null) {
            gifImageView.setImageResource(anim);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
        }
    }

    /**
     * Needs gifDrawable from an earlier loadGif made after onCreateView; otherwise the field is
     * null.
     */
    public void startGif() {
        gifDrawable.start();
    }

    public void stopGif() {
        if (gifDrawable != null) {
            gifDrawable.stop();
            // Clearing with resource 0 blanks the view, while the field keeps the stopped
            // drawable.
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
        // Runs the swap only on the first completion; when the 1000-loop animation later
        // completes, loop is true and the method does nothing.
        if (!loop) {
            gifDrawable.stop();
            loop = true;
            gifImageView.setImageResource(loopAnim);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            // The listener goes on the new drawable so its completion still reaches this method.
            gifDrawable.addAnimationListener(this);
            gifDrawable.setLoopCount(1000);
            gifDrawable.start();
        }
    }

    @Override
    public void onClick(View view) {
        // The two ifs are not chained, but a clicked view matches only one field, so at most one
        // navigation call runs: no calls nextWithoutJump, yes calls jumpToSetUp.
        if (view == textNo) {
            ((TourActivity) getActivity()).nextWithoutJump();
        }
        // The else-if ties backButton to the yes test, so back is checked only when the view is
        // not textYes.
        if (view == textYes) {
            ((TourActivity) getActivity()).jumpToSetUp();
        } else if (view == backButton) {
            ((TourActivity) getActivity()).back();
        }
    }
}
