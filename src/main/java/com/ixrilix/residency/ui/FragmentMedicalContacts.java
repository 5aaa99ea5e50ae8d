/*
 * Shows departments as expandable groups of contacts and dials a contact's phone when the contact
 * is tapped. On first display the full department list is loaded from the departments URL in the
 * TAG request group and kept in mDepartments, which is saved to the instance state so a recreated
 * fragment can reuse it instead of loading again. Typing in the search field sends a query request
 * in the QUERY group, and its results replace the adapter's groups and are shown fully expanded.
 * Clearing the field cancels pending queries and restores the full list with every group
 * collapsed. The adapter records which group positions are expanded so that each group row shows
 * the right caret.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.responses.DepartmentsResponse;
import com.ixrilix.residency.model.Contact;
import com.ixrilix.residency.model.Department;
import com.ixrilix.residency.utils.SearchFieldUtils;
import com.ixrilix.residency.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

public class FragmentMedicalContacts extends BaseFragment 
{	
	/**
	 * Also the Ion group name of the initial load, so onStop can cancel that load without touching
	 * searches.
	 */
	public final static String TAG = "FragmentMedicalContacts";
	/**
	 * Ion group name for search requests, letting each new keystroke cancel the searches still in
	 * flight.
	 */
	public static final String QUERY = "query";
	private final static String KEY_DEPARTMENT_LIST = "departmentlist";
	/**
	 * The full, unfiltered list; it stays null until a load succeeds and is what an emptied search
	 * field restores.
	 */
	private ArrayList<Department> mDepartments;
	private List<Contact> mDepartmentsFiltered;
	private ExpandableListView mListExpandable;
	private ContactsExpandableListAdapter mAdapter;
	private SearchFieldUtils mSearchUtils;
	/**
	 * Kept so onStart can tell that onStop cancelled the initial load before it finished.
	 */
	private Future<JsonObject> mLoad;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null)
		{
			// If the list was still null when it was saved, this stays null and onActivityCreated
			// loads it again.
			mDepartments = savedInstanceState.getParcelableArrayList(KEY_DEPARTMENT_LIST);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_medical_contacts, container, false);	
		
		mListExpandable = (ExpandableListView)v.findViewById(R.id.med_contacts_list);
		// The default indicator is removed because getGroupView draws its own caret from the
		// adapter's opened-group set.
		mListExpandable.setGroupIndicator(null);
		mListExpandable.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				// The redraw makes getGroupView swap the caret of this group row to the up image.
				mAdapter.addGroupOpened(groupPosition);
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mListExpandable.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() 
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{
				mAdapter.removeGroupOpened(groupPosition);
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mListExpandable.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id)
			{
				Contact contact = (Contact) mAdapter.getChild(groupPosition, childPosition);
				
				boolean handled = false;
				if(contact != null)
				{
					boolean isLaunched = Utils.launchPhoneIntent(mActivity, contact.getPhone());
					
					if(!isLaunched)
					{
						Log.d(TAG, "Dialer was not launched for phone number: " + contact.getPhone());
					}
					
					// The click counts as handled whenever a contact exists, even if no dialer
					// could be launched.
					handled = true;
				}
				
				return handled;
			}
		});
		
		mSearchUtils = new SearchFieldUtils(v);
		mSearchUtils.addTextWatcher(mWatcher);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		initAdapterIfNeeded();
		
		// On recreation the list comes back from the saved state in onCreate (or is kept when the
		// view returns from the back stack), so the network load runs only when there is no list.
		if(mDepartments == null)
		{
			makeRequest();
		}
		else
		{
			// The list view here was just inflated and has no adapter, so initAdapterIfNeeded made
			// a fresh, empty adapter and this add does not duplicate groups.
			mAdapter.addAllGroupItems(mDepartments, true);
		}
	}
	
	private void expandAllGroups(boolean expand)
	{
		int size = mListExpandable.getCount();
		
		for(int i = 0; i < size; i++)
		{
			if(expand)
			{
				// expandGroup and collapseGroup fire the listeners set in onCreateView, which
				// keeps the opened-group set and the carets in step.
				mListExpandable.expandGroup(i);
			}
			else
			{
				mListExpandable.collapseGroup(i);
			}
		}
	}
	
	private TextWatcher mWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{	
			mSearchUtils.setClearVisibility(s);
			
			// An empty field means no search, so any pending query is dropped and the stored full
			// list is shown again. If nothing has loaded yet, the null list adds nothing and the
			// list stays empty.
			if(s.length() == 0)
			{
				Ion.getDefault(mActivity).cancelAll(QUERY);
				mSearchUtils.setProgressVisibility(false);
				mAdapter.clear();
				mAdapter.addAllGroupItems(mDepartments, true);
				expandAllGroups(false);
			}
			else
			{
				// Every non-empty change, including each typed character, starts a new request.
				performQuery(s.toString());
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) 
		{
			
		}
	};
	
	private void performQuery(String query)
	{	
		String encodedQuery = Utils.encode(query);
		// For example, the text card gives the departments URL followed by ?query= and the encoded
		// text.
		String url = MessagingApi.constructDepartmentsUrl() + "?" + "query" + "=" + encodedQuery;
		
		// Only the request for the latest text is left in the QUERY group.
		Ion.getDefault(mActivity).cancelAll(QUERY);

		mSearchUtils.setProgressVisibility(true);
		MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url))
				.group(QUERY)
				.asJsonObject()
				.setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
				{
					@Override
					protected void onException(Exception e) 
					{
						mSearchUtils.setProgressVisibility(false);
						Timber.tag(TAG).e(e, "An exception occurred.");
					}
					
					@Override
					protected void onError()
					{
						mSearchUtils.setProgressVisibility(false);
					}
					
					@Override
					protected void onSuccess(JsonObject result) 
					{
						try
						{
							Log.d(TAG, "Requested URL: " + mUrl);
							DepartmentsResponse response = mGson.fromJson(result, DepartmentsResponse.class);
							
							if(response == null)
							{
								Log.e(TAG, "Error serializing json. The response was null.");
								onError();
								return;
							}
							
							List<Department> depts = response.getDepartments();
							
							if(depts == null)
							{
								Timber.tag(TAG).e("An error occurred getting the department response. The List<Department> was null.");
								onError();
								return;
							}
							
							initAdapterIfNeeded();
							// The results replace what the adapter shows but never touch
							// mDepartments, so clearing the search can still restore the full
							// list.
							mAdapter.clear();
							mAdapter.notifyDataSetChanged();
							mAdapter.addAllGroupItems(depts, true);
							
							Utils.setViewVisibility(mLoadingView, false);
							mAdapter.notifyDataSetChanged();
							// Groups are expanded so that the contacts matching the query are
							// visible without tapping.
							expandAllGroups(true);
						}
						catch(JsonSyntaxException e)
						{
							Timber.tag(TAG).e("Error serializing json. JSON: %s", result.toString());
							// onException hides the progress indicator, and the return skips the
							// hide below because it has already been done.
							onException(e);
							return;
						}
						
						mSearchUtils.setProgressVisibility(false);
					}
				});
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// onStop cancels an unfinished initial load, so it runs again when the screen returns.
		if(mLoad != null && mLoad.isCancelled())
		{
			makeRequest();
		}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		// Only the TAG group, the initial load, is cancelled, so a search that is still running is
		// left to finish.
		Ion.getDefault(mActivity).cancelAll(TAG);
	}
	
	private void makeRequest()
	{
		Utils.setViewVisibility(mLoadingView, true);
	
		String url = MessagingApi.constructDepartmentsUrl();
		// The future returned by setCallback is kept so onStart can check whether it was
		// cancelled.
		mLoad = MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url))
			.group(TAG)
			.asJsonObject()
			.setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
			{
				@Override
				protected void onException(Exception e) 
				{
					Utils.setViewVisibility(mLoadingView, false);
				}
				
				@Override
				protected void onError()
				{
					Utils.setViewVisibility(mLoadingView, false);
				}
				
				@Override
				protected void onSuccess(JsonObject result) 
				{
					try
					{
						DepartmentsResponse response = mGson.fromJson(result, DepartmentsResponse.class);
						
						if(response == null)
						{
							Log.e(TAG, "Error serializing result to DepartmentResponse.  The returned result was null. JSON: " + result.toString());
							onError();
						}
						else
						{
							handleResponse(response);
						}
					}
					catch(JsonSyntaxException e)
					{
						Log.e(TAG, "Error serializing result to DepartmentResponse. JSON: " + result.toString());
						onError();
					}
				}
			});
	}
	
	private void handleResponse(DepartmentsResponse response)
	{
		// The field is assigned even when the list is null, so a later onActivityCreated on a new
		// view loads again.
		mDepartments = response.getDepartments();
		
		if(mDepartments == null)
		{
			Log.e(TAG, "An error occurred getting the department response. The List<Department> was null.");
			Utils.setViewVisibility(mLoadingView, false);
		}
		else
		{
			initAdapterIfNeeded();
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			mAdapter.addAllGroupItems(mDepartments, true);
			
			Utils.setViewVisibility(mLoadingView, false);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void initAdapterIfNeeded()
	{
		// A view recreated from the back stack gets a new list, which needs an adapter of its own.
		if(mAdapter == null || mListExpandable.getExpandableListAdapter() != mAdapter)
		{
			// The new adapter starts with an empty group list and an empty opened-group set.
			mAdapter = new ContactsExpandableListAdapter(mActivity);
			mListExpandable.setAdapter(mAdapter);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The saved value can be null when no load has succeeded.
		outState.putParcelableArrayList(KEY_DEPARTMENT_LIST, mDepartments);
	}

	private class ContactsExpandableListAdapter extends BaseExpandableListAdapter 
	{
		private List<Department> groups;
		private LayoutInflater inflater;
		/**
		 * Positions of the currently expanded groups, added and removed by the list's expand and
		 * collapse listeners.
		 */
		public Set<Integer> mOpenedGroups;

		public ContactsExpandableListAdapter(Context _context) 
		{
			// A null group list makes the other constructor start with an empty ArrayList.
			this(_context, null);
		}
		
		public ContactsExpandableListAdapter(Context _context, List<Department> _groups) 
		{
			if(_groups != null)
			{
				groups = _groups;
			}
			else
			{
				groups = new ArrayList<Department>();
			}
			
			inflater = LayoutInflater.from(_context);
			mOpenedGroups = new HashSet<Integer>();
		}
		
		public void clear()
		{
			// It does not notify, so callers call notifyDataSetChanged themselves.
			if(groups != null)
			{
				groups.clear();
			}
		}
		
		public void addAllGroupItems(List<Department> groupsToAdd, boolean notify)
		{
			if(groups == null)
			{
				groups = new ArrayList<Department>();
			}
			
			if(groupsToAdd != null)
			{
				// It appends, so callers clear first to avoid listing the same departments twice.
				groups.addAll(groupsToAdd);	
			}
			
			if(notify)
			{
				notifyDataSetChanged();
			}
		}
		
		public void addGroupOpened(int groupPosition)
		{
			if(mOpenedGroups == null)
				mOpenedGroups = new HashSet<Integer>();
			// A HashSet ignores a position that is already present, so repeated expand events are
			// harmless.
			mOpenedGroups.add(groupPosition);
		}
		
		public void removeGroupOpened(int groupPosition)
		{
			if(mOpenedGroups == null)
				mOpenedGroups = new HashSet<Integer>();
			// Set has no remove(int), so the position is boxed and removed as an Integer object
			// rather than used as an index.
			mOpenedGroups.remove(groupPosition);
		}
		
		public Object getChild(int groupPosition, int childPosition) 
		{
			// The list view only asks for children below getChildrenCount, which is zero for a
			// group whose contacts are null, so the null list is never indexed here.
			return groups.get(groupPosition).getContacts().get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) 
		{
			// Child ids are just positions; hasStableIds returns false to match.
			return childPosition;
		}

		public View getChildView(int groupPosition, final int childPosition,	boolean isLastChild, View convertView, ViewGroup parent) 
		{
			ViewHolderChild holder;
			
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.expandable_item_med_contacts_child, parent, false);
		
				holder = new ViewHolderChild();
				
				holder.name = (TextView) convertView.findViewById(R.id.expandable_item_med_contacts_child_name);
				holder.phone = (TextView) convertView.findViewById(R.id.expandable_item_med_contacts_child_phone);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolderChild)convertView.getTag();
			}
			
			Contact info = groups.get(groupPosition).getContacts().get(childPosition);
			
			holder.name.setText(info.getName());
			
			String phone = info.getPhone();
			
			phone = formatPhone(phone);
			
			holder.phone.setText(phone);
			
			return convertView;
		}
		
		private String formatPhone(String phone)
		{
			// Formats for the device locale's country. For example, a US locale turns 5551234567
			// into (555) 123-4567. A number it cannot format, such as the one-digit 0, is shown as given.
			String result = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
			// formatNumber returns null when it cannot format the number, and the raw string is
			// shown then.
			return result != null ? result : phone;
		}

		public int getChildrenCount(int groupPosition) 
		{
			List<Contact> children = groups.get(groupPosition).getContacts();
			// A department without a contact list expands to nothing instead of failing.
			return children != null ? children.size() : 0;
		}

		public Object getGroup(int groupPosition)
		{
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) 
		{
			ViewHolderParent holder;
		
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.expandable_item_med_contacts_parent, parent, false);
			
				holder = new ViewHolderParent();
			
				holder.text = (TextView) convertView.findViewById(R.id.expandable_item_parent_text);
			
				holder.caret = (ImageView) convertView.findViewById(R.id.expandable_item_parent_caret);
			
				convertView.setTag(holder);
			} else 
			{
				holder = (ViewHolderParent) convertView.getTag();
			}
			
			Department info = groups.get(groupPosition);
			
			holder.text.setText(info.getName());
			
			// For example, after group 2 is expanded the set holds 2, so that row shows the up
			// caret until it collapses.
			holder.caret.setImageResource(mOpenedGroups.contains(groupPosition) ? 
					R.drawable.btn_constant_caret_up : R.drawable.btn_constant_caret_down);
			
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Kept in the row's tag so that a reused row skips findViewById.
	 */
	static class ViewHolderParent 
	{
		ImageView caret;
		TextView text;
	}
	
	/**
	 * Same reuse scheme for contact rows, holding the name and phone text views.
	 */
	static class ViewHolderChild 
	{
		TextView name;
		TextView phone;
	}
}
