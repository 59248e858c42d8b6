/*
 * Shows one message photo full size; the URL comes in the EXTRA_IMG_URL extra (SMSListActivity).
 */
package com.melnelio.ui_activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.melnelio.R;
import com.melnelio.image_loader.ImageLoader;

public class ImageViewerActivity extends BaseActivity {
    public static final String EXTRA_IMG_URL = "EXTRA_IMG_URL";

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Фото");

        findViewById(R.id.back).setOnClickListener(v -> finish());

        ImageLoader.Builder(this, getIntent().getStringExtra(EXTRA_IMG_URL))
                .cacheDays(4)
                .placeHolder(R.mipmap.ic_launcher).intro((ImageView) findViewById(R.id.image));
    }
}
