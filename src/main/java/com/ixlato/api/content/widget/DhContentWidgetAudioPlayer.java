package com.ixlato.api.content.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlato.api.content.DhBaseContentAnalyticsReceiver;
import com.ixlato.api.content.R;

import java.io.IOException;

/**
* <p>This audio player is an extension upon the basic AudioPlayer and is meant for use with
* the content library.</p>
* 
* <p>It includes back, forward, and play buttons as well as seek bar.</p>
* 
* Extension upon Android MediaPlayer
* 
*/

public class DhContentWidgetAudioPlayer extends RelativeLayout implements SeekBar.OnSeekBarChangeListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnBufferingUpdateListener{
	
	public static final String TAG = DhContentWidgetAudioPlayer.class.getSimpleName();
	
	private Context mContext;
	
	private MediaPlayer mMediaPlayer;
	
	private TextView mPlayerTitle;
	private TextView mPlayerDurationTotal,mPlayerDurationCurrent;  
	private SeekBar mPlayerProgress;
	private Button mPlayerBtnPlay;
	private Button mPlayerBtnForward;
	private Button mPlayerBtnBack;
	private View mPlayer;
	private View mPlayerLoading;
	private String mContentType;
	private String mContentId;
	/**
	 * Bound to the thread that constructs the view, so the progress task posts its UI updates
	 * there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Holding back or forward seeks 10 s on each repeat, and a repeat fires every mSeekTimer ms,
	 * so two jumps per second.
	 */
	private int mSeekForwardTime = 10000; // 10 seconds
	private int mSeekBackwardTime = 10000; // 10 seconds
	private int mSeekTimer = 500; //.5 seconds
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;

	/**
	 * Reposts itself every 100 ms until removed. It reads mMediaPlayer, so it must be removed
	 * before the player is released.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {  
		public void run() {  
			long totalDuration = mMediaPlayer.getDuration();  
			long currentDuration = mMediaPlayer.getCurrentPosition();  
			// Displaying Total Duration time  
			mPlayerDurationTotal.setText(""+milliSecondsToTimer(totalDuration));
			// Displaying time completed playing  
			mPlayerDurationCurrent.setText(""+milliSecondsToTimer(currentDuration));  
			// Updating progress bar  
			int progress = getProgressPercentage(currentDuration, totalDuration); 
			mPlayerProgress.setProgress(progress);  
			// Running this thread after 100 milliseconds  
			mHandler.postDelayed(this, 100);  
		}  
	};

	public DhContentWidgetAudioPlayer(Context context) {
		super(context);
		mContext = context;
		build();
	}

	public DhContentWidgetAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		build();
	}

	public DhContentWidgetAudioPlayer(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		build();
	}

	private void build(){
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.dh_content_widget_media_player_layout, this, true);
		v.setBackgroundColor(getResources().getColor(R.color.dh_content_white));

		mPlayerBtnPlay = (Button)v.findViewById(R.id.dh_content_media_player_btn_play);
		mPlayerBtnForward = (Button)v.findViewById(R.id.dh_content_media_player_btn_forward);
		mPlayerBtnBack = (Button)v.findViewById(R.id.dh_content_media_player_btn_backward);
		mPlayerProgress = (SeekBar)v.findViewById(R.id.dh_content_media_player_progress);
		mPlayerTitle = (TextView) v.findViewById(R.id.dh_content_media_player_text_title);
		mPlayerDurationCurrent = (TextView) v.findViewById(R.id.dh_content_media_player_text_duration_current);
		mPlayerDurationTotal = (TextView) v.findViewById(R.id.dh_content_media_player_text_duration_total);
		mPlayerLoading = v.findViewById(R.id.dh_content_media_player_loading);
		mPlayer = (RelativeLayout) v.findViewById(R.id.dh_content_media_player_layout_player);

		mPlayerBtnPlay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				playerPlayClicked();
			}
		});

		// The down event seeks once, and the repeat fires every 500 ms while held.
		mPlayerBtnBack.setOnTouchListener(new RepeatListener(mSeekTimer,mSeekTimer,new OnClickListener() {
			@Override
			public void onClick(View v) {
				playerBackClicked();
			}
		}));

		mPlayerBtnForward.setOnTouchListener(new RepeatListener(mSeekTimer,mSeekTimer,new OnClickListener() {
			public void onClick(View v) {
				playerForwardClicked();
			}
		}));
	}

	/**
	 * @param contentId
	 */
	public void setContentId(String contentId) {
		mContentId = contentId;
	}
	/**
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	/**
	 * @param title
	 */
	public void setTitle(String title) {
		mPlayerTitle.setText(title);
	}

