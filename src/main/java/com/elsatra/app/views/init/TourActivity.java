/*
 * Hosts a five-page onboarding tour in a NonSwipeableViewPager, fed by a FragmentPagerAdapter over
 * a list of page fragments. Each page change redraws the indicator dots and starts or stops the
 * animated GIFs on the first two pages. The last page locks swiping and hides the dots. Public
 * methods such as next, back, jumpToSetUp and lockSlide move or lock the pager, and the jump flag
 * changes how back steps. onPause and onStop save a page index that onResume restores, and a set
 * gotoMain makes onResume start HomeActivity in a fresh task.
 */
package com.elsatra.app.views.init;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elsatra.app.R;
import com.elsatra.app.models.NonSwipeableViewPager;
import com.elsatra.app.views.fragments.TourPage1;
import com.elsatra.app.views.fragments.TourPage2;
import com.elsatra.app.views.fragments.TourPage2_1;
import com.elsatra.app.views.fragments.TourPage3;
import com.elsatra.app.views.fragments.TourPage4;
import com.elsatra.app.views.main.HomeActivity;

import java.util.List;
import java.util.Vector;

public class TourActivity extends FragmentActivity {

	/**
	 * Equals the five fragments added in onCreate; manageDots draws NUM_PAGES-1 = 4 dots because
	 * the last page hides the dot row.
	 */
	public static final int NUM_PAGES = 5;  
    private NonSwipeableViewPager mViewPager;  
  
    /** 
     * The pager adapter, which provides the pages to the view pager widget. 
     */  
    private PagerAdapter mPagerAdapter;
    private TourPage1 tour1 = null;
    private TourPage2 tour2 = null;
    private TourPage2_1 tour21 = null;
    private TourPage3 tour3 = null;
    private TourPage4 tour4 = null;
    private boolean slideIsEnabled = true;
    /**
     * Page index saved by onPause/onStop and reapplied by onResume.
     */
    private int currentpage = 0;
    List<Fragment> fragments = new Vector<Fragment>();
    private LinearLayout lTopTour, lDots;
    /**
     * When true, pause and stop save the exact current page instead of the adjusted page from
     * closeAll.
     */
    private boolean disablegoBackWeb = false;
    private boolean gotoMain = false;

    private boolean jump;

