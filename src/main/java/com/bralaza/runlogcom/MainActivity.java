/*
 * Starts the phone app. onCreate loads the shared state from storage, starts
 * MessagesListenerService, listens for the sync start and finish broadcasts and sets up billing
 * when the store service exists, then sends the launching intent through openHome. The tab bar's
 * views call openTab, and the badge counts are drawn by refreshInvitationCounter and
 * refreshNoticesCounter. Billing callbacks set DataS.noads and hide the banner on the workouts
 * screen; the static instance lets other screens reach this one.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bralaza.runlogcom.activities.NotificationsActivity;
import com.bralaza.runlogcom.libs.MessagesListenerService;

/**
 * The phone app's start: a bar with the four main screens and the invitations and notices
 * badges. The dashboard opens at once, and again whenever a screen returns here.
 */
public class MainActivity extends Activity implements BillingProcessor.IBillingHandler {
    /**
     * Set in onCreate, so other screens can call this activity's methods.
     */
    public static MainActivity instance;
    public static CircledImageView sportButtonView;
    public int invitationsCount;
    public BillingProcessor bp;

    // SyncAPI's broadcasts show and hide the dashboard's sync box
    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dashboard may not exist yet when a broadcast arrives, so the reload is skipped
            // then.
            if (DashboardActivity.instance != null) DashboardActivity.instance.load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // Preferences and settings are loaded before the service starts and the dashboard opens,
        // so both read filled-in values from DataS.
        DataS.loadFromStorage(this);
        DataS.loadAlertSettings(this);
        startService(new Intent(this, MessagesListenerService.class));
        IntentFilter filter = new IntentFilter("RL_SYNC_STARTED");
        filter.addAction("RL_SYNC_FINISHED");
        // Registered for the whole life of this activity and unregistered in onDestroy, so sync
        // broadcasts are handled even while other screens are in front.
        registerReceiver(syncReceiver, filter);
        // null: no billing service, see PreferencesActivity
        if (BillingProcessor.isIabServiceAvailable(this)) {
            // bp stays null without the billing service; onActivityResult, onBillingInitialized
            // and onDestroy use it.
            bp = new BillingProcessor(this, Utils.getBillingKey(), this);
        }
        openHome(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity is handled the same way as the launching
        // one.
        openHome(intent);
    }

    /**
     * "exit": back during a run. The workout and its service keep running in the background; the
     * dashboard isn't opened, since it would reopen the workout screen.
     */
    void openHome(Intent intent) {
        if (intent.getBooleanExtra("exit", false)) {
            // Sends the whole task to the background without finishing any activity in it.
            moveTaskToBack(true);
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }
    }

    public void openTab(View v) {
        // Any view other than the three named tabs opens the dashboard.
        Class<?> screen = DashboardActivity.class;
        if (v.getId() == R.id.tabWorkouts) screen = WorkoutsActivity.class;
        if (v.getId() == R.id.tabPreferences) screen = PreferencesActivity.class;
        if (v.getId() == R.id.tabNotifications) {
            screen = NotificationsActivity.class;
            // the notices screen marks them all as seen
            DataS.noticesCount = 0;
            refreshNoticesCounter();
        }
        startActivity(new Intent(this, screen));
    }

    public void refreshInvitationCounter() {
        showBadge(R.id.invitationsBadge, invitationsCount);
    }

    public void refreshNoticesCounter() {
        showBadge(R.id.noticesBadge, DataS.noticesCount);
    }

    void showBadge(int id, int count) {
        // A count of 3 shows "3"; zero or less hides the badge entirely.
        TextView badge = (TextView) findViewById(id);
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only the in-memory flag is set here; DataS.noAds() also reports true when the server
        // flag is set.
        DataS.noads = true;
        if (WorkoutsActivity.instance != null) WorkoutsActivity.instance.hideAdsBanner();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        // The subscription is checked once billing is ready; onProductPurchased ignores the
        // details argument, so null is passed.
        if (bp.isSubscribed("noads6zl")) onProductPurchased("noads6zl", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that belongs to a billing flow is consumed by bp; any other result, or any
        // result when bp is null, goes to the default handling.
        if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (bp != null) bp.release();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
}
