package com.ixlato.api.content.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlato.api.content.DhBaseContentAnalyticsReceiver;
import com.ixlato.api.content.R;
import com.ixlato.api.content.ui.DhContentActivityGestureImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * 
 * Widget implementation for image view
 * 
 *
 */
public class DhContentWidgetImageView extends RelativeLayout{

	/**
	 * Used only as a tag string; no code in this class reads it.
	 */
	public static final String TAG = "DhContentWidgetImageView";

	private Context mContext;

	//-------------------------------------------------------------------------
	//
	//------------------------------------ Widgets
	//
	//-------------------------------------------------------------------------
	private ImageView mImageView;
	private View mLoadingView;
	private TextView mBtnExpand;
	
	//-------------------------------------------------------------------------
	//
	//------------------------------------ Vars
	//
	//-------------------------------------------------------------------------
	private String mImageUrl;
	private String mContentId;
	private String mContentType;
	private Activity mActivity;
	private int mDrawableId;
	
	private int mPlaceholderResId;
	
	private Bitmap mBitmap;
	
	/**
	 * Null means the default DhContentActivityGestureImageView is started on click.
	 */
	private Class<? extends DhContentActivityGestureImageView> mCustomActivity;

	@TargetApi(VERSION_CODES.HONEYCOMB)
	public DhContentWidgetImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// build() runs before init() so the child views exist first. The one-argument constructor
		// skips init(), leaving mPlaceholderResId at 0, which also means no placeholder.
		build();
		init(attrs);
	}
	
	public DhContentWidgetImageView(Context context) {
		super(context);
		mContext = context;
		build();
	}
	
	public DhContentWidgetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		build();
		init(attrs);
	}

	/**
	 * Basic widget initialization
	 * @param attrs
	 */
	private void init(AttributeSet attrs) {
	    if (attrs != null) {
	        // recycle() sits in finally so the TypedArray is released even if reading the
	        // attribute throws.
	        TypedArray a = getResources().obtainAttributes(attrs, R.styleable.DhContentWidgetImageView);
	        try {
	        	// Index 0 is the first attribute of the styleable. The default -1 fails the "> 0"
	        	// test in setImage(String, Activity), so an unset attribute gives no placeholder.
	        	mPlaceholderResId = a.getResourceId(R.styleable.DhContentWidgetImageView_dhwivPlaceholderResource, -1);
	        } finally {
	            a.recycle();
	        }
	    }
	}
	
	/**
	 * Activity that gonna be startted when to display the full screen image, in case the method {@linkplain #setCustomActivity(Class)} is used, 
	 * the previous activity will be replaced
	 */
	public void setCustomActivity(Class<? extends DhContentActivityGestureImageView> activity) {
		mCustomActivity = activity;
	}
	
	/**
	 * Content Id, using to Content Analytics
	 * @param contentId
	 */
	public void setContentId(String contentId) {
		mContentId = contentId;
	}

	/**
	 * Content Type, using to Content Analytics
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		mContentType = contentType;
	}
	
	private void build() {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View view = layoutInflater.inflate(R.layout.dh_content_wdiget_image_view, this, true);
		view.setBackgroundColor(getResources().getColor(R.color.dh_content_white));
		
		mImageView = (ImageView) view.findViewById(R.id.dh_content_image_image_view);
		mLoadingView = view.findViewById(R.id.dh_content_image_loading);
		mBtnExpand = (TextView) view.findViewById(R.id.dh_content_image_btn_expand);
	}
	
	/**
	 * Show or Hide the loading resource
	 * @param show
	 */
	public void showLoading(boolean show) {
		mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the expand button's space, so the layout does not shift
		// when loading ends.
		mBtnExpand.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Show a placeholder resource while the image is loading
	 * @param placeholderResId
	 */
	public void setPlaceholderResId(int placeholderResId) {
		mPlaceholderResId = placeholderResId;
	}
	
	/**
	 * Set the full image url
	 * @param imageUrl
	 */
	public void setImage(String imageUrl, Activity activity) {
		if(!TextUtils.isEmpty(imageUrl)) {
			this.setVisibility(View.VISIBLE);
			mImageUrl = imageUrl;
			mActivity = activity;
			
			showLoading(true);
			// The Picasso request is tied to the passed activity. The loading view stays up until
			// one of the callbacks runs.
			RequestCreator request = Picasso.with(mActivity).load(mImageUrl);
			if(mPlaceholderResId > 0) {
				// this will be the placeholder resource
				request = request.placeholder(mPlaceholderResId);
			}
			request.into(mImageView, new Callback() {
				
				@Override
				public void onSuccess() {
					showLoading(false);
					// The click handler is wired only on a successful load. After an error the
					// image opens nothing, unless an earlier setImage call already wired it.
					setOnClick();
				}
				@Override
				public void onError() {
					showLoading(false);
				}
			});
		}
		else {
			this.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set a drawable resource id
	 * @param drawableId
	 */
	public void setImage(int drawableId, Activity activity){
		// Zero or negative ids count as no image and hide the widget.
		if(drawableId > 0) {
			this.setVisibility(View.VISIBLE);
			mDrawableId = drawableId;
			mActivity = activity;
			
			mImageView.setImageDrawable(mContext.getResources().getDrawable(drawableId));
			mLoadingView.setVisibility(View.GONE);
			
			setOnClick();
		}
		else {
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the image bitmap
	 * @param bitmap
	 */
	public void setImage(Bitmap bitmap, Activity activity) {
		if(bitmap != null) {
			this.setVisibility(View.VISIBLE);
			mBitmap = bitmap;
			mActivity = activity;
			
			mImageView.setImageBitmap(bitmap);
			mLoadingView.setVisibility(View.GONE);
			setOnClick();
		}
		else {
			this.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set the on click listener to open the {@linkplain DhContentActivityGestureImageView} activity
	 */
	private void setOnClick() {
		mImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mActivity != null) {
					
					// Analytics is sent on every click, before the intent is built.
					DhBaseContentAnalyticsReceiver.sendPhotoClicked(mContext, mContentId, mContentType);
					
					Intent intent = null;
					
					if(mCustomActivity == null) {
						// no custom activity was set, start our default activity
						intent = new Intent(mActivity, DhContentActivityGestureImageView.class);
					}
					else {
						// start the custom activity that was set
						intent = new Intent(mActivity, mCustomActivity);
					}
					// pass the source of the full image: bitmap, url or drawable id
					if(mBitmap != null) {
						// If more than one source has been set, the bitmap wins, then the url,
						// then the drawable id.
						intent.putExtra(DhContentActivityGestureImageView.BITMAP, mBitmap);
					}
					else if(!TextUtils.isEmpty(mImageUrl)) {
						intent.putExtra(DhContentActivityGestureImageView.URL, mImageUrl);
					}
					else if(mDrawableId > 0) {
						intent.putExtra(DhContentActivityGestureImageView.DRAWABLE, mDrawableId);
					}
					
					// start only if the bundle is not empty
					if(intent.getExtras() != null) {
						mActivity.startActivity(intent);
					}
				}
			}
		});
	}
	
}
