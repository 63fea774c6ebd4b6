/*
 * Builds the home screen: a ViewPager with four child fragments, a row of four tab labels, and a
 * cursor image that slides under the selected label. The layout is inflated and wired up only
 * once, in onInitView, and the cached root view is returned again whenever the view is recreated.
 * Tapping a label selects its page. Each page selection recolours the labels and animates the
 * cursor from the last stored x position to the new one. The animation runs through a single
 * TraslateAnimator that is reused.
 */
package com.youku.shamigui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must be MainActivity, because onAttach casts to it and onCreateView uses its caption
 * and views.
 */
public class FragmentHome extends Fragment {
	CheckBox bt_play;
	CheckBox bt_mute;
	private ViewPager mPager;
	
	private MainActivity m_activity=null;
	
	private ArrayList<Fragment> mfragmentlist;
	private ImageView mcursor;
	
	private LinearLayout mlnlayout;
	private RecyclerView mRecyclerView;
	private TextView mtxtview_scenario,mtxtview_director,mtxtview_classic,mtxtview_loveletter;
	/**
	 * The cursor's current translationX. It is the start point of the next slide and is updated
	 * after each animation starts.
	 */
	private int lastsliderpos = 0;
	
	/**
	 * Kept across view recreation, so the pager, listeners and child fragments are built only the
	 * first time onCreateView runs.
	 */
	private View m_root = null;
	private View m_fashe = null;
	private View m_scenario = null;
	private Handler m_handler = null;
	
	private int m_src_x=0;
	private int m_src_y=0;
	private int m_src_length=0;
	private TraslateAnimator m_animator = null;
	
	
	public FragmentHome(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        
    }
	
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	    // Throws ClassCastException if the host activity is not MainActivity. The handler is
	    // fetched here from the activity, before any view exists.
	    m_activity = (MainActivity)activity;
	    m_handler = m_activity.getHandler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The analytics event is sent on every view creation, including the ones that reuse the
		// cached root.
		MobclickAgent.onEvent(getContext(), "click_HomePage");
		if (m_root == null){
	        onInitView(inflater,container);		
		}
		if (m_root != null){
		    onInitStatus(savedInstanceState);
		}
		
		// Runs on every view creation, so the caption shows the home state and its title line is
		// hidden again whenever this page returns.
		m_activity.getCaption().showHome();
		
		View viewCaptionLine = m_activity.findViewById(R.id.caption_titles_line);
        viewCaptionLine.setVisibility(View.GONE);
        
