/*
 * Shows one image with its title, both passed in as intent extras. Glide loads the image and shows
 * the app placeholder if loading fails.
 */
package com.zalralor.devpackage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalralor.app_4904.R;
import com.zalralor.helpers.Utils;

/**
 * Shows the image at the extra "thumbnail" under the extra "title".
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        ((TextView) findViewById(R.id.photo_title)).setText(getIntent().getStringExtra("title"));
        // A null or failing "thumbnail" URL ends in the placeholder drawable.
        Glide.with(this).load(getIntent().getStringExtra("thumbnail")).error(Utils.getPlaceholderId())
                .into((ImageView) findViewById(R.id.photo));
    }
}
