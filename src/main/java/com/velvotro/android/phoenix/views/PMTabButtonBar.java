package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.utility.PMViewBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description of @PMTabButtonBar:
 * 		This view is responsible for controlling a 
 * tab button bar with one tab per section, and for showing
 * the content of the selected section.
 */

public class PMTabButtonBar extends LinearLayout implements View.OnClickListener {
	
	
	private LayoutInflater _inflater;
	//This is the FrameLayout that will hold each individual content section
	private FrameLayout _tabContent;
	private LinearLayout _tabButtonHolder;
	private List<PMSection> _sectionModels;
	private List<PMTabButton> _tabButtons = new ArrayList<PMTabButton>();
	/**
	 * Keyed by section id, not tab position. True means the section reloads the next time it is
	 * selected. RefreshTimerTask sets it, and onClick clears it when it acts on it.
	 */
	private Hashtable<Integer, Boolean> _needsRefreshFlags = new Hashtable<Integer, Boolean>();
	private PMTabButton  _previousTab;
	private PMActivity _activity;
	
	private int _tabLevel;
	private long _startTime;
	private Timer _sectionRefreshTimer;
	private int _currentTabIndex = 0;
	private int _previousTabIndex = 0;
	private boolean _refresh = false;
	
	//Used for inflating the tabbuttonbar at runtime
	public PMTabButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor that is called for each tabbuttonbar (i.e. the main one inside the
	 * tab group and any sub tabs generated)
	 * @param activity - This must be an activity that is defined for what type of driver
	 * is being diplayed (container or editorial).  If the activity is not one of those because it
	 * is a standard activity, don't use this code.
	 * @param tabLevel - The level of the tabs to be created (main tab group or a sub tab)
	 * @param sectionModels - the list of sections that will make up the tab button bar
	 */
	public PMTabButtonBar(PMActivity activity, int tabLevel, List<PMSection> sectionModels){
		super(activity);
		
		_activity = activity;
		// _startTime marks when the current tab started being shown; the nav-end analytics event
		// for that tab uses it.
		_startTime = System.currentTimeMillis();
		_sectionModels = sectionModels;
		_inflater = LayoutInflater.from(activity);
		_sectionRefreshTimer = new Timer();
		_tabLevel = tabLevel;
		// tabLevel indexes both TAB_LAYOUTS and TAB_WIDGETS. The inflated layout must contain
		// tabbuttonholder and tabcontent.
		_inflater.inflate(PMViewConfig.TAB_LAYOUTS[tabLevel], this);
		_tabButtonHolder = (LinearLayout) findViewById(R.id.tabbuttonholder);
		_tabContent = (FrameLayout) findViewById(R.id.tabcontent);
		
		int tabPosition = 0;
		for (PMSection section : sectionModels) {
			
			int sectionId = section.getId();
			PMTabButton tabButton = createTabButton(section);
			tabButton.setOnClickListener(this);
			//Keep track of the tab index
			tabButton.setTag(Integer.valueOf(tabPosition));
			_tabButtons.add(tabButton);
			_tabButtonHolder.addView(tabButton);
		
			// Sections that already have content start flagged, so on first selection they show
			// that content and reload it straight away.
			if(section.hasContent()) {
				_needsRefreshFlags.put(sectionId, true);
			} else {
				_needsRefreshFlags.put(sectionId, false);
			}
			tabPosition++;

		}
	}
	
	/**
	 * This will return a tab button for the tab button bar,
	 * inflated from the layout that belongs to the tab level
	 * @param model - this is the section model that the tab button will represent
	 * @return - This will return a tab button object
	 */
	private PMTabButton createTabButton(PMSection model) {
		PMTabButton button = (PMTabButton)_inflater.inflate(PMViewConfig.TAB_WIDGETS[_tabLevel], null);
		//set the title of the tab button
		button.setText(model.getName());
		return button;
	}


