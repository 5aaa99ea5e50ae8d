/*
 * Shows one content item, found either from a category parcelable or from a bare content id string
 * in the fragment arguments. When the activity is created it sets the subtitle, starts an
 * analytics "contentView" event through a service, and loads the item in one of three ways. It
 * reuses an item already held in mContent, fetches it over the network with an auth header, or
 * reads it from a content.json file in app storage when offline. Both load paths finish in
 * setupUi, which sets the bookmark icon, refreshes the subtitle and passes the item to the
 * DhContentView. The bookmark button adds or removes a stored bookmark keyed by the integer
 * content id.
 */
package com.ixrilix.residency.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixlato.api.content.DhContentUtils;
import com.ixlato.api.content.model.DhCategoryImpl;
import com.ixlato.api.content.model.DhContentImpl;
import com.ixlato.api.content.model.responses.DhContentResponse;
import com.ixlato.api.content.widget.DhContentView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.NchContentApi;
import com.ixrilix.residency.bookmark.Bookmark;
import com.ixrilix.residency.bookmark.BookmarkQueries;
import com.ixrilix.residency.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FragmentContentDetails extends BaseFragment implements View.OnClickListener {

	public final static String TAG = "FragmentContentDetails2";

	/**
	 * Stays null until a network or offline load succeeds; bookmark and setupUi do nothing useful
	 * while it is null.
	 */
	private DhContentImpl mContent;
	private DhCategoryImpl mCategory;
	/**
	 * Must be a numeric string, because bookmark, setupUi and makeRequest all pass it to
	 * Integer.parseInt, which throws NumberFormatException on anything else.
	 */
	private String mContentId;

	private ImageView mBtnBookmark;
	private View mLoading;
	private DhContentView mContentView;

	/**
	 * Keyed by the category, so onCreate takes the content id from the category's remote id.
	 */
	public static FragmentContentDetails newInstance(DhCategoryImpl item) {
		FragmentContentDetails frag = new FragmentContentDetails();
		Bundle args = new Bundle();
		args.putParcelable("Category", item);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Keyed by a bare content id string, for callers that have no category object.
	 */
	public static FragmentContentDetails newInstance(String contentId) {
		FragmentContentDetails frag = new FragmentContentDetails();
		Bundle args = new Bundle();
		args.putString("Content", contentId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are required. A "Category" parcelable takes precedence over a "Content"
		// string. If neither key is present, mContentId stays null and later parseInt calls
		// throw.
		Bundle args = getArguments();
		if (args == null) {
			throw new RuntimeException("You must pass a Content item instantiating FragmentContentDetails");
		} else {
			mCategory = args.getParcelable("Category");
			if (mCategory == null) {
				mContentId = args.getString("Content");
			} else {
				mContentId = mCategory.getRemoteId();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_content_details, container, false);
		mBtnBookmark = (ImageView) v.findViewById(R.id.btn_bookmark);
		mContentView = (DhContentView) v.findViewById(R.id.content_view);
		mLoading = v.findViewById(R.id.loading);
		
		// The content view gets the loading view and the content id before any content arrives, so
		// it can drive the loading indicator itself.
		mContentView.setLoadingPageView(mLoading);
		mContentView.setYoutubeApiKey("YOUR_YOUTUBE_API_KEY");
		mContentView.setContentId(mContentId);
		
		// setLayerType exists only from API level 11 (Honeycomb), hence the version check.
		if(DhContentUtils.isHoneycombOrGreater()){
			mContentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		mBtnBookmark.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The subtitle is set first from what is already known (the content title or the category
		// name); setupUi sets it again after the item loads.
		setSubtitle();
		makeRequest();
		// The analytics id is the category's remote id when there is a category; otherwise the
		// content id, and only when it is non-empty.
		if(mCategory != null){
			mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "contentView", mCategory.getRemoteId(), NchApplication.DEBUG));
		}else{
			if (!TextUtils.isEmpty(mContentId)){
				mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "contentView", mContentId, NchApplication.DEBUG));
			}
		}
	}
	
	/**
	 * Passes each fragment lifecycle step on to the content view.
	 */
	@Override
	public void onResume(){
		super.onResume();
		mContentView.onResume();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		mContentView.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		mContentView.onDestroy();
	}

	/**
	 * Prefers the loaded item's title over the category name and does nothing when the base
	 * fragment has no subtitle view.
	 */
	private void setSubtitle() {
		if (mTvSubtitle != null){
			if(mContent != null){
				mTvSubtitle.setText(mContent.getTitle());
			}else if (mCategory != null) {
				mTvSubtitle.setText(mCategory.getName());
			}
		}
	}
	
	/**
	 * Toggles the bookmark: a stored one is deleted and the plain icon shown; otherwise a new one
	 * is saved with the current time and the highlighted icon shown. Does nothing until content
	 * has loaded.
	 */
	private void bookmark(){
		if(mContent != null){
			Bookmark item  = new Bookmark();
			item.name = mContent.getName();
			item.remoteId = Integer.parseInt(mContentId);
			item.date =  System.currentTimeMillis();
			if(BookmarkQueries.isBookmarked(Integer.parseInt(mContentId))){
				mBtnBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark));
				BookmarkQueries.deleteBookmarkByRemoteId(item.remoteId);
				Toast.makeText(mActivity, item.name + " deleted", Toast.LENGTH_SHORT).show();
			}else{
				mBtnBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_h));
				item.save();
				Toast.makeText(mActivity, item.name + " bookmarked", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs after content arrives from either the network or the offline file, so the icon always
	 * shows the stored bookmark state for this id.
	 */
	private void setupUi() {
		//Setup buttons
		if (mContent == null) {
			Log.e(TAG, "The Content was null for some reason. It shouldn't be at this point.");
			return;
		} else {
			if(BookmarkQueries.isBookmarked(Integer.parseInt(mContentId))){
				mBtnBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_h));
			}else{
				mBtnBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark));
			}
			String title = mContent.getTitle();
			// An empty title leaves the subtitle set earlier (for example the category name) as it
			// is.
			if (!TextUtils.isEmpty(title)) {
				setSubtitle();
			}
			
			mContentView.addContentMedia(mContent, mActivity);
		}
	}

	/**
	 * Picks the source in order: the item already in memory, then the network when connected, then
	 * the offline file.
	 */
	private void makeRequest() {
		if(mContent != null){
			mContentView.addContentMedia(mContent, mActivity);
			Utils.setViewVisibility(mLoadingView, false);
		}else if (Utils.isConntectedToNetwork(mActivity)) {
			String url;
			Utils.setViewVisibility(mLoadingView, true);
			// Both branches build the same URL; the category branch reads the id from the category
			// again first.
			if (mCategory != null) {
				mContentId = mCategory.getRemoteId();
				url = NchContentApi.getInstance().getContent(Integer.parseInt(mContentId));
			} else {
				url = NchContentApi.getInstance().getContent(Integer.parseInt(mContentId));
			}

			// Requests are grouped under a fixed name so Ion can cancel them together by group.
			MessagingApi
		    .addAuthHeader(mActivity, Ion.with(mActivity, url))
			.group("FragmentContentDetails2")
			.asString()
			.setCallback(new DhFutureCallback<String>(url, mActivity) {
	
				@Override
				protected void onException(Exception e) {
					Utils.setViewVisibility(mLoadingView, false);
					Timber.tag(TAG).e(e, "");
				}
	
				@Override
				protected void onError() {
					Utils.setViewVisibility(mLoadingView, false);
				}
	
				@Override
				protected void onSuccess(String result) {
	
					DhContentResponse response;
					try {
						response = mGson.fromJson(result, DhContentResponse.class);
	
						// A null response or null content item goes through onError, which hides
						// the loading view; an empty JSON body can give a null response.
						if (response == null) {
							Timber.tag(TAG).d("Response from serializing Json was null. JSON: %s" + result);
							logUrl();
							onError();
							return;
						}
	
						mContent = response.getContent();
						if (mContent == null) {
							Timber.tag(TAG).e("The Content item from the response was null. JSON: %s", result);
							logUrl();
							onError();
							return;
						}
						// setupUi runs before the loading view is hidden at the end of this
						// method; early returns hide it through onError or onException.
						setupUi();
	
						
					} catch (JsonSyntaxException e) {
						Timber.tag(TAG).e("JsonException occurred. JSON: %s", result);
						logUrl();
						onException(e);
						return;
					}
	
					Utils.setViewVisibility(mLoadingView, false);
				}
	
			});
		}else{
			// With no network the item is read from the locally saved content.json instead.
			new OffLineContentTask().execute(Integer.parseInt(mContentId));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_bookmark:
				bookmark();
				break;
		}
	}

	/**
	 * Loads one content item from content.json in the app files directory. That file is a JSON
	 * object whose keys are API paths such as "content_api/content/42".
	 */
	private class OffLineContentTask extends AsyncTask<Integer, Void, DhContentImpl>{

		@Override
		protected void onPreExecute(){
			Utils.setViewVisibility(mLoadingView, true);
		}

		@Override
		protected DhContentImpl doInBackground(Integer... params) {
			int id = params[0];
			String filePath = mActivity.getFilesDir().toString() + "/content.json";
			DhContentImpl content = null;
			// Any failure here (missing file, missing key or bad JSON) leaves content null, which
			// onPostExecute reports with a toast.
			try {
				JSONObject contentJson = new JSONObject(Utils.getStringFromFile(filePath));
				JSONObject item = contentJson.getJSONObject("content_api/content/" + id);
				String json = item.toString();
				// Only fields marked @Expose are read, unlike mGson used for network responses.
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				content = gson.fromJson(json, DhContentImpl.class);
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return content;
		}

		@Override
		protected void onPostExecute(DhContentImpl result){
			// On a null result no content is shown and a toast says it is not saved.
			if(result != null){
				mContent = result;
				setupUi();
				Utils.setViewVisibility(mLoadingView, false);
			}else{
				Utils.setViewVisibility(mLoadingView, false);
				Toast.makeText(mActivity, R.string.content_offline_unavailable, Toast.LENGTH_SHORT).show();
			}
		}

	}

}
