/*
 * Displays a fixed info screen about interface configuration, whose close button finishes the
 * activity and returns to the previous screen.
 */
package com.melnelio.ui_activity.info;

import android.os.Bundle;
import android.view.View;

import com.melnelio.R;
import com.melnelio.ui_activity.BaseActivity;

public class InfoConfigInterafaceActivity extends BaseActivity {
    /**
     * No state is kept; all content comes from the layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_config_interface);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InfoConfigInterafaceActivity.this.finish();
            }
        });
    }
}
