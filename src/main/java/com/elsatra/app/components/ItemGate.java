/*
 * A card view for one Gate. It shows the gate's name, temperature, battery level and image, a
 * collapsible list of the gate's events, and a slider the user drags from end to end to ask for
 * the gate to open or close. Construction inflates item_gate and binds every child view.
 * initValues sizes the image, and setContent attaches the Gate, lays out the slider for the
 * current state and installs the touch handlers. A completed drag sets the userWantToOpen or
 * userWantToClose flag and marks the Gate blocked, and other code reads those flags through the
 * getters. The Gate's opened, working and blocked flags are state shared between this view, its
 * touch handlers and whatever else holds the same Gate.
 */
package com.elsatra.app.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsatra.app.R;
import com.elsatra.app.adapters.EventAdapter;
import com.elsatra.app.models.Event;
import com.elsatra.app.models.Gate;
import com.elsatra.app.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Registered as the animation listener of both "working" GIFs. It keeps two slider layouts in one
 * inflated tree, a vertical one and a horizontal one, and shows one of them depending on the gate
 * type.
 */
public class ItemGate extends LinearLayout implements AnimationListener {

    private TextView tituloText;
    private TextView temperaturaText;
    private RelativeLayout relativeEventos;
    private LinearLayout info;
    private int topeBottomVm = -170;
    private int topeHa = -242;
    private int posicionDerechaHa = 210;
    /**
     * altoDefecto and altoPlegado are set only by initValues. The collapsed image height is
     * altoDefecto minus altoPlegado.
     */
    private int altoDefecto;
    private int altoPlegado;
    /**
     * Most methods dereference this without a null check, so setContent must run before
     * prepareControls, open, setExpanded, the scroll listener or the touch handlers are used.
     * resetAll is the one method that tolerates null.
     */
    public Gate gate;
    private RecyclerView lista;
    private TextView noEventsLabel;
    private LinearLayout viewAnimated;
    private EventAdapter adapter;
    private ImageView mainImage;
    private ImageView tickVertical;
    private ImageView bateriaImage;
    private RelativeLayout viewContainer;
    private ProgressBar loadingEventsProgress;

    private View auxView;
    /**
     * Becomes true inside the delayed runnable posted by setContent. While it is false, each
     * setContent call posts another reveal.
     */
    private boolean created;
    private boolean expanded;
    /**
     * Pixel inset between each end stop of the slider and the edge of its track. It is used for
     * both the vertical and the horizontal slider.
     */
    private static final int K_MARGEN_BOTON = 40;
    private int avgEventY;
    private RelativeLayout background_button_open_close;
    private ImageView button_open_close;
    private LinearLayout controlView;
    private int xClose;
    private int xOpen;
    /**
     * Becomes true on any change of the list's scroll state and is cleared only by resetScroll.
     */
    private boolean enableScroll = false;
    private boolean opened = false;
    private boolean isHorizontal = false;
    private int ancho;
    private View auxViewHorizontal;
    private LinearLayout controlViewHorizontal;
    private LinearLayout lvertical;
    private ImageView button_open_close_horizontal;
    private RelativeLayout background_button_open_close_horizontal;
    private ImageView inactiveImage;
    private ImageView inactiveImageHA; //inactivo horizontal alone
    private ImageView inactiveImageVA; //inactivo vertical alone
    private ImageView inactiveImageVM; //inactivo vertical multiple
    private ImageView tickHorizontal;
    private Context contexto;
    private GifImageView gifImageViewHA;
    private GifDrawable gifDrawableHA;
    private LinearLayout viewAnimatedHA;
    private LinearLayout viewAnimatedVA;
    private GifImageView gifImageViewVA;
    private GifDrawable gifDrawableVA;
    private int xVOpen;
    private int xVClose;
    private int desplazamientoVClose;
    private int desplazamientoVOpen;
    private float scale;
    private int linHeightVerticalAlone;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * userWantToOpen and userWantToClose are kept mutually exclusive by their setters, and both
     * are cleared at the start of every drag.
     */
    private boolean userWantToOpen = false;
    private boolean userWantToClose = false;
    private ImageView dropdownImage;
    private boolean disableButton = false;

