/*
 * Shows one image, loaded by Picasso from the "url" extra, in a TouchImageView, with the "title"
 * extra as the action-bar title and an up arrow that closes the screen.
 */
package com.velveren.chatshqip;

import android.os.Bundle;
import android.view.MenuItem;

import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.view.TouchImageView;
import com.squareup.picasso.Picasso;

public class ImageZoomActivity extends BaseActivity {

    private TouchImageView img;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_zoom_activity);

        img = (TouchImageView) findViewById(R.id.imageView);

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String tittle = bundle.getString("title");

        getSupportActionBar().setTitle(tittle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The view keeps the URL as its tag, and Picasso loads the image into it asynchronously.
        img.setTag(url);
        Picasso.with(this).load(url).into(img);

        loadAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // The up arrow only finishes this activity, so the user returns to whatever screen
            // started it.
            case android.R.id.home: {
                finish();
                break;
            }

            default:
                // Any other item goes to the superclass, whose answer is returned.
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }
}
