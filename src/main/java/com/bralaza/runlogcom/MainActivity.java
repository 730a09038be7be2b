package com.bralaza.runlogcom;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;

import com.anjlab.android.iab.v3.BillingProcessor;

public class MainActivity extends Activity {
    public static MainActivity a;
    public static MainActivity instance;
    public static CircledImageView sportButtonView;
    public int invitationsCount;
    public BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = this;
        instance = this;
    }

    public void refreshInvitationCounter() {
    }

    public void refreshNoticesCounter() {
    }
}