    /**
     * Setting true clears the opposite request. Setting false leaves the opposite flag as it was.
     */
    public void setUserWantToOpen(boolean userWantToOpen) {
        if (userWantToOpen) {
            userWantToClose = false;
        }
        this.userWantToOpen = userWantToOpen;
    }

    /**
     * Mirror of setUserWantToOpen: true clears a pending open request, false touches nothing else.
     */
    public void setUserWantToClose(boolean userWantToClose) {
        if (userWantToClose) {
            userWantToOpen = false;
        }
        this.userWantToClose = userWantToClose;
    }

    public boolean getDisableButton() {
        return disableButton;
    }

    public void setDisableButton(boolean disableButton) {
        this.disableButton = disableButton;
    }

    public boolean getUserWantToOpen() {
        return userWantToOpen;
    }

    public boolean getUserWantToClose() {
        return userWantToClose;
    }

    /**
     * Lets the owner re-arm scroll detection after it has consumed an enableScroll signal.
     */
    public void resetScroll() {
        enableScroll = false;
    }



    /**
     * Each constructor stores the context before init, because init inflates the layout with it
     * and later uses it for the layout manager and size conversions.
     */
    public ItemGate(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.contexto = context;
        init();
    }

    public ItemGate(Context contexto, AttributeSet attrs) {
        super(contexto, attrs);
        this.contexto = contexto;
        init();
    }


    public ItemGate(Context contexto) {
        super(contexto);
        this.contexto = contexto;
        init();
    }

    public ItemGate(Context contexto, AttributeSet attrs, int defStyleAttr) {
        super(contexto, attrs, defStyleAttr);
        this.contexto = contexto;
        init();
    }