	private void playerBackClicked() {
		if(mMediaPlayer!=null){
			int currentPosition = mMediaPlayer.getCurrentPosition(); 
			// Clamps at the start: at 4000 ms a back press seeks to 0.
			if(currentPosition - mSeekBackwardTime >= 0){
				// rewind song  
				mMediaPlayer.seekTo(currentPosition - mSeekBackwardTime); 
			}else{  
				mMediaPlayer.seekTo(0);  
			}  
		}
	} 

	/**
	 * Clamps at the end: at 125000 of 130000 ms a forward press seeks to 130000.
	 */
	private void playerForwardClicked() {
		if(mMediaPlayer!=null){    
			// get current song position 
			int currentPosition = mMediaPlayer.getCurrentPosition();  
			// check if seekForward time is lesser than song duration  
			if(mSeekForwardTime + currentPosition <= mMediaPlayer.getDuration()){  
				// forward song
				mMediaPlayer.seekTo(mSeekForwardTime + currentPosition);
			}else{  
				// forward to end position  
				mMediaPlayer.seekTo(mMediaPlayer.getDuration());
			}  
		}
	}

	/**
	 * Does nothing until a source is set. The drawable shows what the next press will do.
	 */
	private void playerPlayClicked() {
		if(mMediaPlayer!=null){
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
				mPlayerBtnPlay.setBackgroundResource(R.drawable.btn_podcast_play_selector);
			}
			else{
				mMediaPlayer.start();
				mPlayerBtnPlay.setBackgroundResource(R.drawable.btn_podcast_pause_selector);
			}
		}
	}

	/**
	 * Get the value of progress in percentage
	 * @param currentDuration
	 * @param totalDuration
	 * @return
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration){  
		// Truncates to whole seconds before dividing, so 65500 of 130000 ms gives 65/130 = 50. A
		// total under one second gives 0/0 = NaN, which intValue turns into 0.
		Double percentage = (double) 0;  
		long currentSeconds = (int) (currentDuration / 1000);  
		long totalSeconds = (int) (totalDuration / 1000);  
		// calculating percentage  
		percentage =(((double)currentSeconds)/totalSeconds)*100;  		
		// return percentage  
		return percentage.intValue();  
	}  


	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * @param milliseconds
	 * @return
	 */
	public String milliSecondsToTimer(long milliseconds){  
		// Minutes are not zero-padded: 65000 ms gives "1:05" and 3725000 ms gives "1:2:05".
		String finalTimerString = "";  
		String secondsString = "";  

		// Convert total duration into time  
		int hours = (int)( milliseconds / (1000*60*60));  
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);  
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);  
		// Add hours if there  
		if(hours > 0){  
			finalTimerString = hours + ":";  
		}  

		// Prepending 0 to seconds if it is one digit  
		if(seconds < 10){   
			secondsString = "0" + seconds;  
		}else{  
			secondsString = "" + seconds;  
		}  

		finalTimerString = finalTimerString + minutes + ":" + secondsString;  

		// return timer string  
		return finalTimerString;  
	}  

	/**
	 * Schedules the periodic update of the progress bar and duration labels
	 */  
	public void updateProgressBar() {  
		mHandler.postDelayed(mUpdateTimeTask, 100);  
	}  


	/**
	 * 
	 * @param progress
	 * @param totalDuration
	 * @return current time in miliseconds
	 * 
	 */
	public int progressToTimer(int progress, int totalDuration) {  
		// Works in whole seconds: progress 50 of 130500 ms gives 130 s, then 65 s, so 65000 ms.
		int currentDuration = 0;  
		totalDuration = totalDuration / 1000;  
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);  

		// return current duration in milliseconds  
		return currentDuration * 1000;  
	}  

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Only drags update the label here. setProgress calls from the update task are skipped.
		if (fromUser) {
			// calculating the current duration
			int totalDuration = mMediaPlayer.getDuration();
			double progressPrecent = progress / 100.0;
			double seekDuration = totalDuration * progressPrecent;
			mPlayerDurationCurrent.setText("" + milliSecondsToTimer((int)seekDuration));  
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the timed updates so they do not move the thumb while the user drags it.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks only when the thumb is released, to whole-second precision.
		mHandler.removeCallbacks(mUpdateTimeTask);  
		int totalDuration = mMediaPlayer.getDuration();  
		int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);  

		// forward or backward to certain seconds  
		mMediaPlayer.seekTo(currentPosition);  

		// update timer progress again  
		updateProgressBar(); 
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The controls stay hidden behind the loading view until the source is prepared. Playback
		// still waits for the play button.
		mPlayerLoading.setVisibility(GONE);
		mPlayer.setVisibility(VISIBLE);
		updateProgressBar();		
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering percent uses the same 0–100 scale as the main progress.
		mPlayerProgress.setSecondaryProgress(percent);		
	}
	
	/**
	 * called via activity onResume
	 */
	public void onResume(){    
		if(mMediaPlayer != null){
			if(!mMediaPlayer.isPlaying()){
				// After onStop the player is in the Stopped state and needs prepareAsync before
				// start. In other states, for example paused, prepareAsync throws
				// IllegalStateException, which is ignored here.
				try {
					mMediaPlayer.prepareAsync();
					mPlayerBtnPlay.setBackgroundResource(R.drawable.btn_podcast_play_selector);
				} catch (IllegalStateException e) {
					//Illegal state exceptions
				}
			}
		}
	}


	/**
	 * Called via activity onDestroy
	 */
	public void onDestroy(){
		if(mMediaPlayer != null){
			if(mHandler != null){
				// Removed before release, so the update task never calls into a released or null
				// player.
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
			if(!TextUtils.isEmpty(mContentId)){
				// The position is read before release. It is sent in whole seconds, and only when
				// there is a content id.
				DhBaseContentAnalyticsReceiver.sendAudioViewed(getContext(), mMediaPlayer.getCurrentPosition()/1000, mContentId,mContentType);
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			// The locks are only created together with the player in setAudioPlayerSource, so they
			// are released together with it.
			if(mWakeLock != null){
				mWakeLock.release();
			}
			
			if(mWifiLock != null){
				mWifiLock.release();
			}
		}
	}
	
	/**
	 * Called on activity on stop
	 */
	public void onStop() {
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
		}
	}

	/**
	 * Launches the audio player with the given download url,
	 * audio player will not show audio controls if this is null
	 * @param audioUrl
	 */
	public void setAudioPlayerSource(String audioUrl) {
		// An empty or null URL hides the whole player.
		if(!TextUtils.isEmpty(audioUrl)){
			setVisibility(VISIBLE);

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(this);

			mPlayerProgress.setProgress(0);  
			// Progress is a percentage, matching getProgressPercentage and progressToTimer.
			mPlayerProgress.setMax(100);  
			mPlayerProgress.setOnSeekBarChangeListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);

			// Keeps the screen on, dimmed, and Wi-Fi awake while the audio streams, from here
			// until onDestroy.
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLock.acquire();

			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			mWifiLock.acquire();

			// A source that fails here hides the whole player, as an empty URL does, since onPrepared
			// will never run.
			try {
				mMediaPlayer.setDataSource(audioUrl);
				mMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				setVisibility(GONE);
			} catch (SecurityException e) {
				e.printStackTrace();
				setVisibility(GONE);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				setVisibility(GONE);
			} catch (IOException e) {
				e.printStackTrace();
				setVisibility(GONE);
			}
		}
		else{
			setVisibility(GONE);
		}
	}


	/*Repeat Listener for Button holding for Seekbar forward/backward*/

	public class RepeatListener implements OnTouchListener {

		private final OnClickListener clickListener;
		private int initialInterval;
		private final int normalInterval;
		private Handler handler = new Handler();
		private View downView;

		private Runnable handlerRunnable = new Runnable() {
			@Override
			public void run() {
				// Reposts before clicking, so the repeat keeps a fixed interval while the button
				// is held.
				handler.postDelayed(this, normalInterval);
				clickListener.onClick(downView);
			}
		};

		/**
		 * @param initialInterval The interval after first click event
		 * @param normalInterval The interval after second and subsequent click
		 *       events
		 * @param clickListener The OnClickListener, that will be called
		 *       periodically
		 */
		public RepeatListener(int initialInterval, int normalInterval,
				OnClickListener clickListener) {
			if (clickListener == null)
				throw new IllegalArgumentException("null runnable");
			if (initialInterval < 0 || normalInterval < 0)
				throw new IllegalArgumentException("negative interval");

			this.initialInterval = initialInterval;
			this.normalInterval = normalInterval;
			this.clickListener = clickListener;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Clears any pending repeat before scheduling a new one, so a second down never
				// starts two chains.
				handler.removeCallbacks(handlerRunnable);
				handler.postDelayed(handlerRunnable, initialInterval);
				downView = view;
				clickListener.onClick(view);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(handlerRunnable);
				downView = null;
				break;
			}
			// Returning false leaves the event to the button itself, so it still shows its pressed
			// state.
			return false;
		}

	}
}
