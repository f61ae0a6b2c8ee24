/*
 * Builds a help screen of collapsible sections inside a scroll view, plus logout, sign-up, info
 * and about buttons. Each section is inflated, filled either with one HTML text block or with a
 * list of tappable rows, given the next id from a counter, and appended to layoutContent.
 * selectedId records the open section so that opening another closes it first. selectedContent
 * does the same for the expanded row inside list sections. Known phrases and email addresses in
 * the content are turned into click targets through clickify.
 */
package com.talrozo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrozo.app.ui.ClickSpan;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsActivity extends BaseActivity{
	
	/**
	 * Counter for section view ids. It is incremented before each use, so the first section gets
	 * 20001.
	 */
	private int titleId;
	/**
	 * Counter for list-row ids, starting at 10000, so rows get 10001, 10002 and so on. Row ids
	 * stay below the section ids while fewer than 10000 rows are created.
	 */
	private int contentId;
	/**
	 * Id of the open section, or 0 when none is open. 0 never matches a section, because section
	 * ids start at 20001.
	 */
	private int selectedId;
	/**
	 * Id of the expanded row in a list section, or 0 when no row is expanded.
	 */
	private int selectedContent;
	/**
	 * Container that receives every section view.
	 */
	private LinearLayout layoutContent;
	
	public SettingsActivity(){
		super();
	    titleId = 20000;
		contentId = 10000;
		selectedContent = 0;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_settings);
        setImageLoader();
        
        // No section counts as open on a fresh start.
        selectedId = 0;
        layoutContent = (LinearLayout)findViewById(R.id.layoutExpanderWrapper);
        
        getDataLoader().getLanguageList();
        
        // Sections are appended in this order and get ids in the same order: 20001 for the first,
        // through 20005 for the fifth.
        createExpanderView(getString(R.string.text_club_info_title), getString(R.string.text_club_info_content));
        createExpanderView(getString(R.string.text_faqs_title), getString(R.string.text_faq_content));
        createExpanderView(getString(R.string.text_ebook_help_title), getString(R.string.text_ebook_help_content));
        createExpanderView(getString(R.string.text_contact_title), getString(R.string.text_contact_us_content));
        createExpanderView(getString(R.string.text_about_title), getString(R.string.text_about_us_content));
        
        initButtons();
        
        // Members never see the sign-up wrapper or the banner.
        if(LBApplication.isMember){
        	findViewById(R.id.layoutSignUpWrapper).setVisibility(View.GONE);
        	findViewById(R.id.layoutSignUpBanner).setVisibility(View.GONE);
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	private void showJoinIn(){
		LBApplication.lastHomeScreenTab = HomeScreenActivity.FRAGMENT_POSITION_JOIN_IN;
		launchHomeScreenActivity();
	}
	
	/**
	 * Text-only variant; it passes null for the map.
	 */
	public void createExpanderView(String title, String content){
		createExpanderView(title, content, null);
	}
	
	/**
	 * Map-only variant; it passes null for the text.
	 */
	public void createExpanderView(String title, LinkedHashMap<String, String> mapContent){
		createExpanderView(title, null, mapContent);
	}
	
	/**
	 * If both text and map are given, the text wins and the map is ignored. If both are null, the
	 * section has a title but an empty body.
	 */
	public void createExpanderView(String title, String content, LinkedHashMap<String, String> mapContent){
		View view = getLayoutInflater().inflate(R.layout.expander_section, null, false);
		
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.textTitle = (TextView)view.findViewById(R.id.textTitle);
		viewHolder.divider = view.findViewById(R.id.divider);
		viewHolder.layoutContent = (LinearLayout)view.findViewById(R.id.layoutContent);
		viewHolder.imageShadowBottom = (ImageView)view.findViewById(R.id.imageShadowBottom);
        
        viewHolder.textTitle.setText(title);
        
        if(content != null){
            addText(viewHolder.layoutContent, content);
        }else if(mapContent != null){
            addMap(viewHolder.layoutContent, mapContent);
        }
        
        // The counter is incremented before setId, so every section gets a distinct id. That id is
        // what selectedId is compared with.
        titleId++;
        view.setId(titleId);
        
        view.findViewById(R.id.layoutTitleWrapper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title wrapper's parent must be the section root, because the root's id is
				// what selectedId holds.
				View section = (View)v.getParent();
				// Tapping the open section closes it. Tapping any other section opens it, and
				// openSection closes the old one.
				if(selectedId == section.getId()){
					closeSection(section);
				}else{
					openSection(section);
				}
			}
		});
        
        layoutContent.addView(view);
	}
	
	/**
	 * Adds one row per entry, in the map's insertion order. The key is the row title, and the
	 * value is rendered as HTML into a body that starts hidden and toggles on tap.
	 */
	private void addMap(final LinearLayout vParent, LinkedHashMap<String, String> mapContent){
		int rowNumber = 0;
		LayoutInflater mLayoutInflater = getLayoutInflater();
		for(Map.Entry<String, String> entry : mapContent.entrySet()){
			rowNumber++;
			View view = mLayoutInflater.inflate(R.layout.expander_content_list, null, false);
			
			final TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
			final TextView textContent = (TextView)view.findViewById(R.id.textContent);
			
			textTitle.setText(entry.getKey());
			textContent.setText(Html.fromHtml(entry.getValue()));
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					// Expanding this row also hides the row that was expanded before, so one row
					// stays open at a time.
					if(textContent.getVisibility() == View.GONE){
						final ScrollView scrollContentWrapper = (ScrollView)findViewById(R.id.scrollContentWrapper);
						textContent.setVisibility(View.VISIBLE);
						
						//close previous selection
						if(selectedContent != 0){
							// The previous row is looked up within this section's parent only.
							View preSelectedContent = vParent.findViewById(selectedContent);
							TextView content = (TextView)preSelectedContent.findViewById(R.id.textContent);
							content.setVisibility(View.GONE);
						}
						
						// This is the contentId assigned to the row below; the listener reads it
						// at click time, after it has been set.
						selectedContent = v.getId();
						
						//scroll to view
				        scrollContentWrapper.post(new Runnable() {
						    public void run() {
						    	// v.getTop() is relative to the row's parent. Adding the top of
						    	// the ancestor three levels up gives a position inside the scroll
						    	// content. For example, a row at 120 inside an ancestor at 300
						    	// scrolls to 420.
						    	scrollContentWrapper.scrollTo(
		    		    			scrollContentWrapper.getScrollX(), 
		    		    			v.getTop() + ((View)v.getParent().getParent().getParent()).getTop());
						    }
				        });
					}else{
						//close
						textContent.setVisibility(View.GONE);
						selectedContent = 0;
					}
				}
			});
			
			//make phrases in the content clickable
			if(entry.getValue().contains("Parcel Track")){
				clickify(textContent, "Parcel Track", new ClickSpan.OnClickListener() {
		            @Override
		            public void onClick() {
		                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.parceltrack.co.za/"));
		                startActivity(i);
		            }
		        });
            }
			if(entry.getValue().contains("tracking page")){
				clickify(textContent, "tracking page", new ClickSpan.OnClickListener() {
		            @Override
		            public void onClick() {
		                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sms.postoffice.co.za/tracking/Parcel.aspx"));
		                startActivity(i);
		            }
		        });
            }
			
			// For members the link shows a duplicate-member dialog instead of opening the join
			// tab.
			if(entry.getValue().contains("Join here!")){
				clickify(textContent, "Join here!", new ClickSpan.OnClickListener() {
		            @Override
		            public void onClick() {
		                if(LBApplication.isMember){
		                	showAlertDialogOk(getString(R.string.dialog_duplicate_member));
		                }else{
		                	showJoinIn();
		                }
		            }
		        });
            }
			
			// rowNumber counts rows from 1, so only the last entry hides its divider. With three
			// entries, that is the third row.
			if(rowNumber == mapContent.size()){
				view.findViewById(R.id.divider).setVisibility(View.GONE);
			}
			
			contentId++;
			view.setId(contentId);
			vParent.addView(view);
		}
	}
	
	/**
	 * Renders one HTML block. Each of the listed addresses that appears in it becomes a link that
	 * opens an email chooser addressed to that address.
	 */
	private void addText(LinearLayout v, String content){
		View vContent = getLayoutInflater().inflate(R.layout.expander_content_single, null, false);
		TextView textContent = (TextView)vContent.findViewById(R.id.textContent);
		
		textContent.setText(Html.fromHtml(content));
		
		final String[] arrEmails = {"bestellings@club-af.example", "navrae@club-af.example", "orders@club-en.example", "queries@club-en.example"};
		
		for(int i = 0; i < arrEmails.length; i++){
			final String strEmail = arrEmails[i];
			// Each address is checked on its own, so several addresses in one text each get their
			// own span.
			if(content.contains(arrEmails[i])){
				clickify(textContent, strEmail, new ClickSpan.OnClickListener() {
		            @Override
		            public void onClick() {
		            	// The mailto URI carries the address as its scheme-specific part. The
		            	// chooser title is a string resource followed by "...".
		            	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", strEmail, null));
		            	startActivity(Intent.createChooser(emailIntent, getString(R.string.text_email_title) + "..."));
		            }
		        });
            }
		}
		
		v.addView(vContent);
	}
	
	/**
	 * Restores the collapsed look. selectedId is cleared only when this section was the open one.
	 */
	private void closeSection(View v){
		v.findViewById(R.id.layoutTitleWrapper).setBackgroundResource(R.color.background);
		((ImageView)v.findViewById(R.id.imageExpandIcon)).setImageResource(R.drawable.plus_grey);
		((TextView)v.findViewById(R.id.textTitle)).setTextColor(getResources().getColor(R.color.text_body));
		v.findViewById(R.id.layoutContent).setVisibility(View.GONE);
		v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		v.findViewById(R.id.imageShadowBottom).setVisibility(View.GONE);
		if(v.getId() == selectedId){
			selectedId = 0;
		}
	}
	
	/**
	 * Closes a different open section first, so at most one section is expanded at a time.
	 */
	private void openSection(final View v){
		if(selectedId != v.getId() && selectedId != 0){
			// The open section is found again by the id it was given in createExpanderView.
			closeSection(findViewById(selectedId));
		}
		
		v.findViewById(R.id.layoutTitleWrapper).setBackgroundResource(R.color.green);
		((ImageView)v.findViewById(R.id.imageExpandIcon)).setImageResource(R.drawable.minus_highlight_green);
		((TextView)v.findViewById(R.id.textTitle)).setTextColor(getResources().getColor(R.color.white));
		selectedId = v.getId();
		v.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
		v.findViewById(R.id.divider).setVisibility(View.GONE);
		v.findViewById(R.id.imageShadowBottom).setVisibility(View.VISIBLE);
		
		//Scroll to selection
		final ScrollView scrollContentWrapper = (ScrollView)findViewById(R.id.scrollContentWrapper);
        // The scroll is posted so it runs after the newly visible content is laid out. v.getTop()
        // is relative to layoutContent, so layoutContent's own top is added.
        scrollContentWrapper.post(new Runnable() {
		    public void run() {
		    	scrollContentWrapper.scrollTo(scrollContentWrapper.getScrollX(), v.getTop() + layoutContent.getTop());
		    }
        });
	}
	
	private void initButtons(){
		// The logout row is hidden when nobody is logged in, but its listener is still attached
		// below.
		if(!LBApplication.isLoggedIn){
			hideLogout();
		}
		findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs out first, then returns to the home screen.
				logout();
				launchHomeScreenActivity();
			}
		});
		
		findViewById(R.id.btnSignUpClub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJoinIn();
			}
		});
		
		findViewById(R.id.layoutSignUpBanner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The banner reuses the sign-up button's action through performClick.
				findViewById(R.id.btnSignUpClub).performClick();
			}
		});
		
		findViewById(R.id.imageInfoClub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialogOk(getString(R.string.text_info_club_member));
			}
		});
		
		findViewById(R.id.layoutAboutApplication).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AboutApplicationActivity.class);
                startActivity(intent);
			}
		});
	}
	
	/**
	 * The divider is hidden too, so no line is left where the logout row was.
	 */
	private void hideLogout(){
		findViewById(R.id.layoutLogoutWrapper).setVisibility(View.GONE);
		findViewById(R.id.dividerLogout).setVisibility(View.GONE);
	}
	
	/**
	 * Child views of one section, looked up once when the section is inflated.
	 */
	static class ViewHolder{
		TextView textTitle;
		View divider;
		LinearLayout layoutContent;
		ImageView imageShadowBottom;
	}
}