    /**
     * Backing list handed to the EventAdapter in init. It is filled from gate.getEvents() by open
     * and setExpanded and emptied by pull-to-refresh and resetAll, and each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Event> localEvents = new ArrayList<>();


    private void init() {
        // Inflating into this view has to come first, because every findViewById below looks up
        // children of the item_gate layout.
        inflate(contexto, R.layout.item_gate, this);

        created = false;

        relativeEventos = (RelativeLayout) findViewById(R.id.relative_eventos);
        noEventsLabel = (TextView) findViewById(R.id.no_events);
        viewContainer = (RelativeLayout) findViewById(R.id.view_container);
        loadingEventsProgress = (ProgressBar) findViewById(R.id.progress);
        tickHorizontal = (ImageView) findViewById(R.id.tick_horizontal);
        tickVertical = (ImageView) findViewById(R.id.tick_vertical);
        tituloText = (TextView) findViewById(R.id.name_text);
        temperaturaText = (TextView) findViewById(R.id.temperature_text);
        mainImage = (ImageView) findViewById(R.id.main_image);
        bateriaImage = (ImageView) findViewById(R.id.batteryImage);
        dropdownImage = (ImageView) findViewById(R.id.dropdown_image);
        lista = (RecyclerView) findViewById(R.id.lista);

        viewAnimatedHA = (LinearLayout) findViewById(R.id.view_animation_horizontal_alone);
        viewAnimatedHA.setVisibility(View.INVISIBLE);
        // The cast to GifDrawable requires the working resource to decode as a GIF. A loop count
        // of 0 makes the animation repeat until stop() is called.
        gifImageViewHA = (GifImageView) findViewById(R.id.anim_gif_working_horizontal_alone);
        gifImageViewHA.setImageResource(R.drawable.working);
        gifDrawableHA = (GifDrawable) gifImageViewHA.getDrawable();
        gifDrawableHA.addAnimationListener(this);
        gifDrawableHA.setLoopCount(0);
        viewAnimatedHA.setVisibility(View.INVISIBLE);
        auxViewHorizontal = findViewById(R.id.aux_view_horizontal);
        button_open_close_horizontal = (ImageView) findViewById(R.id.close_image_horizontal_alone);
        inactiveImageHA = (ImageView) findViewById(R.id.open_image_horizontal_alone);
        controlViewHorizontal = (LinearLayout) findViewById(R.id.linear_control_horizontal_alone);
        background_button_open_close_horizontal = (RelativeLayout) findViewById(R.id.relative_background_button_horizontal);



        // Same setup as the horizontal block, for the vertical slider's working animation.
        viewAnimatedVA = (LinearLayout) findViewById(R.id.view_animation_vertical_alone);
        viewAnimatedVA.setVisibility(View.INVISIBLE);
        gifImageViewVA = (GifImageView) findViewById(R.id.anim_gif_working_vertical_alone);
        gifImageViewVA.setImageResource(R.drawable.working);
        gifDrawableVA = (GifDrawable) gifImageViewVA.getDrawable();
        gifDrawableVA.addAnimationListener(this);
        gifDrawableVA.setLoopCount(0);
        viewAnimatedVA.setVisibility(View.INVISIBLE);
        background_button_open_close = (RelativeLayout) findViewById(R.id.relative_background_button);
        auxView = findViewById(R.id.aux_view);
        controlView = (LinearLayout) findViewById(R.id.linear_control_vertical_alone);

        button_open_close = (ImageView) findViewById(R.id.close_image_vertical_alone);
        inactiveImageVA = (ImageView) findViewById(R.id.open_image_vertical_alone);

        lista.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(contexto);
        lista.setLayoutManager(layoutManager);
        // Detects when the user has scrolled to the last event.
        lista.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                enableScroll = true;
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Adding 1 turns the index into a count of items up to the last fully visible one.
                // With 10 events, index 9 gives 10, which meets the item count. If no item is
                // fully visible, -1 becomes 0, which reaches the count only for an empty list.
                int lastVisible = llm.findLastCompletelyVisibleItemPosition() + 1;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                int countItem = adapter.getItemCount();
                if (lastVisible >= countItem) {
                    enableScroll = true;
                    // Only a gate whose event marker is 4 is moved to 5 when the end is seen; any
                    // other value is left unchanged.
                    if (gate.getEventMQ() == 4) {
                        Log.e("ESC","1>> veo el ultimo: ");
                        gate.setEventMQ(5);

                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        // Converts dp to pixels with rounding. At density 2.0, 65 dp becomes 65 * 2 + 0.5 = 130.5,
        // truncated to 130, and 1 dp becomes 2.
        scale = getResources().getDisplayMetrics().density;
        desplazamientoVClose =(int) (65 * scale + 0.5f);
        desplazamientoVOpen =(int) (1 * scale + 0.5f);

        adapter = new EventAdapter(localEvents);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Pull-to-refresh empties the shown list and resets the gate's server event count to 0.
        // Within this class, only setExpanded(true) turns the refreshing indicator off afterwards.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        localEvents.clear();
                        adapter.notifyDataSetChanged();
                        gate.setNumEventServer(0);
                    }
                }
        );

        lista.setAdapter(adapter);

        mStartPT = new PointF();
        mDownPT = new PointF();
    }

    int startX;
    int startY;
    /**
     * dX and dY are the offset from the raw touch coordinate to the button's position, captured on
     * ACTION_DOWN. Adding them to later raw coordinates moves the button without it jumping under
     * the finger.
     */
    float dX;
    float dY;
    int deltaX;
    int deltaY;
    private PointF mStartPT;
    private PointF mDownPT;
    private boolean swiping_ini_is_open; //al iniciar la pulsación del ratón/dedo el botón está abierto
    private boolean swiping_ini_is_close; //al iniciar la pulsación del ratón/dedo el botón está cerrado

    /**
     * Runs on every setContent call. setOnTouchListener replaces any earlier listener, so repeated
     * calls do not stack handlers.
     */
    private void calculeHeight() {



        prepareControls();
        listenForDrag();
    }

    /**
     * Normalizes a comma decimal separator and a Unicode minus sign before parsing, so "−3,5"
     * becomes "-3.5" and then -3.5. A null argument throws from the first replace call.
     */
    public double stringToDoubleGGG(String stringData) {
        stringData = stringData.replace(",", ".");
        stringData = stringData.replace("−", "-");

        // Parses and formats the normalized text and discards the result. Text that still is not a
        // number throws NumberFormatException out of this method at this point.
        String.format(Locale.ENGLISH,"%.1f",Double.parseDouble(stringData));
        String res=stringData.replace(",",".");
        res=res.replace("−","-");
        double value;

        try {
            value = Double.parseDouble(res);
        } catch (NumberFormatException nfe) {
            // -1000000 is the value returned when the parse inside the try fails.
            value = -1000000;
        }
        return value;
    }