	/*
	 * Method: SelectTab
	 *
	 * @purpose select a tab button and simulate a on click event
	 * 
	 * @param index				the index of the tab button we want to display
	 */
	public void selectTab(int index) {
		// Goes through onClick so selection, analytics and loading behave as for a user tap; index
		// must be a valid button position.
		onClick(_tabButtons.get(index));
		
		
	}


	/**
	 * Implementation of the selection listener and the onClick method
	 */
	@Override
	public void onClick(View v) {
		if (_previousTab != null){
			_previousTab.setSelected(false);
		}
		v.setSelected(true);
		
		int tabIndex = (Integer) v.getTag();
		ProgressBar loadingIndicator = ((ProgressBar)_activity.findViewById(R.id.loading_indicator));
		// Hides any indicator left by a refresh of the previous tab.
		loadingIndicator.setVisibility(View.GONE);
		
		_previousTabIndex = _currentTabIndex;
		_currentTabIndex = tabIndex;
		
		//If we've actually selected another section, take the time of the refresh for the old section.
		//If all that happens is a tab press and we go back to our original
		//page, we won't fire events.
		if (_previousTabIndex != _currentTabIndex) {
			PMSection previousSection = _sectionModels.get(_previousTabIndex);
			PMAnalyticsEngine.getInstance()
				.addEvent(PMAnalyticsEvents.makeRootNavEndEvent(_startTime, previousSection.getId()));
		}
			
		//reset the start time
		_startTime = System.currentTimeMillis();
		
		// The content frame holds one section view at a time.
		_tabContent.removeAllViews();
		
		PMSection section = _sectionModels.get(tabIndex);
		
		if (section.hasContent()){
			
			// Every driver type must be a key in driverTypesRefs; a missing key leaves null to
			// unbox to int.
			int driverRef = PMConfigConstants.driverTypesRefs.get(section.getDriver().getType());

	    	View sectionView;
	    
			switch(driverRef) {
				case PMConfigConstants.driverTypesInt.ARTICLE_FEED_DRIVER:
				case PMConfigConstants.driverTypesInt.CMS_FEED_DRIVER:
				case PMConfigConstants.driverTypesInt.VIDEO_FEED_DRIVER:
				case PMConfigConstants.driverTypesInt.GALLERY_FEED_DRIVER:
					sectionView = PMViewBuilder.buildEditorialSectionView(true, _activity, section);
					break;
				case PMConfigConstants.driverTypesInt.CONTAINER_DRIVER:
					sectionView = PMViewBuilder.buildContainerSectionView(true, _activity, section);
					break;
				case PMConfigConstants.driverTypesInt.TWITTER_DRIVER:
					sectionView = PMViewBuilder.buildTwitterSectionView(true, _activity, section);
					break;
				default:
					//This should never get reached
					PMLog.e("PMTabHostAdapter/SectionCallback: Invalid driver type! -> " + section.getHref());
					sectionView =LayoutInflater.from(_activity).inflate(R.layout.content_not_available, null);
					break;
			}
			
			if (sectionView != null) {
				_tabContent.addView(sectionView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				Boolean refreshSection = _needsRefreshFlags.get(section.getId());
				// The flag is used once: it is cleared, a new one-minute timer arms it again, and
				// the section reloads without manual-refresh analytics.
				if (refreshSection != null && refreshSection) {
					//Start an automatic Refresh instance
					_sectionRefreshTimer.schedule(new RefreshTimerTask(section.getId()), 60000);
					_needsRefreshFlags.put(section.getId(), false);
					//refresh the section because we've already been there and we want fresh content
					refreshSection(false, section, _tabContent, _currentTabIndex);
				} 
			} else {
				_tabContent.addView(LayoutInflater.from(_activity).inflate(R.layout.content_not_available, null));
			}
		} else {
			// With no content yet, show the loading layout, arm the one-minute timer and fetch;
			// SectionCallback then puts the real view in place.
			View loadingLayout = _inflater.inflate(R.layout.loading_layout, null);
			_tabContent.addView(loadingLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			_sectionRefreshTimer.schedule(new RefreshTimerTask(section.getId()), 60000);
			section.loadSection(_activity, new SectionCallback(_tabContent, section, false, tabIndex));
		}	
		// Stored last so the next click can deselect it.
		_previousTab = (PMTabButton) v;
		
	}
	
	/**
	 * Method: getCurrentSection
	 * @return PMSection - the section model at the currentTabIndex
	 */
	public PMSection getCurrentSection() {
		return _sectionModels.get(_currentTabIndex);
	}

	/*
	 *	Method: refreshCurrentSection
	 * 	@purpose refreshes the currently selected section, manually or automatically
	 */
	public void refreshCurrentSection(boolean manualRefresh){
		refreshSection(manualRefresh, _sectionModels.get(_currentTabIndex), _tabContent, _currentTabIndex);
	}
	
	/*
	 *	Method: refreshSection
	 * 	@purpose refreshes the given section, manually or automatically
	 */
	public void refreshSection(boolean manualRefresh, PMSection section, FrameLayout layout, int position){

		PMLog.v("PMTabHostAdapter/refreshSection: Refreshing content for section -> " + section.getHref());
	
		PMDriver driver = section.getDriver();
		// For a nested tab bar, child 0 of layout must be a PMTabButtonBar. The refresh goes to
		// its selected tab instead of reloading the container.
		if (driver.getType().equals(PMConfigConstants.driverTypes.CONTAINER_DRIVER) && driver.getLayout().equals("tabs")) {
			//It's a sub tab element so we need to get inside and refresh the selected tab
			PMTabButtonBar subTabs = (PMTabButtonBar) layout.getChildAt(0);
			subTabs.refreshCurrentSection(manualRefresh);
		} else {
			//If the user manually refreshed we should fire refresh events.  It might be an
			//auto refresh, which we don't want to fire events for.
			if (manualRefresh) {
				// A manual refresh ends the running analytics period at
				// PMHomeActivity._analyticsStartTime and starts a new one.
				PMAnalyticsEngine.getInstance()
					.addEvent(PMAnalyticsEvents.makeRootNavEndEvent(PMHomeActivity._analyticsStartTime, section.getId()));
				PMHomeActivity._analyticsStartTime = System.currentTimeMillis();
			}
			
			// One flag shared by all callbacks of this bar. It tells the next successful callback
			// to hide the indicator and reset _startTime.
			_refresh  = true;
			ProgressBar loadingIndicator = ((ProgressBar)_activity.findViewById(R.id.loading_indicator));
			loadingIndicator.setVisibility(View.VISIBLE);

			section.loadSection(_activity, new SectionCallback(layout, section, manualRefresh, position));
		}
	}
	
	/*
	 * Method: refreshAds
	 * @purpose to refresh the ads associated with a section
	 */
	public void refreshAds() {
		PMSection section = _sectionModels.get(_currentTabIndex);
		section.refreshAds();
	}
	

	public class SectionCallback implements EditorialCallback {
		
		private PMSection _section;
		private FrameLayout _layout;
		private boolean _manualRefresh;
		private boolean _isSubTabs  = false;
		private int _position;
		/*
		 * The callback is for the download of the section model
		 * that is being loaded.
		 */
		public SectionCallback(FrameLayout layout, PMSection section, boolean manualRefresh, int position) {
			_layout = layout;
			_section = section;
			_manualRefresh = manualRefresh;
			_position = position;
			// Worked out once here; for sub-tab containers the nested bar handles the loading
			// indicator.
			if (_section.getDriver().getType().equals(PMConfigConstants.driverTypes.CONTAINER_DRIVER) && _section.getDriver().getLayout().equals("tabs")) {
				_isSubTabs = true;
			}
		}
		@Override		
		public void onSuccessfulDownload(String resourceUrl) {
			
			// Results for a tab that is no longer selected are dropped, so a late download never
			// replaces the visible tab's content.
			if (_currentTabIndex == _position) {
				View sectionView; 
				int driverRef = PMConfigConstants.driverTypesRefs.get(_section.getDriver().getType());
	
		    	switch(driverRef) {
				case PMConfigConstants.driverTypesInt.ARTICLE_FEED_DRIVER:
				case PMConfigConstants.driverTypesInt.CMS_FEED_DRIVER:
				case PMConfigConstants.driverTypesInt.VIDEO_FEED_DRIVER:
				case PMConfigConstants.driverTypesInt.GALLERY_FEED_DRIVER:
					// hasContent is set only after a successful download, so later selections
					// render directly instead of loading.
					_section.setHasContent(true);
					sectionView = PMViewBuilder.buildEditorialSectionView(_manualRefresh, _activity, _section);
					break;
				case PMConfigConstants.driverTypesInt.CONTAINER_DRIVER:
					_section.setHasContent(true);
					sectionView = PMViewBuilder.buildContainerSectionView(_manualRefresh, _activity, _section);
					break;
				case PMConfigConstants.driverTypesInt.TWITTER_DRIVER:
					_section.setHasContent(true);
					sectionView = PMViewBuilder.buildTwitterSectionView(_manualRefresh, _activity, _section);
					break;
				case PMConfigConstants.driverTypesInt.LINK_DRIVER:
					// hasContent is not set here, so every selection of a link section goes
					// through loading again.
					sectionView = PMViewBuilder.buildLinkSectionView(_activity, _section);
					//This is a Link DRIVER, we will set this statically here.  No changes need
					//to be made to this view, just leave it alone.
					break;
				default:
					PMLog.e("PMTabHostAdapter/SectionCallback: Error in parsing section " + _section.getHref());
					// Returns without touching the layout or the indicator, so whatever is showing
					// stays.
					return;
		    	}
		    	
	    		if (sectionView != null) {
	    			_layout.removeAllViews();
	    			_layout.addView(sectionView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    			if (_refresh) {
	    				if (!_isSubTabs) {
	    					ProgressBar loadingIndicator = ((ProgressBar)_activity.findViewById(R.id.loading_indicator));
	    					loadingIndicator.setVisibility(View.GONE);
	    				}
	    				//only reset the start time if a refresh was triggered
	    				_startTime = System.currentTimeMillis();
	    				_refresh = false;
	    			}
	    		} else {
	    			ProgressBar loadingIndicator = ((ProgressBar)_activity.findViewById(R.id.loading_indicator));
	    			loadingIndicator.setVisibility(View.GONE);

	    			_layout.removeAllViews();
	    			_layout.addView(LayoutInflater.from(_activity).inflate(R.layout.content_not_available, null));
	    			_refresh = false;

	    		}
	    		_manualRefresh = false;
			}
		}
		
		@Override
		public void onFailedDownload(String resourceUrl) {
			PMLog.e("PMTabHostAdapter/SectionCallback: Error in fetching section " + _section.getHref());
			
			ProgressBar loadingIndicator = ((ProgressBar)_activity.findViewById(R.id.loading_indicator));
			loadingIndicator.setVisibility(View.GONE);
				
			// A section that already has content keeps it on failure; only an empty section that is
			// still selected gets the fallback view.
			if (!_section.hasContent() && _currentTabIndex == _position) {
				_layout.removeAllViews();
				_layout.addView(LayoutInflater.from(_activity).inflate(R.layout.content_not_available, null));
			} 
			
			_refresh = false;
			_manualRefresh = false;
			
			// The dialog appears on every failure, automatic refreshes included.
			_activity.showNetworkErrorDialog();
		}
		
		
	}
	
	/**
	 * This class is responsible to communicate to any tab button that has been pressed when it should refresh
	 * based on time.
	 * It sets the section's entry in the needs refresh hash table once the timer fires.
	 *
	 */
	public class RefreshTimerTask extends TimerTask {

		private int _sectionId;
		
		public RefreshTimerTask(int sectionId) {
			_sectionId = sectionId;
		}
		
		@Override
		public void run() {
			// Only sets the flag; the reload waits until onClick next selects this tab. This runs
			// on the Timer's thread, and Hashtable methods are synchronized.
			_needsRefreshFlags.put(_sectionId, true);
		}
		

	}
}
