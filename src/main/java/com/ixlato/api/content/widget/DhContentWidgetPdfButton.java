/*
 * Shows one button that opens a PDF from a URL after reporting the click to content analytics.
 * Each constructor inflates the layout and finds the button through build, so the styling setters
 * work right after construction. Clicks do nothing until setPdfContent supplies a non-empty URL
 * and attaches the listener. The content id and type are read only when a click happens, so they
 * may be set at any time before it.
 */
package com.ixlato.api.content.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixlato.api.content.DhBaseContentAnalyticsReceiver;
import com.ixlato.api.content.DhPDFTools;
import com.ixlato.api.content.R;

/**
 * 
 * Widget implementation to work with pdf files inside apps
 * 
 *
 */
public class DhContentWidgetPdfButton extends LinearLayout {
	
	public static final String TAG = "DhContentWidgetPdfButton";
	
	private Context mContext;
	
	private Button mBtnPdf;
	
	private String mPdfUrl;
	
	private Activity mActivity;
	
	private String mContentId;
	
	private String mContentType;
	
	@TargetApi(VERSION_CODES.HONEYCOMB)
	public DhContentWidgetPdfButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// The attribute set goes only to the superclass; this widget reads no custom attributes
		// from it.
		build();
	}
	
	public DhContentWidgetPdfButton(Context context) {
		super(context);
		mContext = context;
		build();
	}
	
	public DhContentWidgetPdfButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		build();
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
		// With attachToRoot true, inflate returns this layout itself, so the white background set
		// below applies to the whole widget.
		View view = layoutInflater.inflate(R.layout.dh_content_widget_pdf_btn, this, true);
		view.setBackgroundColor(getResources().getColor(R.color.dh_content_white));
		
		mBtnPdf = (Button) view.findViewById(R.id.dh_content_widget_btn_pdf_btn);
	}
	
	/**
	 * An empty or null URL only hides the widget; the listener and URL from an earlier call stay
	 * in place.
	 */
	public void setPdfContent(String pdfUrl, Activity activity) {
		if(!TextUtils.isEmpty(pdfUrl)) {
			this.setVisibility(View.VISIBLE);
			
			mActivity = activity;
			mPdfUrl = pdfUrl;
			
			mBtnPdf.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					btnPdfClicked();
				}
			});
		}
		else {
			this.setVisibility(View.GONE);
		}
	}
	
	private void btnPdfClicked() {
		// This also covers a null Activity passed to setPdfContent. The analytics event is sent
		// before DhPDFTools is called, so the click is recorded even if opening the PDF fails.
		if(mActivity != null && !TextUtils.isEmpty(mPdfUrl)) {
			
			DhBaseContentAnalyticsReceiver.sendPdfClicked(mContext, mContentId, mContentType);
			
			DhPDFTools.showPDFUrl(mActivity, mPdfUrl);
		}
	}
	
	/**
	 * Set the PDF Button background resource
	 * @param drawableResId
	 */
	public void setPdfBtnBackgroudResId(int drawableResId) {
		mBtnPdf.setBackgroundResource(drawableResId);
	}
	
	/**
	 * Set the PDF Button text color
	 * @param color
	 */
	public void setPdfBtnTextColor(int color) {
		mBtnPdf.setTextColor(color);
	}
	
	/**
	 * Set the PDF Button text size
	 * @param textSize
	 */
	public void setPdfBtnTextSize(float textSize) {
		mBtnPdf.setTextSize(textSize);
	}
	
	/**
	 * Set the PDF Button text
	 * @param text
	 */
	public void setPdfBtnText(String text) {
		mBtnPdf.setText(text);
	}
}