    /**
     * Lays out whichever slider matches the gate type. It shows the loading spinner or the
     * empty-list label, then snaps the button and the inactive lock icon to the ends that match
     * gate.isOpened(). While the gate is working or blocked, neither snap branch runs, so the
     * slider stays where the last drag left it.
     */
    private void prepareControls() {
        try {
            // The converted value is discarded. The call only makes a null or unparsable
            // temperature throw, which the catch below turns into a hidden temperature label.
            convertCelciusToFahrenheit(stringToDoubleGGG(gate.getTempC()));
            temperaturaText.setText(gate.getTempC() + "ºC");
            temperaturaText.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            temperaturaText.setVisibility(View.GONE);
        }
        prepareLevelOfBattery();
        mainImage.setImageDrawable(gate.getImage());
        if (isHorizontal) {
            controlViewHorizontal.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.INVISIBLE);

            background_button_open_close_horizontal.setVisibility(View.VISIBLE);
            if (gate.getShowLoadingEvents()) {
                loadingEventsProgress.setVisibility(View.VISIBLE);
                noEventsLabel.setVisibility(View.GONE);
            } else {
                loadingEventsProgress.setVisibility(View.GONE);
                if (localEvents.size() == 0) {
                    noEventsLabel.setVisibility(View.VISIBLE);
                } else {
                    noEventsLabel.setVisibility(View.GONE);
                }
            }
            // Opened state on the horizontal slider: the active button sits at the right end, just
            // inside auxViewHorizontal, and the inactive lock sits at the left inset.
            if (gate.isOpened() && !gate.isWorking() && !gate.isBlocked()) {
                button_open_close_horizontal.setImageResource(R.mipmap.open_active_vertical);
                button_open_close_horizontal.setX(auxViewHorizontal.getX() - K_MARGEN_BOTON);
                inactiveImageHA.setX(K_MARGEN_BOTON);
                inactiveImageHA.setImageResource(R.drawable.lock_inactive_closed);
                tickHorizontal.setImageResource(R.drawable.tick_azul_izquierda);
                gifDrawableHA.stop();
                viewAnimatedHA.setVisibility(INVISIBLE);
            }
            // Closed state on the horizontal slider: the button sits at the left inset and the
            // lock sits 5 px left of auxViewHorizontal.
            if (!gate.isOpened() && !gate.isWorking() && !gate.isBlocked()) {
                button_open_close_horizontal.setX(K_MARGEN_BOTON);
                inactiveImageHA.setX(auxViewHorizontal.getX() - 5);
                gifDrawableHA.stop();
                viewAnimatedHA.setVisibility(INVISIBLE);
                inactiveImageHA.setImageResource(R.drawable.lock_inactive_opened);
                tickHorizontal.setImageResource(R.drawable.tick_azul_derecha);
                button_open_close_horizontal.setImageResource(R.mipmap.close_active_vertical);
            }

        } else {
            controlViewHorizontal.setVisibility(View.INVISIBLE);
            controlView.setVisibility(View.VISIBLE);
            background_button_open_close.setVisibility(View.VISIBLE);
            if (gate.getShowLoadingEvents()) {
                loadingEventsProgress.setVisibility(View.VISIBLE);
                noEventsLabel.setVisibility(View.GONE);
            } else {
                loadingEventsProgress.setVisibility(View.GONE);
                if (localEvents.size() == 0) {
                    noEventsLabel.setVisibility(View.VISIBLE);
                } else {
                    noEventsLabel.setVisibility(View.GONE);
                }
            }

            // Opened state on the vertical slider: the button is at the top inset and the lock is
            // 10 px above auxView, near the bottom.
            if (gate.isOpened() && !gate.isWorking() && !gate.isBlocked()) {
                button_open_close.setImageResource(R.mipmap.open_active_vertical);
                button_open_close.setY(K_MARGEN_BOTON);
                inactiveImageVA.setY(auxView.getY() - 10);
                inactiveImageVA.setImageResource(R.drawable.lock_inactive_closed);
                tickVertical.setImageResource(R.drawable.tick_azul_abajo);
                gifDrawableVA.stop();
                viewAnimatedVA.setVisibility(INVISIBLE);
            }
            // Closed state on the vertical slider: the button is K_MARGEN_BOTON above auxView and
            // the lock is at the top inset.
            if (!gate.isOpened() && !gate.isWorking() && !gate.isBlocked()) {
                button_open_close.setY(auxView.getY() - K_MARGEN_BOTON);
                inactiveImageVA.setY(K_MARGEN_BOTON);
                gifDrawableVA.stop();
                viewAnimatedVA.setVisibility(INVISIBLE);
                tickVertical.setImageResource(R.drawable.tick_azul_arriba);
                inactiveImageVA.setImageResource(R.drawable.lock_inactive_opened);
                button_open_close.setImageResource(R.mipmap.close_active_vertical);
            }
        }

    }

    /**
     * The type flag from the gate decides the layout: true selects the horizontal slider, false
     * the vertical one.
     */
    public void setContent(Gate gate, String titulo) {
        this.gate = gate;
        tituloText.setText(titulo);
        isHorizontal = gate.getType();

        calculeHeight();

        // Pasados dos segundos se marca como creado y se muestra el control que corresponde
        if (!created) {

            // The Handler is tied to the calling thread's Looper, so this method must be called
            // from a thread that has one, such as the main thread. After 2000 ms the runnable
            // marks the view created and re-applies which control set is visible.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    created = true;

                    if (isHorizontal) {

                        controlViewHorizontal.setVisibility(View.VISIBLE);
                        controlView.setVisibility(View.INVISIBLE);
                    } else {
                        controlViewHorizontal.setVisibility(View.INVISIBLE);
                        controlView.setVisibility(View.VISIBLE);
                    }
                }
            }, 2000);
        }
    }


    /**
     * Animates the image back to its collapsed height, altoDefecto minus altoPlegado, over 1000
     * ms. rotation() sets an absolute angle, so 360 undoes the 180 applied by open.
     */
    public void close(boolean anim) {
        opened = false;


        dropdownImage.animate().rotation(360).start();
        ValueAnimator anim1 = ValueAnimator.ofInt(mainImage.getLayoutParams().height, altoDefecto - altoPlegado);
        // Each frame writes the animated value into the layout params and sets them again, so the
        // layout is redone at every step and the card grows or shrinks with the image.
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mainImage.getLayoutParams();
                layoutParams.height = val;
                mainImage.setLayoutParams(layoutParams);
            }
        });
        anim1.setDuration(1000);
        anim1.start();

    }

    /**
     * width is the card width that open uses. dh and dp are the heights whose difference gives the
     * collapsed image height; for example dh 900 and ph 300 give 600. When the two are equal the
     * difference would be 0, so the image gets the size Utils.getSizeDp returns for 300 instead.
     */
    public void initValues(int width, int dh, int ph) {
        ancho = width;

        this.altoDefecto = dh;
        this.altoPlegado = ph;
        if (altoDefecto == altoPlegado) {

            int sizeDp = Utils.getSizeDp(contexto, 300);

            // The cast requires mainImage to sit directly inside a RelativeLayout in item_gate.
            RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
            lparam.height = sizeDp;
            mainImage.setLayoutParams(lparam);
        } else {
            RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
            lparam.height = altoDefecto - altoPlegado;
            mainImage.setLayoutParams(lparam);
        }

    }

    /**
     * Reloads the events from the gate, turns the arrow to 180 and animates the image to three
     * quarters of the width stored by initValues. A width of 1080 gives 1080 * 3 / 4 = 810, and
     * the integer division truncates any remainder.
     */
    public void open() {
        opened = true;


        localEvents.clear();
        localEvents.addAll(gate.getEvents());
        adapter.notifyDataSetChanged();

        dropdownImage.animate().rotation(180).start();

        ValueAnimator anim = ValueAnimator.ofInt(mainImage.getLayoutParams().height, (ancho * 3) / 4);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mainImage.getLayoutParams();
                layoutParams.height = val;
                mainImage.setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(1000);
        anim.start();

    }

    /**
     * Places the vertical button at its bottom stop instantly, since the duration is 0. With a
     * track bottom of 600, a button height of 120 and the inset of 40, y is 440. Both branches
     * compute the same value.
     */
    private void setButtonToClosed() {
        float y;
        if (isHorizontal) {
             y = background_button_open_close.getBottom() - button_open_close.getHeight() - K_MARGEN_BOTON;
        } else {
            y = background_button_open_close.getBottom() - button_open_close.getHeight() - K_MARGEN_BOTON;
        }
        button_open_close.animate().y(y).setDuration(0).start();
    }

    /**
     * Top stop of the vertical button: the track top plus the inset, so 40 for a track starting at
     * 0.
     */
    private void setButtonToOpened() {
        float y;
        if (isHorizontal) {
            y = background_button_open_close.getTop() + K_MARGEN_BOTON;
        } else {
            y = background_button_open_close.getTop() + K_MARGEN_BOTON;
        }
        button_open_close.animate().y(y).setDuration(0).start();
    }

    /**
     * Left stop of the horizontal button, used as its closed position. The track's left edge plus
     * 40.
     */
    private void setButtonToClosedHorizontal() {
        float x = background_button_open_close_horizontal.getLeft() + K_MARGEN_BOTON;
        button_open_close_horizontal.animate().x(x).setDuration(0).start();
    }

    /**
     * Right stop of the horizontal button, used as its opened position. It subtracts the button's
     * height and the inset from the track's right edge: a right edge of 700 with height 120 gives
     * 540.
     */
    private void setButtonToOpenedHorizontal() {
        float x = background_button_open_close_horizontal.getRight() - button_open_close_horizontal.getHeight() - K_MARGEN_BOTON;
        button_open_close_horizontal.animate().x(x).setDuration(0).start();
    }

    /**
     * Required by AnimationListener and registered on both GIFs; a finished loop triggers no
     * action.
     */
    @Override
    public void onAnimationCompleted(int i) {

    }

    /**
     * Both handlers follow the same protocol. DOWN records whether the drag started from opened or
     * closed and marks the gate working. MOVE moves the button, clamped to the track. UP or CANCEL
     * either asks for the opposite state or snaps back. Once a request is made the gate is
     * blocked, and every later touch is consumed and ignored until resetAll unblocks it.
     */
    private void listenForDrag() {
        button_open_close.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true even while blocked keeps the whole gesture on this view, so it
                // never passes through to the parent.
                if (!gate.isBlocked()) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            gate.setWorking(true);
                            if (gate.isOpened()) {
                                swiping_ini_is_close = false;
                                swiping_ini_is_open = true;
                            } else {
                                swiping_ini_is_close = true;
                                swiping_ini_is_open = false;
                            }
                            dY = button_open_close.getY() - event.getRawY();
                            setUserWantToClose(false);
                            setUserWantToOpen(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            gate.setWorking(true);
                            float y = (event.getRawY() + dY);
                            // Clamp, using track 0 to 600, button 120 and inset 40. A y above 441
                            // snaps to the closed stop 440, a y below 39 snaps to the opened stop
                            // 40, and anything from 39 to 441 follows the finger.
                            if (y > background_button_open_close.getBottom() - button_open_close.getHeight() - K_MARGEN_BOTON + 1) {
                                setButtonToClosed();
                                Log.v("test", "No mouevo porque estoy cerrada");
                            } else if (y < background_button_open_close.getTop() + (K_MARGEN_BOTON - 1)) {
                                setButtonToOpened();
                                Log.v("test", "No mouevo porque estoy abierta");
                            } else {
                                button_open_close.animate().y(y).setDuration(0).start();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL: // a parent took the drag: end it as a release
                        case MotionEvent.ACTION_UP:
                            if (swiping_ini_is_open) {
                                // A drag that began opened counts as a close request only if it
                                // ends past 600 - 120 - 41 = 439, which is within a pixel of the
                                // bottom stop. Otherwise the button returns to the top.
                                if (button_open_close.getY() > background_button_open_close.getBottom() - button_open_close.getHeight() - (K_MARGEN_BOTON + 1)) {
                                    Log.v("test", "He llegado abajo");
                                    // The working animation is shown from the top of its
                                    // container. Blocking the gate also stops prepareControls from
                                    // moving the slider until the gate is reset.
                                    viewAnimatedVA.setVisibility(View.VISIBLE);
                                    viewAnimatedVA.setY(0);
                                    gifDrawableVA.start();
                                    setUserWantToClose(true);
                                    gate.setBlocked(true);
                                } else {
                                    setButtonToOpened();
                                }
                            }
                            if (swiping_ini_is_close) {
                                Log.v("test", "button getY:" + button_open_close.getY() + " top position:" + background_button_open_close.getTop());
                                // A drag that began closed counts as an open request only if it
                                // ends above top + 41, so below 41 on the example track. The
                                // animation is then placed at auxView's y.
                                if (button_open_close.getY() < background_button_open_close.getTop() + (K_MARGEN_BOTON + 1)) {
                                    Log.v("test", "He llegado arriba");

                                    setUserWantToOpen(true);
                                    gate.setBlocked(true);
                                    viewAnimatedVA.setVisibility(View.VISIBLE);
                                    viewAnimatedVA.setY(auxView.getY());
                                    gifDrawableVA.start();
                                } else {
                                    setButtonToClosed();
                                }
                            }
                            swiping_ini_is_close = false;
                            swiping_ini_is_open = false;
                            // Working is cleared on every release, but a blocked flag set just
                            // above stays until resetAll.
                            gate.setWorking(false);
                            break;
                    }
                }
                return true;
            }
        });
        // Horizontal mirror of the handler above: the left end is closed and the right end is
        // opened, and x replaces y.
        button_open_close_horizontal.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (!gate.isBlocked()) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            gate.setWorking(true);
                            if (gate.isOpened()) {
                                swiping_ini_is_close = false;
                                swiping_ini_is_open = true;
                            } else {
                                swiping_ini_is_close = true;
                                swiping_ini_is_open = false;
                            }
                            dX = button_open_close_horizontal.getX() - event.getRawX();
                            setUserWantToClose(false);
                            setUserWantToOpen(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            gate.setWorking(true);
                            float x = (event.getRawX() + dX);
                            // Clamp, using track 0 to 700, button 120 and inset 40. An x below 39
                            // snaps to 40, an x above 700 - 120 - 39 = 541 snaps to 540, and
                            // anything between follows the finger.
                            if (x < background_button_open_close_horizontal.getLeft() + (K_MARGEN_BOTON - 1)) {
                                setButtonToClosedHorizontal();
                                Log.v("test", "No mouevo porque estoy cerrada");
                            } else if (x > background_button_open_close_horizontal.getRight() - button_open_close_horizontal.getHeight() - (K_MARGEN_BOTON - 1)){
                                setButtonToOpenedHorizontal();
                                Log.v("test", "No mouevo porque estoy abierta");
                            } else {
                                Log.v("test", "estoy moviendo");
                                button_open_close_horizontal.animate().x(x).setDuration(0).start();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL: // a parent took the drag: end it as a release
                        case MotionEvent.ACTION_UP:
                            if (swiping_ini_is_open) {
                                Log.v("buttontest", "button_open_close.getX():" + button_open_close_horizontal.getX());
                                Log.v("buttontest", "background_button_open_close_horizontal.getLeft():" + background_button_open_close_horizontal.getLeft() );
                                // Started opened: ending with x below 41 asks to close, and the
                                // animation is placed at auxViewHorizontal's x.
                                if (button_open_close_horizontal.getX() < background_button_open_close_horizontal.getLeft() + (K_MARGEN_BOTON + 1)){
                                    Log.v("buttontest", "He llegado a la izquierda");
                                    viewAnimatedHA.setVisibility(View.VISIBLE);
                                    viewAnimatedHA.setX(auxViewHorizontal.getX());
                                    gifDrawableHA.start();
                                    setUserWantToClose(true);
                                    gate.setBlocked(true);
                                } else {
                                    setButtonToOpenedHorizontal();
                                }
                            }
                            if (swiping_ini_is_close) {
                                // Started closed: the button's right edge, x plus height, must
                                // pass 700 - 41 = 659, meaning x above 539, for an open request.
                                // The animation is then placed at x 0.
                                if (button_open_close_horizontal.getX() + button_open_close_horizontal.getHeight() > background_button_open_close_horizontal.getRight() - (K_MARGEN_BOTON + 1)) {
                                    Log.v("buttontest", "He llegado a la derecha");
                                    setUserWantToOpen(true);
                                    gate.setBlocked(true);
                                    viewAnimatedHA.setVisibility(View.VISIBLE);
                                    viewAnimatedHA.setX(0);
                                    gifDrawableHA.start();

                                } else {
                                    setButtonToClosedHorizontal();
                                }
                            }
                            swiping_ini_is_close = false;
                            swiping_ini_is_open = false;
                            gate.setWorking(false);
                            break;
                    }
                }

                return true;
            }
        });

    }

    /**
     * Expanding reloads the events from the gate, shows the events panel, stops the
     * pull-to-refresh indicator and picks between the spinner and the empty-list label. Collapsing
     * removes the panel from layout with GONE.
     */
    public void setExpanded(boolean e) {
        this.expanded = e;
        if (expanded) {

            localEvents.clear();
            localEvents.addAll(gate.getEvents());
            adapter.notifyDataSetChanged();

            relativeEventos.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            if (gate.getShowLoadingEvents()) {
                loadingEventsProgress.setVisibility(View.VISIBLE);
                noEventsLabel.setVisibility(View.GONE);
            } else {
                loadingEventsProgress.setVisibility(View.GONE);
                if (localEvents.size() == 0) {
                    noEventsLabel.setVisibility(View.VISIBLE);
                } else {
                    noEventsLabel.setVisibility(View.GONE);
                }
            }
        } else {
            relativeEventos.setVisibility(View.GONE);
        }
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Returns the view to a blank state before it shows another gate. It clears events, hides both
     * sliders, clears the image and empties all request and disable flags. This is the only place
     * in the class that unblocks the gate after a completed drag.
     */
    public void resetAll() {
        localEvents.clear();
        adapter.notifyDataSetChanged();
        controlView.setVisibility(View.INVISIBLE);
        controlViewHorizontal.setVisibility(View.INVISIBLE);
        mainImage.setImageResource(0);
        setUserWantToClose(false);
        setUserWantToOpen(false);
        setDisableButton(false);

        if (gate != null) {
            gate.setWorking(false);
            gate.setBlocked(false);
        }
    }

    /**
     * -1 hides the battery icon. Only the exact values 0, 20, 40, 60, 80 and 100 choose an image,
     * so a value such as 50 shows the icon with whatever image it already had.
     */
    private void prepareLevelOfBattery() {
        if (gate.getBattery() == -1) {
            bateriaImage.setVisibility(View.INVISIBLE);
        } else {
            bateriaImage.setVisibility(View.VISIBLE);
            int nivel = gate.getBattery();
            switch (nivel) {
                case 0:
                    bateriaImage.setImageResource(R.drawable.battery_low);
                    break;
                case 20:
                    bateriaImage.setImageResource(R.drawable.battery_20);
                    break;
                case 40:
                    bateriaImage.setImageResource(R.drawable.battery_40);
                    break;
                case 60:
                    bateriaImage.setImageResource(R.drawable.battery_60);
                    break;
                case 80:
                    bateriaImage.setImageResource(R.drawable.battery_80);
                    break;
                case 100:
                    bateriaImage.setImageResource(R.drawable.battery_full);
                    break;
            }
        }


    }

    /**
     * Both sliders are hidden whatever the argument is. Passing false lets the next setContent
     * post the delayed reveal again.
     */
    public void setCreated(boolean created) {
        this.created = created;
        controlViewHorizontal.setVisibility(View.INVISIBLE);
        controlView.setVisibility(View.INVISIBLE);
    }
    /**
     * 25 °C gives 25 * 9 / 5 + 32 = 77 °F. The calculation is done in double, so fractions are
     * kept.
     */
    private double convertCelciusToFahrenheit(double c) {
        return (c *9 /5) +32;
    }
    private double convertFahrenheitToCelcius(double f) {
        return (f -32) *5 / 9;
    }
}
