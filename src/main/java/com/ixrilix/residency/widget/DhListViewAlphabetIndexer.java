/*
 * A vertical A-to-Z side bar that jumps a ListView to the touched letter and shows that letter in
 * a separate preview TextView. setIndexedListAndPreview must be called before the bar is drawn or
 * touched, because onDraw and onTouchEvent use the list, its adapter cast to SectionIndexer, and
 * the preview. onDraw splits the list's height into 26 equal rows and stores the row height in
 * mItemHeight, which onTouchEvent then uses to map a touch y to a letter. The list's scroll state
 * drives visibility: scrolling shows the bar, and a Timer task hides the bar and preview a fixed
 * delay after scrolling stops.
 */
package com.ixrilix.residency.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DhListViewAlphabetIndexer extends View {
	private ListView mListView;
	private SectionIndexer mSectionIndexter = null;
	private TextView mIndexTextView;
	private Paint mTextPaint;
	
	/**
	 * Row height in pixels; 20 until the first onDraw replaces it with the list height divided by
	 * 26.
	 */
	private int mItemHeight = 20;	
	/**
	 * Milliseconds between the list going idle, or the bar being attached, and the bar and preview
	 * being hidden.
	 */
	private long mHideDelay = 3000;
	
	/**
	 * Created on the constructing thread, normally the UI thread, so HideTimer can post view
	 * changes back to it from the Timer thread.
	 */
	private Handler mHandler = new Handler();
	private Timer mTimer = new Timer();
	private char[] mSections;
	private int mCurrentPosition = -1;
	private int mIdx;
	
	public DhListViewAlphabetIndexer(Context context) {
		super(context);
		init(context);
	}
	
	public DhListViewAlphabetIndexer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DhListViewAlphabetIndexer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mSections = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 
								 'H', 'I', 'J', 'K', 'L', 'M', 'N', 
								 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 
								 'V', 'W', 'X', 'Y', 'Z' };
		mTextPaint = new Paint();
	}
	
	public void setTextColorColor(int color) {
		mIndexTextView.setTextColor(color);
	}
	
	public void setIndexedListAndPreview(ListView view, TextView text) {
		mListView = view;
		mIndexTextView = text;
		// The adapter must implement SectionIndexer, or this cast throws ClassCastException.
		mSectionIndexter = (SectionIndexer) mListView.getAdapter();
		
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				setVisibilityByScrollState(scrollState);
			}				
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		mIndexTextView.setVisibility(View.GONE);
		// Starts the first hide countdown, so the bar hides after the delay even if the list is
		// never scrolled.
		mTimer.schedule(new HideTimer(), mHideDelay);
	}
	
	public void setIndexPreviewTextSzie(float szie) {
		mIndexTextView.setTextSize(szie);
	}
	
	public void setIndexBarWidth(int width) {
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = width;
		this.setLayoutParams(params);
	}
	
	public void setBackgoundColor(int color) {
		setBackgroundColor(color);
		mIndexTextView.setBackgroundColor(color);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);	
		
		int y = (int) event.getY();
		// Example: a 520-pixel list gives rows of 20, so a touch at y=65 gives index 3, letter D;
		// touches above or below the bar clamp to A or Z.
		mIdx = (y / mItemHeight);
		if (mIdx >= mSections.length) {
			mIdx = mSections.length - 1;
		} else if (mIdx < 0) {
			mIdx = 0;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) { 
			if (mSectionIndexter == null) {
				mSectionIndexter = (SectionIndexer) mListView.getAdapter();
			}
			
			// The section letter itself is passed as the section index
			mCurrentPosition = mSectionIndexter.getPositionForSection(mSections[mIdx]);
			if (mCurrentPosition != -1) {
				mListView.setSelection(mCurrentPosition);
				
				if(mSections != null && mSections.length > 0 && mCurrentPosition >= 0 ) {
					String sValue = String.valueOf(mSections[mIdx]);

					if ( sValue == null || sValue.isEmpty() ) {
						mIndexTextView.setVisibility( View.GONE );
					} else {
						mIndexTextView.setVisibility( View.VISIBLE );
						mIndexTextView.setText( sValue );
					}
				}
			}
		}
			
		// Always true, so the bar keeps receiving the rest of the gesture, including moves outside
		// its bounds.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int iSideBarHeight = mListView.getHeight();
		float cx = getMeasuredWidth() / 2;
		mItemHeight = iSideBarHeight / mSections.length;
		
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(mItemHeight - 2);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		
		for (int i = 0; i < mSections.length; i++) {		
			// The baseline of letter i sits at the bottom of row i, (i+1) times the row height,
			// which lines up with the y / mItemHeight mapping in onTouchEvent.
			canvas.drawText(String.valueOf(mSections[i]), cx, mItemHeight + (i * mItemHeight), mTextPaint);
		}
		
		super.onDraw(canvas);
	}
	
	public void setVisibilityByScrollState(int scrollState) {
		if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
				scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			setVisibility(View.VISIBLE);
			mIndexTextView.setVisibility(View.GONE);
			if (mTimer != null) {
				// A cancelled Timer cannot schedule again, so it is dropped here and a new one is
				// created when scrolling goes idle.
				mTimer.cancel();
				mTimer = null;
			}	
		} else if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			mIndexTextView.setVisibility(View.GONE);
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = null;
			mTimer = new Timer();
			mTimer.schedule(new HideTimer(), mHideDelay);
		}
	}
	
	class HideTimer extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the Timer's background thread, so the view changes are posted to
			// mHandler's thread instead.
			mHandler.post(new Runnable() { 
				public void run() {
					setVisibility(View.GONE);
					mIndexTextView.setVisibility(View.GONE);
				}
			});		
		}
	}
}