		return m_root;
	}
	
	public void onInitView(LayoutInflater inflater, ViewGroup container){
	    m_root = inflater.inflate(R.layout.fragment_home, container, false);
	    
	    m_src_x = 0;
        m_src_y = getResources().getDimensionPixelSize(R.dimen.home_drap_top);
        m_src_length = getResources().getDimensionPixelSize(R.dimen.home_drap_container_height);
        
        // Each label's listener holds the index of the page it selects, so the labels must stay in
        // the same order as the fragments in mfragmentlist.
        mtxtview_scenario = (TextView)m_root.findViewById(R.id.fragementhome_textview_scenario); 
	    mtxtview_scenario.setOnClickListener(new MyOnClickListener(0)); 
	    mtxtview_director = (TextView)m_root.findViewById(R.id.fragementhome_textview_director); 
	    mtxtview_director.setOnClickListener(new MyOnClickListener(1));  
	    mtxtview_classic = (TextView)m_root.findViewById(R.id.fragementhome_textview_classic); 
	    mtxtview_classic.setOnClickListener(new MyOnClickListener(2)); 
	    mtxtview_loveletter = (TextView)m_root.findViewById(R.id.fragementhome_textview_loveletter); 
	    mtxtview_loveletter.setOnClickListener(new MyOnClickListener(3)); 
	    
	    mlnlayout = (LinearLayout)m_root.findViewById(R.id.fragementhome_lnlayeout);
	    mPager = (ViewPager)m_root.findViewById(R.id.fragementhome_viewpager); 
	    // The order of the pages is scenario, director, classic, love letter, which matches the
	    // listener indexes 0 to 3 and the label positions used in onPageSelected.
	    mfragmentlist = new ArrayList<Fragment>();
	    inflater.inflate(R.layout.homepagelayout,null);
	    Fragment mfragmentsecnario = new FragmentScenario();
	    mfragmentlist.add(mfragmentsecnario);
	    Fragment mfragmentdirector = new FragmentDirector();
	    mfragmentlist.add(mfragmentdirector);
	    Fragment mfragmentclassic = new FragmentClassic();
	    mfragmentlist.add(mfragmentclassic);
	    Fragment mfragmentloveletter = new FragmentLoveletter();
	    mfragmentlist.add(mfragmentloveletter);
	    
	    
	    mcursor = (ImageView)m_root.findViewById(R.id.fragementhome_imageview_cursor); 
	    float cursorwidth = getResources().getDimension(R.dimen.fragementhome_imageview_cursor_width);
	    float marginleft = getResources().getDimension(R.dimen.fragementhome_lnlayeout_marginleft);
	    float settextviewwidth = getResources().getDimension(R.dimen.fragementhome_textview_scenario_size);
	    // The label width is taken as twice the scenario text-size dimension, and the cursor is
	    // centred under the first label. Example: margin 20, text size 15 gives width 30; a cursor
	    // 10 wide gives offset (30-10)/2 = 10, so the cursor starts at x = 30.
	    float textviewwidth = settextviewwidth*2;
	    int inttextviewwidth = (int)textviewwidth; 
	    int intcursowrwidth = (int)cursorwidth;
	    int offset = (inttextviewwidth-intcursowrwidth)/2;
	    int intmarginleft = (int)marginleft;
	    mcursor.setTranslationX(intmarginleft+offset);
	    lastsliderpos = intmarginleft+offset;
		// Uses the child fragment manager, so the page fragments belong to this fragment and not
		// to the activity.
		mPager.setAdapter(new FragmentAdapterM(getChildFragmentManager(), mfragmentlist));
	    mPager.setCurrentItem(0); 
	    mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * A view-based adapter. instantiateItem adds the view at child index 0 and returns the view
	 * itself, which is why isViewFromObject compares the two by identity. saveState returns null,
	 * so nothing is saved for restoration.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;
		public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }
		@Override  
	    public void destroyItem(View container, int position, Object object) {  
	        ((ViewPager) container).removeView(mListViews.get(position));    
	    }  

		@Override  
	    public void finishUpdate(View container) {}  


	    @Override  
	    public int getCount() {           
	        return mListViews.size();  
	    }  
	    @Override  
	    public Object instantiateItem(View container, int position){       
	        ((ViewPager) container).addView(mListViews.get(position), 0);  
	        return mListViews.get(position);  
	    }  

	    @Override  
	    public boolean isViewFromObject(View view, Object object) {         
	        return view == object;   
	    }  

	    @Override  
	    public void restoreState(Parcelable state, ClassLoader loader) {}  

	    @Override  
	    public Parcelable saveState() {       
	        return null;  
	    }  

	    @Override  
	    public void startUpdate(View container) {} 
		
	}
	
	public class MyOnClickListener implements View.OnClickListener {
	    private int index = 0;
	 
	    public MyOnClickListener(int i) {
	        index = i;
	    }
	 
	    /**
	     * setCurrentItem then triggers MyOnPageChangeListener.onPageSelected, which moves the
	     * cursor.
	     */
	    public void onClick(View v) {
	        mPager.setCurrentItem(index);
	    }
	};
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override    
		public void onPageSelected(int position) {  
			// Labels sit at the even child indexes of mlnlayout (0, 2, 4, 6). The children between
			// them at odd indexes are not touched.
			TextView txtview = (TextView)mlnlayout.getChildAt(position*2); 
			int[] location = new int[2];   
	        txtview.getLocationOnScreen(location);
	        
	        int intxlocation = location[0];
	        int inttextviewwidth = txtview.getWidth();
	        float cursorwidth = getResources().getDimension(R.dimen.fragementhome_imageview_cursor_width);
	        int intcursowrwidth = (int)cursorwidth; 
	        // The cursor is centred on the label's on-screen x, using integer halves. Example: a
	        // label at x 200 that is 60 wide, with a cursor 21 wide, gives offset 30 - 10 = 20, so
	        // the target is 220.
	        int offset = inttextviewwidth/2-intcursowrwidth/2;
	        int offsetslide = intxlocation+offset;
	        
	        // The loop is fixed at four labels. The selected label gets the highlight colour and
	        // the rest turn grey.
	        for(int i=0;i<4;i++){
	        	TextView rebackopacitytextview = (TextView)mlnlayout.getChildAt(i*2); 
	        	if(i==position){
	        		rebackopacitytextview.setTextColor(getResources().getColor(R.color.colorFlowEndColor));
	        	}else{
	        		rebackopacitytextview.setTextColor(getResources().getColor(R.color.colorGrey));
	        	}
	        }
	        // Created lazily and then reused for every page change.
	        if (m_animator == null){
	            m_animator = new TraslateAnimator();
	        }
	        
	        // The slide takes 300 ms, from the stored position to the new target. The stored
	        // position is overwritten right away, so the next slide starts from this target.
	        m_animator.start(300, lastsliderpos, offsetslide, mcursor);
	        lastsliderpos = offsetslide;
		}  
	  
		@Override  
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
			
		}  
	  
		@Override  
		public void onPageScrollStateChanged(int state) {  
	            
		}  
	}
	
	public void onInitStatus(Bundle savedInstanceState){
	    
	}
	
	/**
	 * A ValueAnimator over the fraction 0 to 1 that acts as its own update listener. It maps each
	 * frame to an x value between the start and end points passed to start().
	 */
	class TraslateAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener{
	    private View m_view = null;
	    private int m_start = 0;
	    private int m_end = 0;
	    
	    public TraslateAnimator(){
	        super();
	        
	        setFloatValues(0.0f, 1.0f);
	        addUpdateListener(this);
	    }
	    
	    public void start(int duration, int xStart, int xEnd, View view){
	        m_start = xStart;
	        m_end = xEnd;
	        m_view = view;
	        
	        super.setDuration(duration);
	        super.start();
	    }
	    
	    @Override
	    public void onAnimationUpdate(ValueAnimator animation) {
	        float percent = animation.getAnimatedFraction();
	        
	        // Linear interpolation. Example: start 30, end 220, fraction 0.5 gives 30 + 190 × 0.5
	        // = 125.
	        float translate = m_start + (m_end - m_start)*percent;
	        m_view.setTranslationX(translate);
	    }
	    
	}
}