    private final int ALL_PERMISSIONS = 101;
    private boolean permisos;

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tour);
         
        // Instantiate the tour pages, the ViewPager and its PagerAdapter.  
        tour1 = new TourPage1();
        tour2 = new TourPage2();
        tour21 = new TourPage2_1();
        tour3 = new TourPage3(); 
        tour4 = new TourPage4();

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.tour_viewPager);
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

			    // Returning true consumes the touch, so while slideIsEnabled is false the user
			    // cannot drag between pages.
			    return !slideIsEnabled;
			}
		});
        lDots = (LinearLayout) findViewById(R.id.l_dots);
        lTopTour = (LinearLayout) findViewById(R.id.ltop_tour);
        
        
        // Draws the dots with page 0 selected before the adapter is attached.
        manageDots(0);
    
        // Insertion order fixes the page indices (0 tour1, 1 tour2, 2 tour21, 3 tour3, 4 tour4),
        // and every numeric page check in this class relies on it.
        fragments.add(tour1);
        fragments.add(tour2);
        fragments.add(tour21);
        fragments.add(tour3);
        fragments.add(tour4);
        mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setAdapter(mPagerAdapter);  
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
        	@Override
            public void onPageSelected(int position) {
        		manageDots(position);
        		
        		// Page 0 stops tour2's GIF and loads tour1's, and page 1 does the reverse. Page 2
        		// only stops tour2. Page 3 touches neither GIFs nor dot visibility.
        		if(position==0) {
        			lDots.setVisibility(View.VISIBLE);
        			tour2.stopGif();
        			tour1.loadGif(R.mipmap.intro_small, R.mipmap.intro_loop_small);
        		}
        		
        		if(position==1) {
        			lDots.setVisibility(View.VISIBLE);
        			tour1.stopGif();
        			tour2.loadGif(R.mipmap.anim_2_ismall, R.mipmap.anim_2_loop_ismall);
        		}else if(position == 2) {
        			lDots.setVisibility(View.VISIBLE);
        			tour2.stopGif();
        		}
                // The last page locks swiping and hides the dots. jump is cleared here, so code
                // that arrives through jumpToSetUp must set it afterwards.
                if(position==4) {
                    lockSlide();
                    lDots.setVisibility(View.INVISIBLE);
                    tour4.reload();
                    jump=false;
                }
            }

        	@Override
        	public void onPageScrollStateChanged(int state) {}

        	@Override
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		});

        setDisablegoBackWeb(false);
        setGotoMain(false);
    }

    public void setGotoMain(boolean b){
        this.gotoMain = b;
    }

    public boolean getGotoMain(){
        return gotoMain;
    }

    public void setDisablegoBackWeb(boolean bool){
        this.disablegoBackWeb = bool;
    }

    public boolean getDisablegoBackWeb(){
        return disablegoBackWeb;
    }

    public void hideTop(){
    	lTopTour.setVisibility(View.INVISIBLE);
    }
    
    public void showTop(){
    	lTopTour.setVisibility(View.VISIBLE);
    }
    
    public void lockSlide(){
        slideIsEnabled = false;
    }
    
    /**
     * Re-enabling swipe also moves back through back(), for example from page 4 to 3, or to 2 when
     * jump is set.
     */
    public void unlockSlide(){

        slideIsEnabled = true;
        back();
    }  
    
    public boolean getJump(){
        return jump;
    }
    
    public void setJump(boolean val){
        jump = val;
    }
    
    private void manageDots(int pos) {
        
        // Rebuilds the whole row on each call. Only the dot whose index equals pos is shown as on,
        // so pos 4 leaves all four dots off.
        lDots.removeAllViews();
        
        for (int i = 0; i < NUM_PAGES-1; i++) {
            
            LinearLayout.LayoutParams params = null;
            View nuevo = new View(this);
            nuevo.setBackgroundResource(R.drawable.dot_off);
            params = new LinearLayout.LayoutParams(20,20);
            params.setMargins(20,5,0,5);
            
            if(i==pos)
                nuevo.setBackgroundResource(R.drawable.dot_on);
            
            lDots.addView(nuevo, params);
        }
    }
 
  
    @Override  
    public void onBackPressed() {
      if (mViewPager.getCurrentItem() == 0) {  
        // If the user is currently looking at the first step, close the tour.
          volver();
      } else {  
        // Otherwise, select the previous step.
        
        
        Log.e("TOUR","current item:"+mViewPager.getCurrentItem());
        
        // Leaving the last page brings the header back and tells tour4 to close what it has open.
        if(mViewPager.getCurrentItem() == 4){
        	showTop();
            tour4.closeAll();
        }

        // A set jump means page 4 was reached through jumpToSetUp, so back from there skips page 3,
        // for example from 4 to 2. Pages 1 and 2 step back one page, as in back().
        if(!jump || mViewPager.getCurrentItem() <= 2)
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        else
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 2);

      }  
    }

    /**
     * Closes the tour with a slide-out transition.
     */
    private void volver(){
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Advances one page with a smooth scroll.
     */
    public void next(){

        if (mViewPager.getCurrentItem() < NUM_PAGES) {
            Log.v("ESC", "nos vamos a la pagina:" + (mViewPager.getCurrentItem() + 1));
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Moves straight to page 4 without animation. It reloads tour4, locks swiping and hides the
     * dots, as the page 4 branch of onPageSelected also does.
     */
    public void jumpToSetUp(){

        mViewPager.setCurrentItem(4, false);
        tour4.reload();
        jump=true;
        lockSlide();
        lDots.setVisibility(View.INVISIBLE);
    }

    /**
     * Steps forward one page and clears jump, so later back steps go one page at a time.
     */
    public void nextWithoutJump(){

        if (mViewPager.getCurrentItem() < NUM_PAGES) {

                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                jump=false;

        }
    }

    public int getCurrentPage(){
        return mViewPager.getCurrentItem();
    }

    /**
     * With jump set, pages 1 and 2 step back one page with animation, and pages 3 and 4 step back
     * two without it (4 to 2). Without jump, every page above 0 steps back one. Page 0 closes the
     * tour in both cases.
     */
    public void back(){

        if(jump){
            if(mViewPager.getCurrentItem() > 0){

                if(mViewPager.getCurrentItem() <= 2) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                    Log.v("ESC", "nos vamos a la pagina:" + (mViewPager.getCurrentItem() - 1));
                }else{
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 2, false);
                    Log.v("ESC", "nos vamos a la pagina:" + (mViewPager.getCurrentItem() - 2));
                }

            }else{
                volver();
            }
        }else{
            if(mViewPager.getCurrentItem() > 0) {

                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);

                Log.v("ESC", "nos vamos a la pagina:" + (mViewPager.getCurrentItem() - 1));

            }else{
                volver();
            }
        }
    }

    /**
     * Picks the page to restore on resume. Pages 0 to 3 are kept, while page 4 becomes 2 when jump
     * is set and 3 otherwise. For example, pausing on page 4 after jumpToSetUp resumes on page 2.
     */
    public void closeAll(){
        int val = 0;

        if(getCurrentPage()>=0){
            val = getCurrentPage();
        }

        if(val>3) {
            if(jump)
                val=2;
            else
                val=3;
        }

        this.currentpage = val;

    }

    /**
     * Saves the exact current page, including page 4.
     */
    public void setCurrentPage(){
        this.currentpage = getCurrentPage();
    }

    // Pager adapter class
    public class PagerAdapter extends FragmentPagerAdapter {
    
      /**
       * Shares the activity's fragment list, so a pager position is used directly as a list index.
       */
      private List<Fragment> fragments;
    
      /**
       * Constructor!
       * @param fm
       * @param fragments
       */
      public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
          super(fm);
          this.fragments = fragments;
      }
    
      /**
       * Retorna el fragment en la posicion que toca.
       */
      @Override
      public Fragment getItem (int position) {
        return (this.fragments.get(position));
      }
    
      /**
       * El numero de fragments arma el pagerAdapter.
       */
      @Override
      public int getCount() {
        return (this.fragments.size());
      }

    }

    public void onResume(){
        super.onResume();
        // The flag is cleared before the launch so it acts once. NEW_TASK with CLEAR_TASK starts
        // HomeActivity in a new task that replaces the current one, this tour included.
        if(getGotoMain()) {
            setGotoMain(false);
            Intent in = new Intent(TourActivity.this, HomeActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
        }
        // Restores the page saved on pause or stop. Selecting a different page also runs
        // onPageSelected for it.
        mViewPager.setCurrentItem(currentpage);
        Log.v("ESC", "+ ON RESUME TOUR ACTIVITY+");
    }

    public void onPause(){
        super.onPause();
        // onStop repeats this same save after onPause, so the index it records is the one onResume
        // uses.
        if(!getDisablegoBackWeb()) {
            closeAll();
        }else{
            setCurrentPage();
        }
        Log.v("ESC", "- ON PAUSE TOUR ACTIVITY-");
    }

    public void onStop(){
        super.onStop();
        if(!getDisablegoBackWeb()) {
            closeAll();
        }else{
            setCurrentPage();
        }
        Log.v("ESC", "-- ON STOP TOUR ACTIVITY--");
    }
}
