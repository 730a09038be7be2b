package com.bralaza.runlogcom;

import android.app.Activity;
import android.support.wearable.view.CircledImageView;

import com.anjlab.android.iab.v3.BillingProcessor;

public class MainActivity extends Activity {
    public static MainActivity a;
    public static MainActivity instance;
    public static CircledImageView sportButtonView;
    public int invitationsCount;
    public BillingProcessor bp;

    public void refreshInvitationCounter() {
    }

    public void refreshNoticesCounter() {
    }
}
