/*
 * Shows the signed-in user's friends' activity feed and friend list in two tabs, along with
 * pending incoming invitations that can be accepted or declined. onCreate reads stored credentials
 * and invitations from DataLayer, builds the invitation rows and calls loadFriendsActivities. That
 * method posts the credentials and a page number to the server and appends rendered activity
 * previews; on the first page it also fills the friend list and sentInvitations. Accepting or
 * declining an invitation, or removing a friend, posts to the server; on success it resets
 * loadedPages and sentInvitations, clears both lists and reloads from page 0. Tab taps and
 * horizontal swipes switch between the two scroll views.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bralaza.runlogcom.libs.UI;
import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivitiesActivity extends Activity {

	/**
	 * Created only when the banner is shown, so it stays null otherwise and every lifecycle method
	 * checks it before use.
	 */
	private AdView adView;
	
	/**
	 * pb shows during every feed load; pb2 shows only while the first page (loadedPages == 0) is
	 * loading.
	 */
	ProgressBar pb, pb2;
	/**
	 * Pending incoming invitations, read from DataLayer in onCreate and decremented after each
	 * successful accept or decline; the invitations panel is hidden once it reaches 0.
	 */
	int invitationsCount = 0;
	RelativeLayout masterLayout;
	ScrollView activitiesLayout;
	ScrollView friendListLayout;
	/**
	 * Number of feed pages parsed so far, sent as "pn". It is incremented only after a page's
	 * activities are added, so reload retries the same page and "show more" asks for the next one.
	 */
	int loadedPages = 0;
	String username;
	String password;
	LinearLayout container;
	TextView alert, alert2, alertNoFriends, alertNoActivities;
	Button reloadB, reloadB2, showMoreB;
	LinearLayout invitationsContainer;
	LinearLayout friendListItems;
	RelativeLayout tabFriends;
	RelativeLayout tabActivities;
	TextView tabActivitiesL, tabFriendsL;
	LinearLayout invitationsLayout;
	DataLayer dataLayer;
	float scale;
	/**
	 * Names of users this account has invited, collected from the first page's response and handed
	 * to AddFriendActivity; it is replaced with an empty list before each full reload so names are
	 * not duplicated.
	 */
	ArrayList<String> sentInvitations = new ArrayList<String>();
	long selectedExternalID = 0;
	/**
	 * Shared by the accept, decline and remove actions: each click replaces it with a new dialog,
	 * and each response callback dismisses whichever dialog the field holds at that moment.
	 */
	ProgressDialog progDialog;
	LinearLayout tabMenu;
	/**
	 * Points to the most recently created instance, assigned in onCreate.
	 */
	static FriendsActivitiesActivity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_activities);
		
		// Set before any loading starts, so other screens can reach this activity while it exists.
		FriendsActivitiesActivity.instance = this;
		
		tabMenu = (LinearLayout)findViewById(R.id.tabMenu);
		// Hidden until the first page's response has been processed, which is when the friend list
		// is filled in.
		tabMenu.setVisibility(View.GONE);
		
		invitationsContainer = (LinearLayout)findViewById(R.id.invitationsContainer);
		// Shown after the first page loads, and only if invitationsCount > 0.
		invitationsContainer.setVisibility(View.GONE);
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb2 = (ProgressBar)findViewById(R.id.progressBar2);
		alert = (TextView)findViewById(R.id.alert);
		alert2 = (TextView)findViewById(R.id.alert2);
		alertNoFriends = (TextView)findViewById(R.id.noFriendsFoundMsg);
		alertNoFriends.setVisibility(View.GONE);
		alertNoActivities = (TextView)findViewById(R.id.noActivitiesFoundMsg);
		alertNoActivities.setVisibility(View.GONE);
		reloadB = (Button)findViewById(R.id.reloadB);
		reloadB2 = (Button)findViewById(R.id.reloadB2);
		showMoreB = (Button)findViewById(R.id.showMore);
		
		// All three buttons call loadFriendsActivities, which requests page loadedPages, so the
		// same call serves both "show more" and "retry".
		showMoreB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFriendsActivities();
			}
        });
		
		reloadB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFriendsActivities();
			}
        });
		
		reloadB2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFriendsActivities();
			}
        });
		
		// Pixels per dp for this screen.
		scale = getResources().getDisplayMetrics().density;

		// banner
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.banner);
		// The banner is built and requested only when ads are not disabled and the device is
		// online; otherwise its slot is collapsed with GONE.
		if (!DataS.noAds() && Utils.isOnline(this)) {
			layout.setVisibility(View.VISIBLE);
			
			adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    layout.addView(adView, adsParams);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		} else {
			layout.setVisibility(View.GONE);
		}
		
		container = (LinearLayout)findViewById(R.id.activitiesContainer);
		// login
		dataLayer = new DataLayer(getBaseContext());
		// Index 0 holds the username and index 1 the password. If the username is empty, both
		// fields stay null and are sent that way in every request.
		ArrayList<String> auth = dataLayer.getAuthenticationData();
		if (!auth.get(0).equals("")) {
			username = auth.get(0);
			password = auth.get(1);
		}
		// invitations
		invitationsLayout = (LinearLayout)findViewById(R.id.invitations);
		// The loop runs invitationsCount times over the stored list, so it expects getInvitations
		// to return at least that many names.
		invitationsCount = dataLayer.getInvitationsCount();
		if (invitationsCount > 0) {
			ArrayList<String> invitations = dataLayer.getInvitations();
			for (int i = 0; i < invitationsCount; i++) {
				String user = invitations.get(i);
				View inv = this.renderInvitation(0, user);
				invitationsLayout.addView(inv);
			}
		}

		// The container starts empty, so the first load adds page 0 with nothing before it.
		container.removeAllViews();
		this.loadFriendsActivities();
		
		activitiesLayout = (ScrollView)findViewById(R.id.scrollViewPanels);
		friendListLayout = (ScrollView)findViewById(R.id.friendsListLayout);
		friendListLayout.setVisibility(View.GONE);
		friendListItems = (LinearLayout)findViewById(R.id.friendsListItems);
		tabFriends = (RelativeLayout)findViewById(R.id.tabFriends);
		masterLayout = (RelativeLayout)findViewById(R.id.masterLayout);
		
		tabActivities = (RelativeLayout)findViewById(R.id.tabActivities);
		// The activities tab starts selected, matching the visible activities scroll view and the
		// hidden friend list.
		tabActivities.setBackgroundResource(R.drawable.tab_bg_sel);
		tabActivitiesL = (TextView)findViewById(R.id.tabActivitiesL);
		tabFriendsL = (TextView)findViewById(R.id.tabFriendsL);
		
		// A tap on either tab switches the visible panel through showFriends and showActivities.
		tabFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFriends();
			}
        });
		
		tabActivities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActivities();
			}
        });
		
		// The same swipe handling is attached to the root and to both scroll views, so a swipe is
		// caught whichever of them gets the touch: left shows friends, right shows activities.
		masterLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
			public void onSwipeRight() {
				showActivities();
	        }
			public void onSwipeLeft() {
				showFriends();
	        }
	    });
		
		activitiesLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
			public void onSwipeRight() {
				showActivities();
	        }
			public void onSwipeLeft() {
				showFriends();
	        }
	    });
		
		friendListLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
			public void onSwipeRight() {
				showActivities();
	        }
			public void onSwipeLeft() {
				showFriends();
	        }
	    });
		
		// The list of names already invited goes with the intent as the "invitations" extra.
		Button addFriendB = (Button)findViewById(R.id.addFriend);
		addFriendB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(FriendsActivitiesActivity.this, AddFriendActivity.class);
				myIntent.putExtra("invitations", sentInvitations);
				FriendsActivitiesActivity.this.startActivity(myIntent);
			}
        });
	}
	
	/**
	 * Shows the friend list, hides the feed and moves the selected tab background to the friends
	 * tab.
	 */
	void showFriends() {
		activitiesLayout.setVisibility(View.GONE);
		friendListLayout.setVisibility(View.VISIBLE);
		tabFriends.setBackgroundResource(R.drawable.tab_bg_sel);
		tabActivities.setBackgroundResource(R.drawable.tab_bg);
	}
	
	/**
	 * The reverse of showFriends: shows the feed, hides the friend list and marks the activities
	 * tab as selected.
	 */
	void showActivities() {
		activitiesLayout.setVisibility(View.VISIBLE);
		friendListLayout.setVisibility(View.GONE);
		tabActivities.setBackgroundResource(R.drawable.tab_bg_sel);
		tabFriends.setBackgroundResource(R.drawable.tab_bg);
	}
	
	/**
	 * Fetches feed page loadedPages and appends it to container. When the first page arrives it
	 * also builds the friend list and sentInvitations, shows the tab menu and, if there is nothing
	 * to show, switches to the friends tab.
	 */
	void loadFriendsActivities() {
		// Clears earlier error, retry and empty messages so that only the outcome of this request
		// is shown.
		pb.setVisibility(View.VISIBLE);
		alert.setVisibility(View.GONE);
		reloadB.setVisibility(View.GONE);
		showMoreB.setVisibility(View.GONE);
		alertNoActivities.setVisibility(View.GONE);
		alertNoFriends.setVisibility(View.GONE);
		// The friends-tab spinner and error are touched only before the first page, because the
		// friend list is built from that page alone.
		if (loadedPages == 0) {
			pb2.setVisibility(View.VISIBLE);
			alert2.setVisibility(View.GONE);
			reloadB2.setVisibility(View.GONE);
		}
		// download
		WebRunner w = new WebRunner();
		String url = DataS.hostname+"/mobile/friends_activities";
		// Request body: u and p carry the credentials, pn the page index as a string, and h a
		// value computed by Utils from the same two credentials.
		JSONObject o = new JSONObject();
		try {
			o.put("u", this.username);
			o.put("p", this.password);
			o.put("pn", String.valueOf(this.loadedPages));
			o.put("h", Utils.getHashUserPasswd(this.username, this.password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		w.setCallback(new WebRunnerCallback() {
			@Override
			public void onDownloadFinished(String result) {
				// Both spinners are hidden whatever the response turns out to be.
				pb.setVisibility(View.GONE);
				pb2.setVisibility(View.GONE);
				try {
					JSONObject r = new JSONObject(result);
					// Only auth == 1 is treated as accepted; any other value shows the password
					// error and marks both tabs with their alerts.
					if (r.getInt("auth") == 1) {
						int items;
						try {
							// pl is the page length the server used. A full page means there may
							// be more: with pl = 10, a page of 10 items shows "show more", while 7
							// items means this was the last page.
							int pl = r.getInt("pl");
							items = r.getJSONArray("activities").length();
							if (items == 0) {
								alertNoActivities.setVisibility(View.VISIBLE);
							} else {
								alertNoActivities.setVisibility(View.GONE);
							}
							for (int i = 0; i < items; i++) {
								JSONObject activity = r.getJSONArray("activities").getJSONObject(i);
								FriendsActivitiesActivity.this.container.addView(UI.renderActivityPreview(FriendsActivitiesActivity.this, activity, username, password));
							}
							// Not reached if parsing throws, so a failed page is not counted and
							// the next call asks for it again.
							loadedPages++;
							if (pl == items) {
								showMoreB.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							// Any parse error in the activities shows the feed retry button; the
							// friends-tab retry also appears when no page has loaded yet.
							alert.setVisibility(View.VISIBLE);
		    				reloadB.setVisibility(View.VISIBLE);
		    				if (loadedPages == 0) {
			    				alert2.setVisibility(View.VISIBLE);
								reloadB2.setVisibility(View.VISIBLE);
		    				}
						}
						
						// friendZone
						if (loadedPages == 1) {
							if (invitationsCount > 0) {
								invitationsContainer.setVisibility(View.VISIBLE);
							}
							// current friends
							try {
								// Each friend entry is an array whose element 1 is the name. A
								// missing or malformed array is ignored, leaving the list with
								// whatever rows were already added.
								items = r.getJSONArray("friends").length();
								if (items == 0) {
									alertNoFriends.setVisibility(View.VISIBLE);
								} else {
									alertNoFriends.setVisibility(View.GONE);
								}
								for (int i = 0; i < items; i++) {
									String friend = r.getJSONArray("friends").getJSONArray(i).getString(1);
									View f = FriendsActivitiesActivity.this.renderFriend(i, friend);
									friendListItems.addView(f);
								}
							} catch (Exception e) {
							}
							// sent invitations
							try {
								// Entries have the same shape as friends, with the name at index
								// 1; failures here are also ignored.
								int items1 = r.getJSONArray("sent_invitations").length(); 
								for (int i = 0; i < items1; i++) {
									String friend = r.getJSONArray("sent_invitations").getJSONArray(i).getString(1);
									sentInvitations.add(friend);
								}
							} catch (Exception e) {
							}
							tabMenu.setVisibility(View.VISIBLE);
							// With no invitations and an empty feed, the friends tab is opened
							// instead. A missing "activities" key here throws into the outer
							// catch.
							if (invitationsCount == 0 && r.getJSONArray("activities").length() == 0) {
								showFriends();
							}
						}
						
					} else {
						// Rejected credentials: only the alert and the empty-list message are
						// shown, with no retry buttons.
						alert2.setVisibility(View.VISIBLE);
						alertNoFriends.setVisibility(View.VISIBLE);
						Utils.showAlert(FriendsActivitiesActivity.this, getString(R.string.authPasswordError));
					}
				} catch (JSONException e) {
					// Reached when the response is not JSON or lacks "auth"; this shows the same
					// retry state as an activities parse error.
					alert.setVisibility(View.VISIBLE);
    				reloadB.setVisibility(View.VISIBLE);
    				if (loadedPages == 0) {
	    				alert2.setVisibility(View.VISIBLE);
						reloadB2.setVisibility(View.VISIBLE);
    				}
				}
			}
		});
		// The callback above runs only when the download finishes, so every view change inside it
		// happens after this call returns.
		w.execute(url, o);
	}
	
	/**
	 * Builds one invitation row: the inviter's name on the left, with a decline icon and an accept
	 * icon on the right. Both icons post to the server with the inviter's name as inv_from.
	 */
	View renderInvitation(int position, final String user) {
		final RelativeLayout container = new RelativeLayout(this);
		container.setBackgroundColor(Color.parseColor("#091929"));
		container.setPadding(DataS.dp10, DataS.dp10, DataS.dp10, DataS.dp10);
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, DataS.dp5);
		container.setLayoutParams(params);
		
		ImageView addFriendB = new ImageView(this);
		addFriendB.setImageResource(R.drawable.add_friend);
		RelativeLayout.LayoutParams relativeLayoutParams;
		relativeLayoutParams = new RelativeLayout.LayoutParams(DataS.dp32, DataS.dp32);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		container.addView(addFriendB, relativeLayoutParams);
		// Highlights the icon while pressed and clears it on release. Returning false lets the
		// click listener still receive the tap.
		addFriendB.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event){
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(Color.parseColor("#3080ff"));
	    			    break;
	    			case MotionEvent.ACTION_UP:
	    				v.setBackgroundColor(Color.TRANSPARENT);
	    			    break;
				}
				return false;
			}
	    });
		addFriendB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not cancelable, so the user waits for the server's answer before doing anything
				// else.
				progDialog = new ProgressDialog(FriendsActivitiesActivity.this);
	            progDialog.setCancelable(false);
	            progDialog.setMessage(getString(R.string.signinConnecting));
	            progDialog.show();
	            // download
				WebRunner w = new WebRunner();
				String url = DataS.hostname+"/mobile/accept_invitation";
				JSONObject o = new JSONObject();
				try {
					o.put("u", username);
					o.put("p", password);
					// inv_from names whose invitation is being accepted; the server matches it
					// with the credentials.
					o.put("inv_from", user);
					o.put("h", Utils.getHashUserPasswd(username, password));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				w.setCallback(new WebRunnerCallback() {
		    		@Override
		    		public void onDownloadFinished(String result) {
		    			progDialog.dismiss();
		    			try {
		    	            JSONObject r = new JSONObject(result);
		    	            if (r.getInt("auth") == 1) {
		    	            	// On success the local count drops, and the invitations panel
		    	            	// hides when none are left.
		    	            	invitationsCount--;
		    	            	if (invitationsCount == 0) {
		    	            		invitationsContainer.setVisibility(View.GONE);
		    	            	}
		    	            	// Resets paging and clears both lists so the reload starts at page
		    	            	// 0, which also rebuilds the friend list. This row is removed from
		    	            	// its parent before the reload.
		    	            	sentInvitations = new ArrayList<String>();
		    	            	loadedPages = 0;
		    	            	((LinearLayout)container.getParent()).removeView(container);
		    	            	LinearLayout activitiesC = (LinearLayout)FriendsActivitiesActivity.this.findViewById(R.id.activitiesContainer);
		    			    	activitiesC.removeAllViews();
		    			    	friendListItems.removeAllViews();
		    	            	FriendsActivitiesActivity.this.loadFriendsActivities();
		    	            	// Removes the invitation from local storage and lowers the other
		    	            	// screen's counter, never below 0, before refreshing its display.
		    	            	FriendsActivitiesActivity.this.dataLayer.deleteInvitation(user);
		    	            	if (MainActivity.instance != null) {
		    	            		if (MainActivity.instance.invitationsCount > 0) MainActivity.instance.invitationsCount--;
		    	            		MainActivity.instance.refreshInvitationCounter();
		    	            	}
		    	            } else {
		    	            	Utils.showAlert(FriendsActivitiesActivity.this, getString(R.string.authPasswordError));
		    	            }
		    	        } catch (JSONException e) {
		    	            // An unparseable response is reported as a connection error.
		    	            Utils.showAlert(FriendsActivitiesActivity.this, getString(R.string.workoutsConnectionError));
		    	        }
		    		}
		    	});
		    	w.execute(url, o);
			}
        });
		
		ImageView declineB = new ImageView(this);
		declineB.setImageResource(R.drawable.ic_remove_circle_outline_white);
		RelativeLayout.LayoutParams relativeLayoutParams2;
		relativeLayoutParams2 = new RelativeLayout.LayoutParams(DataS.dp32, DataS.dp32);
		relativeLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeLayoutParams2.addRule(RelativeLayout.LEFT_OF, addFriendB.getId());
		// Both icons align to the right edge; the right margin of 32 + 10 moves this one past the
		// 32-wide accept icon plus a gap.
		relativeLayoutParams2.setMargins(0, 0, DataS.dp32 + DataS.dp10, 0);
		container.addView(declineB, relativeLayoutParams2);
		declineB.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event){
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(Color.parseColor("#3080ff"));
	    			    break;
	    			case MotionEvent.ACTION_UP:
	    				v.setBackgroundColor(Color.TRANSPARENT);
	    			    break;
				}
				return false;
			}
	    });
		declineB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progDialog = new ProgressDialog(FriendsActivitiesActivity.this);
	            progDialog.setCancelable(false);
	            progDialog.setMessage(getString(R.string.signinConnecting));
	            progDialog.show();
	            // download
				WebRunner w = new WebRunner();
				// Same request as accepting, sent to the decline endpoint.
				String url = DataS.hostname+"/mobile/decline_invitation";
				JSONObject o = new JSONObject();
				try {
					o.put("u", username);
					o.put("p", password);
					o.put("inv_from", user);
					o.put("h", Utils.getHashUserPasswd(username, password));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				w.setCallback(new WebRunnerCallback() {
		    		@Override
		    		public void onDownloadFinished(String result) {
		    			progDialog.dismiss();
		    			try {
		    	            JSONObject r = new JSONObject(result);
		    	            if (r.getInt("auth") == 1) {
		    	            	// Same bookkeeping and reload as after accepting.
		    	            	invitationsCount--;
		    	            	if (invitationsCount == 0) {
		    	            		invitationsContainer.setVisibility(View.GONE);
		    	            	}
		    	            	sentInvitations = new ArrayList<String>();
		    	            	loadedPages = 0;
		    	            	((LinearLayout)container.getParent()).removeView(container);
		    	            	LinearLayout activitiesC = (LinearLayout)FriendsActivitiesActivity.this.findViewById(R.id.activitiesContainer);
		    	            	activitiesC.removeAllViews();
		    	            	friendListItems.removeAllViews();
		    	            	FriendsActivitiesActivity.this.loadFriendsActivities();
		    	            	FriendsActivitiesActivity.this.dataLayer.deleteInvitation(user);
		    	            	if (MainActivity.instance != null) {
		    	            		if (MainActivity.instance.invitationsCount > 0) MainActivity.instance.invitationsCount--;
		    	            		MainActivity.instance.refreshInvitationCounter();
		    	            	}
		    	            } else {
		    	            	Utils.showAlert(FriendsActivitiesActivity.this, getString(R.string.authPasswordError));
		    	            }
		    	        } catch (JSONException e) {
		    	            Utils.showAlert(FriendsActivitiesActivity.this, getString(R.string.workoutsConnectionError));
		    	        }
		    		}
		    	});
		    	w.execute(url, o);
			}
        });
		
		TextView t = new TextView(this);
		t.setText(user);
		t.setSingleLine(true);
		 t.setEllipsize(TextUtils.TruncateAt.END);
		t.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		// Right padding of 32 + 32 + 10 + 5 reserves room for both icons, so the ellipsized name
		// does not run underneath them.
		t.setPadding(0, 0, DataS.dp32+DataS.dp32+DataS.dp10+DataS.dp5, 0);
		
		RelativeLayout.LayoutParams relativeLayoutParams3;
        // Vertically centered, with LEFT_OF taken from declineB's id.
        relativeLayoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams3.addRule(RelativeLayout.LEFT_OF, declineB.getId());
        container.addView(t, relativeLayoutParams3);
        
		return container;
	}
	
	/**
	 * Builds one friend row: the name, plus a remove icon that opens a confirmation dialog before
	 * anything is sent.
	 */
	View renderFriend(int position, final String user) {
		final RelativeLayout container = new RelativeLayout(this);
		container.setBackgroundColor(Color.parseColor("#091929"));
		container.setPadding(DataS.dp10, DataS.dp10, DataS.dp10, DataS.dp10);
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, DataS.dp5);
		container.setLayoutParams(params);
		
		ImageView declineB = new ImageView(this); 
		declineB.setImageResource(R.drawable.ic_remove_circle_outline_white);
		RelativeLayout.LayoutParams relativeLayoutParams2;
		relativeLayoutParams2 = new RelativeLayout.LayoutParams(DataS.dp32, DataS.dp32);
		relativeLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeLayoutParams2.setMargins(0, 0, 0, 0);
		container.addView(declineB, relativeLayoutParams2);
		// Same press highlight as the invitation icons; returning false keeps the click working.
		declineB.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event){
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(Color.parseColor("#3080ff"));
	    			    break;
	    			case MotionEvent.ACTION_UP:
	    				v.setBackgroundColor(Color.TRANSPARENT);
	    			    break;
				}
				return false;
			}
	    });
		declineB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row and the name are passed along, so the dialog's callback can remove this
				// exact row after the server confirms.
				AlertDialog.Builder builder = createDeleteAlertBuilder(container, user);
				builder.show();
			}
        });
		
		TextView t = new TextView(this);
		t.setText(user);
		t.setSingleLine(true);
		 t.setEllipsize(TextUtils.TruncateAt.END);
		t.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		// Right padding of 32 + 5 keeps the name clear of the single 32-wide icon.
		t.setPadding(0, 0, DataS.dp32+DataS.dp5, 0);
		
		RelativeLayout.LayoutParams relativeLayoutParams1;
		relativeLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams1.addRule(RelativeLayout.LEFT_OF, declineB.getId());
        container.addView(t, relativeLayoutParams1);
        
		return container;
	}
	
	/**
	 * Returns a yes/no dialog builder without showing it. Both buttons share one listener, but
	 * only BUTTON_POSITIVE does anything, so "no" just closes the dialog.
	 */
	private AlertDialog.Builder createDeleteAlertBuilder(final RelativeLayout container, final String user) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	progDialog = new ProgressDialog(FriendsActivitiesActivity.this);
        			progDialog.setCancelable(false);
                    progDialog.setMessage(getString(R.string.signinConnecting));
                    progDialog.show();
                    WebRunner w = new WebRunner();
                    // Posts the friend's name as "friend" together with the usual credentials and
                    // hash.
                    String url = DataS.hostname+"/mobile/remove_friendship";
                    JSONObject o = new JSONObject();
                    try {
                    	o.put("u", username);
                    	o.put("p", password);
                    	o.put("friend", user);
                    	o.put("h", Utils.getHashUserPasswd(username, password));
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    w.setCallback(new WebRunnerCallback() {
                    	@Override
                    	public void onDownloadFinished(String result) {
                    		progDialog.dismiss();
                    		try {
                                JSONObject r = new JSONObject(result);
                                if (r.getInt("auth") == 1) {
                                	// On success it resets paging and sentInvitations, removes the
                                	// row and reloads both lists from page 0.
                                	sentInvitations = new ArrayList<String>();
                                	loadedPages = 0;
                                	((LinearLayout)container.getParent()).removeView(container);
                                	// Any stored invitation from the same user is deleted too. The
                                	// other screen's counter is then set from the stored count
                                	// rather than decremented.
                                	FriendsActivitiesActivity.this.dataLayer.deleteInvitation(user);
                                	if (MainActivity.instance != null) {
                	            		MainActivity.instance.invitationsCount = FriendsActivitiesActivity.this.dataLayer.getInvitationsCount();
                	            		MainActivity.instance.refreshInvitationCounter();
                	            	}
                                	LinearLayout activitiesC = (LinearLayout)FriendsActivitiesActivity.this.findViewById(R.id.activitiesContainer);
                			    	activitiesC.removeAllViews();
                			    	friendListItems.removeAllViews();
                                	FriendsActivitiesActivity.this.loadFriendsActivities();
                                } else {
                                	// auth other than 1 leaves the row in place and shows the
                                	// password error.
                                	Utils.showAlert(FriendsActivitiesActivity.this, getString(R.string.authPasswordError));
                                }
                            } catch (JSONException e) {
                                // An unparseable response leaves the lists untouched and shows the
                                // connection error.
                                Utils.showAlert(FriendsActivitiesActivity.this, getString(R.string.workoutsConnectionError));
                            }
                    	}
                    });
                    w.execute(url, o);
                    break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(getString(R.string.deleteit))
            .setPositiveButton(getString(R.string.manuYes), dialogClickListener)
            .setNegativeButton(getString(R.string.no), dialogClickListener);
        return builder;

    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics session tracking is paired with onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onPause() {
	  // The banner pauses, resumes and is destroyed along with the activity; each call is skipped
	  // when no banner was created.
	  if (adView != null) {
	    adView.pause();
	  }
	  super.onPause();
	}

	@Override
	public void onDestroy() {
	  if (adView != null) {
	    adView.destroy();
	  }
	  super.onDestroy();
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  if (adView != null) {
	    adView.resume();
	  }
	}
	
}
