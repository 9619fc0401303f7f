package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovik.common.ContextFragmentDialog;
import com.dalnovik.common.FragmentActivity;
import com.dalnovik.common.ListFragment;

/**
 * Members of my community; the menu invites a user or refreshes the list from the server, and a
 * long press on a member offers accept or decline, limit, priority and delete. Every change goes
 * through Community.ServiceCommunity and the list follows the community table through the loader.
 */
public class CommunityFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int ITEM_ACCEPT = 0;
	private static final int ITEM_DECLINE = 1;
	private static final int ITEM_LIMIT = 2;
	private static final int ITEM_PRIORITY = 3;
	private static final int ITEM_DELETE = 4;
	
	/**
	 * Argument set by JdCaptcha when it was opened from a link .../invite/<user>.
	 */
	private static final String ARGUMENT_USERNAME = "username";
	
	/**
	 * Every column read by the Community cursor constructor must appear here.
	 */
	private static final String[] FIELDS_LIST = DataBase.CommunityTable.COLUMNS_LIST;
	
	/**
	 * Set by the long click listener and read later by the item, limit, priority and delete
	 * dialogs, so it holds whichever member was long-pressed last.
	 */
	private Community community = null;
	/**
	 * ITEM_ value of each entry of the item menu last shown, since its entries depend on the
	 * member's state.
	 */
	private int[] itemActions = new int[0];
	/**
	 * Priority picked in the priority dialog, sent when its OK button is pressed.
	 */
	private int priority = Community.LOW;
	
	private ContextFragmentDialog contextDialog;
	
	DialogInterface.OnClickListener onInviteClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String username = contextDialog.getEditTextValue();
			if(username != null && !username.trim().equals("")) {
				Bundle parameters = new Bundle();
				parameters.putInt(Community.ACTION, Community.ACTION_INVITE);
				parameters.putString(Community.USERNAME, username.trim());
				sendAction(parameters);
			}
		}
	};
	
	DialogInterface.OnClickListener onDeleteClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			sendAction(community, Community.ACTION_DELETE, null);
		}
	};
	
	/**
	 * An empty limit is sent as 0, which the dialog and the rows show as unlimited.
	 */
	DialogInterface.OnClickListener onLimitClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String value = contextDialog.getEditTextValue();
			if(value == null || value.trim().equals("")) {
				value = "0";
			}
			try {
				sendAction(community, Community.ACTION_LIMIT, Integer.valueOf(value.trim()));
			}
			catch(NumberFormatException e) {
				Log.e("Limit is not a number", e);
				showErrorDialog(R.string.wrong_parameter);
			}
		}
	};
	
	DialogInterface.OnClickListener onPriorityItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Entries are low then high.
			priority = (which == 1) ? Community.HIGH : Community.LOW;
		}
	};
	
	DialogInterface.OnClickListener onPriorityClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			sendAction(community, Community.ACTION_PRIORITY, priority);
		}
	};
	
	DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(which < 0 || which >= itemActions.length) {
				return;
			}
			
			switch(itemActions[which]) {
			case ITEM_ACCEPT:
				sendAction(community, Community.ACTION_ACCEPT, null);
				break;
			case ITEM_DECLINE:
				sendAction(community, Community.ACTION_DECLINE, null);
				break;
			case ITEM_LIMIT:
				// The dialog reads "0" as unlimited.
				contextDialog = showDialog(112,
					R.string.change_limit,
					new String[] { String.valueOf((int) community.getLimit()) },
					-1, null, onLimitClickListener, null);
				break;
			case ITEM_PRIORITY:
				priority = (community.getPriority() == Community.HIGH) ? Community.HIGH : Community.LOW;
				showDialog(113,
					R.string.change_priority,
					new String[] {
						Utilities.getString(context, R.string.low),
						Utilities.getString(context, R.string.high)
					},
					(priority == Community.HIGH) ? 1 : 0,
					onPriorityItemClickListener, onPriorityClickListener, null);
				break;
			case ITEM_DELETE:
				// The second item hides the dialog's warning ("false") for members who have not
				// accepted.
				showDialog(105,
					R.string.delete,
					new String[] { community.getUsername(), String.valueOf(community.accepted()) },
					-1, null, onDeleteClickListener, null);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
		
		setEmptyText(Utilities.getString(context, R.string.noelements));
		
		CommunityAdapter communityAdapter = new CommunityAdapter(context);
		setCursorAdapter(communityAdapter);
		// Loader id 0 is the only loader of this fragment; onCreateLoader ignores the id.
		getLoaderManager().initLoader(0, null, this);
		
		// A user name from an invite link opens the invite dialog once: the argument is removed so
		// that a fragment built again from the same arguments does not open it again.
		Bundle arguments = getArguments();
		if(savedInstanceState == null && arguments != null && arguments.getString(ARGUMENT_USERNAME) != null) {
			String username = arguments.getString(ARGUMENT_USERNAME);
			arguments.remove(ARGUMENT_USERNAME);
			showInviteDialog(username);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.community_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch(item.getItemId()) {
		case R.id.invite_community:
			showInviteDialog(null);
			break;
		case R.id.refresh_community:
			Bundle parameters = new Bundle();
			parameters.putInt(Community.ACTION, Community.ACTION_GET);
			sendAction(parameters);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every row of the community table is a member of my community.
		Communities communities = new Communities(getActivity());
		CursorLoader cursorLoader = communities.getCursorLoader(FIELDS_LIST, null, null, "username ASC");
		if(cursorLoader != null) {
			// Limits reloads to one every 2000 ms when the table changes in bursts.
			cursorLoader.setUpdateThrottle(2000);
		}
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor is skipped so the previous list stays shown.
		if(data != null) {
			getCursorAdapter().swapCursor(data);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		getCursorAdapter().swapCursor(null);
	}
	
	/**
	 * Replies of Community.ServiceCommunity to the requests sent by sendAction; the list itself
	 * follows the table through the loader.
	 */
	@Override
	protected void parseResponse(Bundle response) {
		dismissProgressDialog();
		
		switch(response.getInt("response")) {
		case JdCaptcha.RESPONSE_UPDATE:
			break;
		case JdCaptcha.RESPONSE_FAIL:
			// The key is spelled "extraReponse" by the service.
			switch(response.getInt("extraReponse")) {
			case Community.RESPONSE_DENIED:
				showErrorDialog(R.string.status_community_denied);
				break;
			case Community.RESPONSE_ALREADY:
				showErrorDialog(R.string.status_community_already);
				break;
			case Community.RESPONSE_YOURSELF:
				showErrorDialog(R.string.status_community_yourself);
				break;
			case Community.RESPONSE_NOTEXIST:
				showErrorDialog(R.string.status_community_notexist);
				break;
			default:
				showErrorDialog(R.string.server_fail_error, R.string.contact_url);
				break;
			}
			break;
		case JdCaptcha.RESPONSE_NOTREGISTERED:
			showErrorDialog(R.string.unregistered_error, R.string.contact_url);
			break;
		default:
			Log.e("CommunityFragment[parseResponse]: Undefined response: " + response.getInt("response"));
			showErrorDialog(R.string.undefined_error, 0);
			break;
		}
	}
	
	private void showInviteDialog(String username) {
		contextDialog = showDialog(109,
			R.string.menu_add_user,
			new String[] { username, Utilities.getString(context, R.string.register_username) },
			-1, null, onInviteClickListener, null);
	}
	
	/**
	 * Sends an action on a member; the server knows members by their uid. A null value lets the
	 * service send "1".
	 */
	private void sendAction(Community community, int action, Integer value) {
		if(community != null) {
			Bundle parameters = new Bundle();
			parameters.putInt(Community.ACTION, action);
			parameters.putInt(Community.ID, community.getUID());
			if(value != null) {
				parameters.putInt(Community.VALUE, value);
			}
			sendAction(parameters);
		}
	}
	
	private void sendAction(Bundle parameters) {
		showProgressDialog(R.string.loading);
		new CommunityAction().execute(parameters);
	}
	
	/**
	 * Sends one request to DownloadService (action 100) off the UI thread, since sending waits
	 * for the service connection; the reply comes back to parseResponse of this fragment.
	 */
	private class CommunityAction extends AsyncTask<Bundle, Void, Integer> {
		private static final int STATUS_OK = 1;
		private static final int STATUS_FAIL = 2;
		
		@Override
		protected Integer doInBackground(Bundle... parameters) {
			Bundle serviceBundle = new Bundle();
			serviceBundle.putInt("action", DownloadService.ACTION_COMMUNITY);
			serviceBundle.putInt("caller", JdCaptcha.CALLER_COMMUNITY);
			serviceBundle.putInt("responseOK", JdCaptcha.RESPONSE_UPDATE);
			serviceBundle.putInt("responseFail", JdCaptcha.RESPONSE_FAIL);
			serviceBundle.putInt("responseNotRegistered", JdCaptcha.RESPONSE_NOTREGISTERED);
			serviceBundle.putBundle("parameters", parameters[0]);
			
			if(getActivity() != null && sendService(FragmentActivity.DOWNLOAD, serviceBundle, CommunityFragment.this)) {
				return STATUS_OK;
			}
			return STATUS_FAIL;
		}
		
		@Override
		protected void onPostExecute(Integer status) {
			// On STATUS_OK the progress stays until the service replies.
			if(status == STATUS_FAIL) {
				dismissProgressDialog();
				showErrorDialog(R.string.internal_error, R.string.contact_url);
			}
		}
	}
	
    /**
     * Binds each cursor row to a member row: members I invited use the user layout, which shows
     * the priority; the others use the luser layout, which shows the limit. All fields are
     * rewritten on every call because row views are recycled.
     */
    private class CommunityAdapter extends CommonAdapter {
    	private static final int TYPE_USER = 0;
    	private static final int TYPE_LUSER = 1;
    	
    	public CommunityAdapter(Context context) {
    		super(context, R.layout.user, null, FIELDS_LIST, null, 0);
    		setOnLongClickListener(longClickListener);
    	}
    	
    	@Override
    	public int getViewTypeCount() {
    		return 2;
    	}
    	
    	@Override
    	public int getItemViewType(int position) {
    		Cursor cursor = this.getCursor();
    		int type = TYPE_USER;
    		if(cursor != null && !new Community(CommunityFragment.this.context, cursor, position).hasInvited()) {
    			type = TYPE_LUSER;
    		}
    		return type;
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		// The adapter inflates the user layout itself; a luser row is handed to it ready made.
    		// The view types keep ListView from recycling a row into the other layout.
    		if(convertView == null && getItemViewType(position) == TYPE_LUSER) {
    			convertView = LayoutInflater.from(CommunityFragment.this.context).inflate(R.layout.luser, parent, false);
    		}
        	LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
        	setContent(view, position);
            
            return view;
        }
        
        private void setContent(LinearLayout view, int position) {
        	Cursor cursor = this.getCursor();
        	if(cursor != null) {
        		Community community = new Community(CommunityFragment.this.context, cursor, position);
        		// The tag carries the member for the long click handler.
        		view.setTag(community);
        		
        		TextView title = (TextView) view.findViewById(R.id.title);
        		title.setText(community.getUsername());
        		title.setCompoundDrawablesWithIntrinsicBounds(community.getStatusIcon(), 0, 0, 0);
        		
        		TextView count = (TextView) view.findViewById(R.id.count);
        		count.setText(community.getCredits());
        		count.setTextColor(community.getCreditsColor());
        		
        		// Only one of the two exists, depending on the row layout.
        		TextView priority = (TextView) view.findViewById(R.id.priority);
        		if(priority != null) {
        			priority.setText(community.getPriorityString());
        		}
        		TextView limit = (TextView) view.findViewById(R.id.limit);
        		if(limit != null) {
        			limit.setText(community.getLimitString());
        		}
        	}
        }
        
        /**
         * Long click listener: the item menu holds only the actions that fit the member's state.
         */
    	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    		public boolean onLongClick(View view) {
    			// Stored in the fragment field so the dialog listeners know which member to act on.
    			community = (Community) view.getTag();
    			if(community == null) {
    				return false;
    			}
    			
    			int count = 2;
    			if(community.displayLimit()) {
    				count++;
    			}
    			if(community.displayPriority()) {
    				count++;
    			}
    			String[] items = new String[count];
    			itemActions = new int[count];
    			count = 0;
    			// Accept when this side has not accepted yet, decline otherwise.
    			if(community.hasDeclined()) {
    				items[count] = Utilities.getString(CommunityFragment.this.context, R.string.accept);
    				itemActions[count] = ITEM_ACCEPT;
    			}
    			else {
    				items[count] = Utilities.getString(CommunityFragment.this.context, R.string.decline);
    				itemActions[count] = ITEM_DECLINE;
    			}
    			count++;
    			if(community.displayLimit()) {
    				items[count] = Utilities.getString(CommunityFragment.this.context, R.string.change_limit) + "...";
    				itemActions[count] = ITEM_LIMIT;
    				count++;
    			}
    			if(community.displayPriority()) {
    				items[count] = Utilities.getString(CommunityFragment.this.context, R.string.change_priority) + "...";
    				itemActions[count] = ITEM_PRIORITY;
    				count++;
    			}
    			items[count] = Utilities.getString(CommunityFragment.this.context, R.string.delete) + "...";
    			itemActions[count] = ITEM_DELETE;
    			
    			showDialog(113, community.getUsername(), items, -1,
    				onItemClickListener, null, null);
    			
    			return true;
    		}
    	};
    }
}
