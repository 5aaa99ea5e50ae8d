/*
 * Full-screen activity that shows one image with pinch-zoom and pan through PhotoViewAttacher. The
 * image comes from a Bitmap, a URL loaded by Picasso, or a drawable resource id. These are read
 * from the launching intent on first creation and from the saved state after recreation. System UI
 * is hidden at start; a tap shows it and schedules a hide after SYSTEM_UI_SHOW_DURATION, and
 * onDestroy cancels that pending hide and releases the attacher.
 */
package com.ixlato.api.content.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ixlato.api.content.DhContentUtils;
import com.ixlato.api.content.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DhContentActivityGestureImageView extends Activity{

    public static final String TAG = "GestureImageViewFragment";
    public static final String URL = "url";
    public static final String BITMAP = "bitmap";
    public static final String DRAWABLE = "drawable";

    private PhotoViewAttacher mAttacher;

    private ImageView mImageView;

    private View mLoading;

    private String mUrl;

    private Bitmap mBitmap;

    private int mDrawableId;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dh_content_activity_gesture_view);


        // On first creation the intent extras are required, or a RuntimeException stops startup;
        // on recreation only the keys that were saved are read, so absent ones keep their
        // defaults.
        if(savedInstanceState == null){
            Bundle args = getIntent().getExtras();
            if(args == null){
                throw new RuntimeException("You must pass a URL into this.");
            }
            mBitmap = args.getParcelable(BITMAP);
            mUrl = args.getString(URL);
            // Zero, the default when the key is missing, means no drawable.
            mDrawableId = args.getInt(DRAWABLE,0);
        } else{
            if(savedInstanceState.containsKey(BITMAP)){
                mBitmap = savedInstanceState.getParcelable(BITMAP);
            }

            if(savedInstanceState.containsKey(URL)){
                mUrl = savedInstanceState.getString(URL);
            }

            if(savedInstanceState.containsKey(DRAWABLE)){
                mDrawableId = savedInstanceState.getInt(DRAWABLE);
            }
        }

        mLoading = findViewById(R.id.dh_content_gesture_loading);
        mImageView = (ImageView) findViewById(R.id.dh_content_gesture_image_view_image_view);
        // The attacher is created before any image is set, so each source below calls update to
        // make it re-measure the new drawable.
        mAttacher = new PhotoViewAttacher(mImageView);

        if(mBitmap != null){
            mImageView.setImageBitmap(mBitmap);
            mAttacher.update();
        }

        if(!TextUtils.isEmpty(mUrl)){
            mLoading.setVisibility(View.VISIBLE);
            // Loading is asynchronous: the spinner stays visible until the callback hides it on
            // success or error, and success runs update again for the loaded image size.
            Picasso.with(getApplicationContext()).load(mUrl).into(mImageView, new Callback() {
                @Override
                public void onSuccess() {
                    mLoading.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onError() {
                    mLoading.setVisibility(View.GONE);
                }
            });
            mAttacher.update();
        }

        // Checked after the URL step, so a valid resource id replaces whatever image is shown at
        // this point.
        if(mDrawableId > 0){
            mImageView.setImageDrawable(getResources().getDrawable(mDrawableId));
            mAttacher.update();
        }

        DhContentUtils.hideSystemUi(getWindow().getDecorView(), this);

        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v2) {
                DhContentUtils.showSystemUI(getWindow().getDecorView(), DhContentActivityGestureImageView.this);

                // The handler is created lazily on the first tap, which is why onDestroy checks it
                // for null.
                if(mHandler == null){
                    mHandler = new Handler(getMainLooper());
                }
                // Removing first keeps only one pending hide, so each tap restarts the full delay
                // instead of stacking hides.
                mHandler.removeCallbacks(mHideSystemUiRunnable);
                mHandler.postDelayed(mHideSystemUiRunnable, DhContentUtils.SYSTEM_UI_SHOW_DURATION);
            }
        });
    }

    private Runnable mHideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            DhContentUtils.hideSystemUi(getWindow().getDecorView(), DhContentActivityGestureImageView.this);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only values that are set get saved, matching the containsKey checks on restore.
        if(mBitmap != null){
            outState.putParcelable(BITMAP, mBitmap);
        }
        if(mUrl != null){
            outState.putString(URL, mUrl);
        }
        if(mDrawableId > 0){
            outState.putInt(DRAWABLE, mDrawableId);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHandler != null){
            mHandler.removeCallbacks(mHideSystemUiRunnable);
        }
        mAttacher.cleanup();
    }
}
