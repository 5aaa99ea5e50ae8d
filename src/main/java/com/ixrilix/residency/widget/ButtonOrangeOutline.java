/*
 * A two-line button built as a horizontal LinearLayout that inflates its own child layout, holding
 * a title TextView and a content TextView. Every constructor calls build first, which inflates the
 * children, sets the background and caches the two text views. Only the constructors given an
 * AttributeSet then call init to copy the buttonTitle and contentText attributes into those views.
 * The setters and init both rely on build having already run.
 */
package com.ixrilix.residency.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilix.residency.R;

public class ButtonOrangeOutline extends LinearLayout {
	
	public static final String TAG = "ButtonOrangeOutline";

	private String mTextTitle;
	private String mTextContent; 
	private Context mContext;

	private TextView mTvTitle;
	private TextView mTvContent;
	
	public ButtonOrangeOutline(Context context) {
		super(context);
		build(context);
	}
	
	public ButtonOrangeOutline(Context context, AttributeSet attrs) {
		super(context, attrs);
		build(context);
		// Skipped in the layout editor preview, so the designer shows the inflated layout's
		// default text rather than the attribute values.
		if(!isInEditMode()) {
			init(attrs);	
		}
	}
	
	public ButtonOrangeOutline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		build(context);
		if(!isInEditMode()) {
			init(attrs);
		}
	}
	
	private void build(Context context) {
		mContext = context;
		// Attaching to this (true) puts the inflated children directly inside the button, which is
		// why findViewById on this finds them below.
		LayoutInflater.from(context).inflate(R.layout.widget_btn_orange_outline, this, true);
		setBackgroundResource(R.drawable.btn_rotation_setup_selector);
		this.setOrientation(HORIZONTAL);
		mTvTitle = (TextView)findViewById(R.id.widget_btn_orange_outline_tv_title);
		mTvContent = (TextView)findViewById(R.id.widget_btn_orange_outline_tv_content);
	}
	
	private void init(AttributeSet attrs) {
		TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs,R.styleable.ButtonOrangeOutline, 0,0);
		try {
			mTextTitle = a.getString(R.styleable.ButtonOrangeOutline_buttonTitle);
			mTextContent = a.getString(R.styleable.ButtonOrangeOutline_contentText);
		}
		finally {
			// The TypedArray is recycled even if a read throws; the strings have already been
			// copied out by then.
			a.recycle();
		}
		
		// A missing or empty attribute leaves whatever text the inflated layout defines.
		if (!TextUtils.isEmpty(mTextTitle)) {
			mTvTitle.setText(mTextTitle);
		}
		if (!TextUtils.isEmpty(mTextContent)) {
			mTvContent.setText(mTextContent);
		}
	}
    
    public void setTextTitle(String text) {
    	mTextTitle = text;
    	mTvTitle.setText(text);
    }
    
    public void setTextTitle(int stringResId) {
    	// The resolved string is kept so the field matches what the view displays.
    	mTextTitle = mContext.getString(stringResId);
    	mTvTitle.setText(stringResId);
    }
    
    public void setTextContent(String text) {
    	mTextContent = text;
    	mTvContent.setText(text);
    }
    
    public void setTextContent(int stringResId) {
    	mTextContent = mContext.getString(stringResId);
    	mTvContent.setText(stringResId);
    }
}
