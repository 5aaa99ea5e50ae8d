/*
 * Lists the categories for a service line, or the children of a parent category, and adds a search
 * field that queries the server. Choosing a topic opens another list for that category; choosing a
 * content item opens FragmentContentDetails. Categories come from the list already in memory, from
 * the network, or from the offline content.json file. mCategories keeps the full unfiltered list
 * so that clearing the search restores it. Searches share one Ion group, so each keystroke cancels
 * the search before it.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlato.api.content.model.DhCategoryImpl;
import com.ixlato.api.content.model.responses.DhCategoryResponse;
import com.ixlato.api.content.model.responses.DhSearchResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.NchContentApi;
import com.ixrilix.residency.utils.SearchFieldUtils;
import com.ixrilix.residency.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FragmentContentList extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Also used as the Ion group for category requests and as the back-stack tag when a sub-list
	 * is opened.
	 */
	public static final String TAG = "FragmentGlossaryList";
	/**
	 * Ion group for search requests, cancelled as a whole before each new search and when the
	 * field is cleared.
	 */
	public static final String GROUP_SEARCH = "search";
	
	/**
	 * Numeric string that is passed to Integer.parseInt. When the fragment is built from a
	 * category it holds that category's remote id, which is then used in place of a service line
	 * for URLs, search and the offline key.
	 */
	private String mServiceLine;
	private SearchFieldUtils mSearchUtils;
	
	
	private ListView mList;
	private ImageView mBtnBookmark;
	
	private DhCategoryImpl mCategory;
	
	/**
	 * Full, unfiltered list; null until a load succeeds. Search results go only into the adapter,
	 * so this list survives searches.
	 */
	private List<DhCategoryImpl> mCategories;

	private QuickGuideAdapter mAdapter;


	public static FragmentContentList newInstance(String serviceLine) {
		FragmentContentList frag = new FragmentContentList();
		Bundle args = new Bundle();
		args.putString("service_line", serviceLine);
		frag.setArguments(args);
		return frag;
	}
	
	public static FragmentContentList newInstance(DhCategoryImpl category){
		FragmentContentList frag = new FragmentContentList();
		Bundle args = new Bundle();
		args.putParcelable("Category", category);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args == null) {
			throw new RuntimeException("You must pass a serviceLine number when instantiating this class.");
		} else {
			// A category argument takes precedence over a "service_line" string.
			mCategory = args.getParcelable("Category");
			if(mCategory == null){
				mServiceLine = args.getString("service_line");
			}else{
				mServiceLine = mCategory.getRemoteId();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_quick_guide_handbook, container, false);
		mList = (ListView) v.findViewById(R.id.quick_guide_list);
		mBtnBookmark = (ImageView) v.findViewById(R.id.btn_bookmark);
		mBtnBookmark.setOnClickListener(this);
		
		mSearchUtils = new SearchFieldUtils(v);
		mSearchUtils.addTextWatcher(mFieldSearchWatcher);
		
		// Search needs the network, so the field is hidden when there is no connection at view
		// creation.
		if(!Utils.isConntectedToNetwork(mActivity)){
			mSearchUtils.hideSearch();
		}

		return v;
	}
	
	/**
	 * Non-empty text starts a server search. Cleared text cancels pending searches, hides the
	 * progress view and puts the full list back into the adapter.
	 */
	private TextWatcher mFieldSearchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			mSearchUtils.setClearVisibility(s);
			
			if(s.length() != 0){
				performSearch(s.toString());
			}else{
				//Queue up the cancel
				Ion.getDefault(mActivity).cancelAll(GROUP_SEARCH);
				mSearchUtils.setProgressVisibility(false);
				Log.d(TAG, "Adding categories.");
				Log.d(TAG, "Categories size: " + (mCategories == null ? 0 : mCategories.size()));
				mAdapter.addAll(mCategories, true, true);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created here, after onCreateView, and makeRequest and the search
		// callbacks fill it.
		mAdapter = new QuickGuideAdapter(mActivity);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		setSubtitle();
		makeRequest();
	}

	/**
	 * Picks a title from the known service line constants; a category name, when present, then
	 * replaces it. For example, a fragment opened from a topic shows that topic's name.
	 */
	private void setSubtitle() {
		if (mTvSubtitle != null){
			if(Integer.parseInt(mServiceLine) == NchContentApi.SERVICE_LINE_HANDBOOK){
				mTvSubtitle.setText(R.string.title_handbook);
			} else if(Integer.parseInt(mServiceLine) == NchContentApi.SERVICE_LINE_QUICK_QUIDE){
				mTvSubtitle.setText(R.string.title_quick_guide);
			}else if(Integer.parseInt(mServiceLine) == NchContentApi.SERVICE_LINE_NICU_CARDS){
				mTvSubtitle.setText(R.string.title_nicu_cards);
			}else if(Integer.parseInt(mServiceLine) == NchContentApi.SERVICE_LINE_ROTATIONS){
				mTvSubtitle.setText(R.string.home_my_schedule);
			}
			if(mCategory != null){
				mTvSubtitle.setText(mCategory.getName());
			}
		}
	}


	/**
	 * Same order of sources as the details screen: the list in memory, then the network, then the
	 * offline file.
	 */
	private void makeRequest() {
		if(mCategories != null){
			mAdapter.addAll(mCategories, true, true);
			Utils.setViewVisibility(mLoadingView, false);
		}else if (Utils.isConntectedToNetwork(mActivity)) {
			Utils.setViewVisibility(mLoadingView, true);
			String url = NchContentApi.getInstance().getCategories(Integer.parseInt(mServiceLine));
			
			MessagingApi
		    .addAuthHeader(mActivity, Ion.with(mActivity, url))
			.group(TAG)
			.asJsonObject()
			.setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
	
				@Override
				protected void onException(Exception e) {
					Utils.setViewVisibility(mLoadingView, false);
					Timber.e(e, "");
				}
	
				@Override
				protected void onError() {
					Utils.setViewVisibility(mLoadingView, false);
				}
	
				@Override
				protected void onSuccess(JsonObject result) {
	
					DhCategoryResponse response;
					try {
						response = mGson.fromJson(result, DhCategoryResponse.class);
	
						if (response == null) {
							Timber.tag(TAG).e("Response from serializing Json was null. JSON: %s", result.toString());
							logUrl();
							onError();
							return;
						}
	
						// Kept in the field so that clearing the search field can show the full
						// list again.
						mCategories = response.getCategories();
						if (mCategories == null) {
							Timber.tag(TAG).e("List of categories was null. JSON: %s", result.toString());
							logUrl();
							onError();
							return;
						}
	
						mAdapter.addAll(mCategories, true, true);
					} catch (JsonSyntaxException e) {
						Timber.tag(TAG).e("JsonException occurred. JSON: %s", result.toString());
						logUrl();
						onException(e);
						return;
					}
	
					Utils.setViewVisibility(mLoadingView, false);
				}
	
			});
		}else{
			new OffLineCategoryTask().execute(Integer.parseInt(mServiceLine));
		}
	}
	
	
	/**
	 * Does nothing when offline; the result replaces the adapter contents, not mCategories.
	 */
	private void performSearch(final String s){
		if(Utils.isConntectedToNetwork(mActivity)) {
			// The query is encoded before it goes into the search URL.
			String query = Utils.encode(s);
			
			mSearchUtils.setProgressVisibility(true);
	
			//Queue up the cancel
			Ion.getDefault(mActivity).cancelAll(GROUP_SEARCH);

			String url = NchContentApi.getInstance().getSearchUrl(query, Integer.parseInt(mServiceLine));
			MessagingApi
	        .addAuthHeader(mActivity, Ion.with(mActivity, url))
			.group(GROUP_SEARCH)
	        .asJsonObject()
			.setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
	
				@Override
				protected void onException(Exception e) {
					mSearchUtils.setProgressVisibility(false);
				}
	
				@Override
				protected void onError() {
					mSearchUtils.setProgressVisibility(false);
				}
	
				@Override
				protected void onSuccess(JsonObject result) {
	
					DhSearchResponse response;
					try {
						response = mGson.fromJson(result, DhSearchResponse.class);
	
						if (response == null) {
							Log.e(TAG, "Error serializing JSON. The item was null. JSON: " + result.toString());
							onError();
							return;
						}
	
						// A response with no categories becomes an empty list, so the adapter
						// shows no results instead of the previous ones.
						List<DhCategoryImpl> categories = response.getCategories();
						if(categories == null){
							categories = new ArrayList<DhCategoryImpl>();
						}
						mAdapter.addAll(categories, true, true);
					} catch (JsonSyntaxException e) {
						Log.e(TAG, "Error serializing Json. JSON: " + result.toString(), e);
						onError();
						return;
					}
	
					mSearchUtils.setProgressVisibility(false);
				}
	
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Topics open another list for that category and content items open the details screen;
		// other kinds of category are ignored.
		DhCategoryImpl category = mAdapter.getItem(position);
		if(category == null){
			Log.e(TAG, "Selected category was null somehow.");
		}else if(DhCategoryImpl.isTopic(category)){
			mActivity.replaceFragment(FragmentContentList.newInstance(category), TAG, true, true);
		}else if(DhCategoryImpl.isContentItem(category)){
			mActivity.replaceFragment(FragmentContentDetails.newInstance(category), FragmentContentDetails.TAG, true, true);
		}
	}

	/**
	 * Adapter showing each category's name in a single-text row with a caret.
	 */
	private class QuickGuideAdapter extends NchBaseAdapter<DhCategoryImpl> {

		public QuickGuideAdapter(Context context) {
			super(context);
			items = new ArrayList<DhCategoryImpl>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused: a new row is inflated only when no recycled view is offered, and
			// the ViewHolder saves the findViewById lookup.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_single_text_with_caret, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.item_single_text_with_caret_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DhCategoryImpl item = items.get(position);
			holder.text.setText(item.getName());

			return convertView;
		}
	}

	class ViewHolder {
		TextView text;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_bookmark:
				launchBookamrks();
				break;
		}
	}

	/**
	 * Opens the saved bookmarks list in place of this screen.
	 */
	private void launchBookamrks(){
		mActivity.replaceFragment(FragmentBookmarksContent.newInstance(), true);
	}
	
	/**
	 * Loads a category response from content.json in the app files directory, under the key
	 * "content_api/categories/<id>", for example "content_api/categories/7".
	 */
	private class OffLineCategoryTask extends AsyncTask<Integer, Void, DhCategoryResponse>{

		@Override
		protected void onPreExecute(){
			Utils.setViewVisibility(mLoadingView, true);
		}

		@Override
		protected DhCategoryResponse doInBackground(Integer... params) {
			int id = params[0];
			String filePath = mActivity.getFilesDir().toString() + "/content.json";
			DhCategoryResponse categories = null;
			// Any failure (missing file, missing key or bad JSON) leaves the result null, which
			// onPostExecute reports with a toast.
			try {
				JSONObject content = new JSONObject(Utils.getStringFromFile(filePath));
				JSONObject cat = content.getJSONObject("content_api/categories/" + id);
				String json = cat.toString();
				// Only fields marked @Expose are read from the offline file.
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				categories = gson.fromJson(json, DhCategoryResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return categories;
		}

		@Override
		protected void onPostExecute(DhCategoryResponse result){
			// On a null result the list stays empty and a toast says the content is not saved.
			if(result != null){
				mCategories = result.getCategories();
				mAdapter.addAll(mCategories, true, true);
				Utils.setViewVisibility(mLoadingView, false);
			}else{
				Utils.setViewVisibility(mLoadingView, false);
				Toast.makeText(mActivity, R.string.content_offline_unavailable, Toast.LENGTH_SHORT).show();
			}
		}

	}

}
