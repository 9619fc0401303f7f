package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.content.ContentUris;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Hosts a single LoaderFragment in android.R.id.content; the list type comes from the fragment
 * arguments and defaults to the logs list.
 */
public class ListView extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FragmentManager fm = getSupportFragmentManager();

        // Create the list fragment and add it as our sole content.
        if (fm.findFragmentById(android.R.id.content) == null) {
        	LoaderFragment list = new LoaderFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
      // Writes a non-empty entry into the state bundle before the superclass saves fragment state.
      out.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
      super.onSaveInstanceState(out);
    }
    
    /**
     * Shows one of three lists (logs, own community, other communities) selected by the "type"
     * argument; each type has its own adapter, loader query and menu.
     */
    public static class LoaderFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
    	// Cursor fields
    	private CursorAdapter mAdapter;
    	/**
    	 * Static, so it outlives the fragment and is shared by all instances; it is queried by the
    	 * fragment that owns it and then only refreshed through requery() until that one is destroyed.
    	 */
    	private static Cursor cursor = null;
    	// True for the fragment that queried the cursor and registered its observer
    	private boolean ownsCursor = false;
    	// List types
    	public static final int TYPE_LOGS = 201;
    	public static final int TYPE_MY_COMMUNITY = 202;
    	public static final int TYPE_OHTER_COMMUNITIES = 203;
    	// Options menu
    	private static final int MENU_CLOSE = 301;
    	private static final int MENU_SETTINGS = 302;
    	private static final int MENU_LOGS_DELETE_ALL = 303;
    	private static final int MENU_REFRESH = 304;
    	private static final int MENU_ADD = 305;
    	// Type of context of list
    	private int type;
        // Context
    	private Context context;
    	// Error
    	private static int status = 100;
    	// Observer for SQL request on dataTable
    	private DataSetObserver cursorObserver = new DataSetObserver() {
    		@Override
    		public void onChanged() {
    			// Runs whenever the config cursor is requeried, so the progress dialog is closed
    			// and any error code stored through setStatus() is reported.
    			showError();
    		}
    	};

    	@Override
    	public void onActivityCreated(Bundle savedInstanceState) {
    		super.onActivityCreated(savedInstanceState);

    		// Set the context 
    		context = getActivity();
    		// Defined forcefully the configuration
    		if(JdCaptcha.locale != null) {
    			Configuration config = context.getResources().getConfiguration();
    			config.locale = JdCaptcha.locale;
    			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    		}

    		// Get type of data listed of parameters
    		if(getArguments() != null) {
    			// A missing "type" key reads as 0, which matches no list type and leaves the
    			// adapter null.
    			type = getArguments().getInt("type");
    		}
    		// If type not set, take the logs
    		else {
    			type = TYPE_LOGS;
    		}

    		// Give some text to display if there is no data.
    		setEmptyText(getString(R.string.noelements));

    		// Have Options menu
    		setHasOptionsMenu(true);

    		// Create an empty adapter we will use to display the loaded data.
    		if(type == TYPE_LOGS) {
    			mAdapter = new CursorAdapter(context, R.layout.log, null, 
    					new String[] {"title", "subtitle", "message", "received", "expire", "served", "content"}, 
    					new int[] {R.id.title, R.id.title, R.id.message, R.id.received, R.id.expire, R.id.served, R.id.message}, 
    					new int[] {101, 105, 101, 102, 103, 107, 110}, "_id", 0);
    			// The value arrays run parallel to the column names, so the seven columns map to
    			// seven view ids and seven format codes; title and subtitle both fill R.id.title.
    			mAdapter.setDisplay(getActivity().getWindowManager().getDefaultDisplay());
    			// To fire the click action
    			mAdapter.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					String[] tag = (String[]) v.getTag();
    					// The first tag element holds the row's _id as a string.
    					int id = Integer.valueOf(tag[0]);
    		            Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(DataBase.LogsTable.CONTENT_ID_URI_BASE, id), new String[] {"url", "subtitle", "type", "expire"}, null, null, null);
	    		            try {
	    		            	cursor.moveToFirst();
	    		            	if(!cursor.isAfterLast()) {
	    		            		Time time_expire = new Time();
	    		            		Time time_current = new Time();
	    		            		// Expired is the time on the server, so compare to current
	    		            		time_expire.set(cursor.getLong(cursor.getColumnIndex("expire")) * 1000);
	    		            		time_current.setToNow();
	    		            		// If not expired, we can open the activity
	    		            		if(cursor.getInt(cursor.getColumnIndex("expire")) == 0 || time_expire.after(time_current)) {
	    		            			// Call the notification intent
	    		            			Notify notify = new Notify(getActivity().getApplicationContext());
	    		            			// Get the intent and start
	    		            			Intent intent = notify.getIntent(id, cursor.getString(cursor.getColumnIndex("type")),
	    		            				cursor.getString(cursor.getColumnIndex("url")),
	    		            				cursor.getString(cursor.getColumnIndex("subtitle")));
	    		            			startActivity(intent);	    		            			
	    		            		}
	    		            	}
	    		            } finally {
	    		            	// Closed in finally so the cursor is released even when reading a
	    		            	// column throws.
	    		            	cursor.close();
	    		            }
    				}
    			});
    			// To fire the long click action
    			mAdapter.setOnLongClickListener(new View.OnLongClickListener() {
    				public boolean onLongClick(View v) {
    					String[] tag = (String[]) v.getTag();
    					// Tag where d[0] is _id of table
    					showDialog(101, Integer.valueOf(tag[0]), ((TextView) v.findViewById(R.id.title)).getText().toString());
    					return true;
    				}
    			});
    		}
    		else if(type == TYPE_MY_COMMUNITY) {
    			mAdapter = new CursorAdapter(context, R.layout.user, null, 
    					new String[] {"username", "count", "status", "priority"}, 
    					new int[] {R.id.title, R.id.count, R.id.title, R.id.priority}, 
    					new int[] {101, 111, 108, 109}, new String[] {"_id", "uid", "priority"}, 0);
    			// Queried once by the owning fragment until it is destroyed; fragments created
    			// meanwhile reuse the same cursor and observer, so the observer is never registered twice.
    			if(cursor == null) {
	    			cursor = context.getContentResolver().query(DataBase.ConfigTable.CONTENT_URI,
	    					new String[] {"value"},
	    					"name=?",
	    					new String[] {"community_update"}, null);
	    			if(cursor != null) {
	    				cursor.registerDataSetObserver(cursorObserver);
	    				ownsCursor = true;
	    			}
    			}
    			mAdapter.setOnLongClickListener(new View.OnLongClickListener() {
    				public boolean onLongClick(View v) {
    					String[] tag = (String[]) v.getTag();
   						// For this list the tag holds _id, uid and priority, so tag[1] is the uid
   						// and tag[2] the priority.
   						showDialog(104, Integer.valueOf(tag[1]), ((TextView) v.findViewById(R.id.title)).getText().toString(), tag[2], false);
    					return true;
    				}
    			});
    		}
    		else if(type == TYPE_OHTER_COMMUNITIES) {
    			mAdapter = new CursorAdapter(context, R.layout.luser, null, 
    					new String[] {"username", "count", "status", "target"}, 
    					new int[] {R.id.title, R.id.count, R.id.title, R.id.limit}, 
    					new int[] {101, 111, 108, 111}, new String[] {"_id", "uid", "target", "status"}, 0);
    			mAdapter.setOnLongClickListener(new View.OnLongClickListener() {
    				public boolean onLongClick(View v) {
    					String[] tag = (String[]) v.getTag();
						// Here the tag holds _id, uid, target and status; a status of "1" means
						// on.
						Boolean status = false;
						if(tag[3].equals("1")) {
							status = true;
						}
    					String target = tag[2];
						// The stored target is divided by ten with integer division before it is
						// shown, so 125 becomes "12".
						target = String.valueOf(Integer.valueOf(target) / 10);
   						showDialog(105, Integer.valueOf(tag[1]), ((TextView) v.findViewById(R.id.title)).getText().toString(), target, status);
    					return true;
    				}
    			});
    		}
    		else {
    			mAdapter = null;
    		}
    		
    		setListAdapter(mAdapter);

    		// Set the separator
    		getListView().setDivider(getResources().getDrawable(R.drawable.gradient));
    		// A height of 1 keeps the gradient divider one pixel thick, whatever the drawable's
    		// own height.
    		getListView().setDividerHeight(1);

    		// Start out with a progress indicator.
    		setListShown(false);
    		// Prepare the loader.  Either re-connect with an existing one,
    		// or start a new one.
    		getLoaderManager().initLoader(0, null, this);
    		
    		// If the list is dispay for new community, send a dialog message.
    		String adduser = getArguments() != null ? getArguments().getString("username") : null;
    		// A "username" argument opens the add-user dialog straight away, and only on the
    		// own-community list when the fragment is first created.
    		if(type == TYPE_MY_COMMUNITY && adduser != null && savedInstanceState == null) {
        		showDialog(106, 0, getString(R.string.menu_add_user), adduser, false);
    		}
   			
    	}
    	
    	@Override
    	public void onDestroy() {
    		super.onDestroy();
    		if(ownsCursor && cursor != null) {
    			cursor.unregisterDataSetObserver(cursorObserver);
    			cursor.close();
    			cursor = null;
    			ownsCursor = false;
    		}
    	}

    	/**
    	 * Refreshes the config cursor, which in turn fires the observer and showError(). With no
    	 * cursor nothing would close the progress dialog, so it is dismissed here instead.
    	 */
    	public static void requery() {
    		if(cursor != null)
    			cursor.requery();
    		else
    			JdCaptcha.dismissProgressDialog();
    	}

    	public static void setStatus(int code) {
    		status = code;
    	}

    	/**
    	 * Create the creation menu.
    	 */
    	@Override
    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    		// Cleared first so items already added by the activity or an earlier call do not
    		// appear twice.
    		menu.clear();
    		MenuItem item;
    		// Menu displayed only in logs fragment
    		if(type == TYPE_LOGS) {
    			// Delete the log
    			item = menu.add(0, MENU_LOGS_DELETE_ALL, 0, R.string.delete_all);
    			item.setIcon(R.drawable.delete);
    			item.setTitle(R.string.delete_all);
    		}
    		if(type == TYPE_MY_COMMUNITY || type == TYPE_OHTER_COMMUNITIES) {
    			if(type == TYPE_MY_COMMUNITY) {
    				item = menu.add(0, MENU_ADD, 0, R.string.menu_add_user);
    				item.setIcon(R.drawable.menu_add);
    				item.setTitle(R.string.menu_add_user);
    			}
    			item = menu.add(0, MENU_REFRESH, 0, R.string.refresh);
    			item.setIcon(R.drawable.refresh);
    			item.setTitle(R.string.refresh);
    		}
    		// Preference menu is available in each fragment
			item = menu.add(0, MENU_SETTINGS, 0, R.string.preferences);
			item.setIcon(R.drawable.settings);
			item.setTitle(R.string.preferences);
			// Close the activity is available in each fragment
			item = menu.add(0, MENU_CLOSE, 0, R.string.close);
			item.setIcon(R.drawable.close);
			item.setTitle(R.string.close);
    	}

    	/**
    	 * Set the click menu.
    	 */
    	@Override
    	public boolean onOptionsItemSelected(MenuItem item) {
    		Intent intent;
    		switch (item.getItemId()) {
    		case MENU_CLOSE:
    			// Close the activity
    			getActivity().finish();
    			break;
    		case MENU_SETTINGS:
    			// Create the preference activity
     			intent = new Intent(getActivity(), Preferences.class);
     			startActivity(intent);
    			break;
    		case MENU_LOGS_DELETE_ALL:
    			showDialog(103, 0, getString(R.string.delete_all));
 				break;
    		case MENU_ADD:
        		showDialog(106, 0, getString(R.string.menu_add_user));
    			break;
    		case MENU_REFRESH:
                JdCaptcha.showProgressDialog(context);
    			new CommunityRefresh().execute();
    			break;
    		}

    		// Returns false for every item, including those it handles.
    		return false;
    	}

    	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    		// This is called when a new Loader needs to be created.
    		CursorLoader cursorLoader = null;
    		// Logs Loader
    		if(type == TYPE_LOGS) {
    			cursorLoader = new CursorLoader(getActivity(), DataBase.LogsTable.CONTENT_URI, 
    	    			new String[] {"_id", "title", "subtitle", "message", "received", "expire", "served", "content"}, null, null, "received DESC");
    		}
    		else if(type == TYPE_MY_COMMUNITY) { 
    			cursorLoader = new CursorLoader(getActivity(), DataBase.CommunityTable.CONTENT_URI, 
    	    			new String[] {"_id", "uid", "username", "status", "priority", "target", "count"}, "mine=?", new String[] {"1"}, null);
    		}
    		else if(type == TYPE_OHTER_COMMUNITIES) { 
    			cursorLoader = new CursorLoader(getActivity(), DataBase.CommunityTable.CONTENT_URI, 
    	    			new String[] {"_id", "uid", "username", "status", "priority", "target", "count"}, "mine=?", new String[] {"0"}, null);
    		}
    		// Set if possible
    		if(cursorLoader != null)
    			cursorLoader.setUpdateThrottle(2000);

    		// Null for an unknown type, in which case the loader manager gets no loader.
    		return cursorLoader;
    	}

    	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    		// Swap the new cursor in.  (The framework will take care of closing the
    		// old cursor once we return.)
    		mAdapter.swapCursor(data);

    		// The list should now be shown.
    		if(isResumed()) {
    			// Animates only when the fragment is on screen; otherwise the list is shown at
    			// once.
    			setListShown(true);
    		} else {
    			setListShownNoAnimation(true);
    		}
    	}

    	public void onLoaderReset(Loader<Cursor> loader) {
    		// This is called when the last Cursor provided to onLoadFinished()
    		// above is about to be closed.  We need to make sure we are no
    		// longer using it.
    		mAdapter.swapCursor(null);
    	}

	    /**
	     * Launch the Dialog Menu.
	     */
	    final void showDialog(int id, int itemID, String uid) {
	        DialogFragment newFragment = ContextDialog.newInstance(id, itemID, uid);
	        newFragment.show(getFragmentManager(), "dialog");
	    }

	    /**
	     * Launch the Dialog Menu with more arguments for the title.
	     */
	    final void showDialog(int id, int itemID, String uid, String target, boolean on) {
	        DialogFragment newFragment = ContextDialog.newInstance(id, itemID, uid, target, on);
	        newFragment.show(getFragmentManager(), "dialog");
	    }

	    /**
	     * Launch the error dialog
	     */
	    final void showError() {
	    	// Dismiss the progressDialog
	    	JdCaptcha.dismissProgressDialog();
	    	// 100 means no error. The code is reset only after a dialog is shown, so the toast
	    	// fallback, used when there is no fragment manager, keeps it and reports it again on
	    	// the next change.
	    	if(status != 100 && getFragmentManager() != null) {
		    	DialogFragment dialogFragment = ErrorDialog.newInstance(status);
		        dialogFragment.show(getFragmentManager(), "dialog");
		        status = 100;
	    	}
	    	else if(status != 100) {
				Toast.makeText(context, context.getString(R.string.error) + status, Toast.LENGTH_SHORT).show();
	    	}
		}

	    /**
	     * Ask the service to refresh the community list.
	     */
	    private class CommunityRefresh extends AsyncTask<String, Void, Integer> {
	    	protected Integer doInBackground(String... params) {
	    		// Send the community refresh request for the current tab
	    		Message msg = Message.obtain();
	    		Bundle bundle = new Bundle();
	    		Bundle urls = new Bundle();
	    		if(type == TYPE_MY_COMMUNITY)
	    			urls.putString("tab", "my_community");
	    		else
	    			urls.putString("tab", "other_communities");
	    		bundle.putInt("action", 102);
	    		bundle.putString("return", "JdCaptcha");
	    		bundle.putBundle("params", urls);
	    		msg.setData(bundle);

	    		// The result decides whether the progress dialog closes now; when the send
	    		// succeeds it stays open until the config row changes and requery() or showError()
	    		// closes it.
	    		return JdCaptcha.serviceSend(msg);
	    	}
	    	
	    	protected void onPostExecute(Integer result) {
	    		// Stop the progress
	    		if(result == 0)
	    			JdCaptcha.dismissProgressDialog();
	    	}
	    }

    }
}
