/*
 * Declares a developer-log screen whose onCreate only runs the base class setup, sets no layout
 * and leaves its three view fields unassigned.
 */
package com.melnelio.ui_activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

/**
 * Логи для разработчика
 */
public class DevLogActivity extends BaseActivity {
    TextView serviceReq, serviceParams;
    View serviceReqLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
