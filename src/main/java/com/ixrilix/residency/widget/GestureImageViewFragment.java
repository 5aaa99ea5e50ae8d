/*
 * A fragment that shows one zoomable image from a Bitmap, a drawable resource id or a URL, with
 * PhotoViewAttacher handling pinch and pan. Each newInstance overload stores its single source in
 * the arguments under "bitmap", "drawable" or "url". onCreate reads those keys from the arguments
 * on first creation, or from the saved state afterwards, and onSaveInstanceState writes back only
 * the sources that are set. onCreateView wires the attacher to the image view, and
 * onActivityCreated applies whichever sources are present, calling update after each so the
 * attacher matches the new image.
 */
package com.ixrilix.residency.widget;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrilix.residency.R;
import com.ixrilix.residency.ui.BaseFragment;
import com.ixrilix.residency.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GestureImageViewFragment extends BaseFragment {
		
	public static final String TAG = "GestureImageViewFragment";

	private ImageView mImageView;
	private View mLoading;
    private PhotoViewAttacher mAttacher;

    private Bitmap mBitmap;
    private String mUrl;
    private int mDrawableId;

    public static GestureImageViewFragment newInstance(Bitmap bm) {
        GestureImageViewFragment frag = new GestureImageViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("bitmap", bm);
        frag.setArguments(args);
        return frag;
    }

    public static GestureImageViewFragment newInstance(int drawableId) {
        GestureImageViewFragment frag = new GestureImageViewFragment();
        Bundle args = new Bundle();
        args.putInt("drawable", drawableId);
        frag.setArguments(args);
        return frag;
    }

    public static GestureImageViewFragment newInstance(String url) {
        GestureImageViewFragment frag = new GestureImageViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null saved state means first creation, so the factory arguments are the source;
        // afterwards only the keys written by onSaveInstanceState are read.
        if(savedInstanceState == null) {
            Bundle args = getArguments();
            if(args != null) {
                mBitmap = args.getParcelable("bitmap");
                mUrl = args.getString("url");
                // Keys the chosen factory did not set come back as null, or 0 for the drawable,
                // which onActivityCreated treats as absent.
                mDrawableId = args.getInt("drawable", 0);
            } else throw new RuntimeException("You must pass a URL into this.");
        } else {
            if(savedInstanceState.containsKey("bitmap"))
                mBitmap = savedInstanceState.getParcelable("bitmap");
            if(savedInstanceState.containsKey("url"))
                mUrl = savedInstanceState.getString("url");
            if(savedInstanceState.containsKey("drawable"))
                mDrawableId = savedInstanceState.getInt("drawable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gesture_image_view, container, false);
        mLoading = v.findViewById(R.id.loading);
        mImageView = (ImageView) v.findViewById(R.id.gesture_image_view_image_view);
        // The attacher wraps this image view for the fragment's whole life and is released in
        // onDestroy.
        mAttacher = new PhotoViewAttacher(mImageView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sources are applied in the order bitmap, URL, drawable; normally only one is present
        // because each factory stores a single key.
        if(mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
            mAttacher.update();
        }
        if(mUrl != null) {
            // Loads asynchronously. The loading view is shown when loading starts and hidden when
            // it ends; the attacher is updated again once the image has arrived.
            ImageLoader.getInstance().displayImage(mUrl, mImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    Utils.setViewVisibility(mLoading, true);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Utils.setViewVisibility(mLoading, false);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    Utils.setViewVisibility(mLoading, false);
                    // onDestroy has cleaned the attacher up once the fragment is gone.
                    if (isAdded()) {
                        mAttacher.update();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Utils.setViewVisibility(mLoading, false);
                }
            });
            // This runs right after the request is queued, before the image has necessarily
            // arrived.
            mAttacher.update();
        }
        // Resource ids are positive, so 0 marks no drawable here and in onSaveInstanceState.
        if(mDrawableId > 0) {
            mImageView.setImageDrawable(getResources().getDrawable(mDrawableId));
            mAttacher.update();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Bitmap source is saved as a Parcelable inside the state bundle itself, the same way
        // newInstance stored it in the arguments.
        if(mBitmap != null)
            outState.putParcelable("bitmap", mBitmap);
        if(mUrl != null)
            outState.putString("url", mUrl);
        if(mDrawableId > 0)
            outState.putInt("drawable", mDrawableId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAttacher.cleanup();
    }
}
