/*
 * Shows the stored notification log as a list, newest first, and lets the user reopen or delete
 * entries. A CursorLoader from onCreateLoader queries the log table for FIELDS_LIST ordered by
 * "received DESC", and its cursor is swapped into LogsAdapter. LogsAdapter fills each row from the
 * cursor and tags it with an ItemTag holding the row id and title. A tap opens the entry at once.
 * A long press stores that row's ItemTag in the shared itemTag field and opens a View/Delete
 * dialog whose listeners read that field afterwards. Nothing here reloads the list by hand after a
 * delete.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovik.common.ListFragment;
import com.dalnovik.common.Notification;
import com.dalnovik.ui.GIFView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LogsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Positions in the long-press dialog's item array built in longClickListener: index 0 is the
	 * View entry and index 1 the Delete entry, so these values must follow that array's order.
	 */
	private static final int ITEM_VIEW = 0;
	private static final int ITEM_DELETE = 1;
	
	/**
	 * Columns fetched by the loader and also handed to the adapter; setContent reads each of them
	 * by name, so every column it uses must stay in this list.
	 */
	private static final String[] FIELDS_LIST = new String[] {
    	"_id", "title", "subtitle", "message", "received", "expire", "served", "content"
    };
	
	/**
	 * Row chosen by the most recent long press. It is set in longClickListener and read later when
	 * a dialog button fires, so the view and delete actions act on whichever row was long-pressed
	 * last.
	 */
	private ItemTag itemTag = null;
	
	DialogInterface.OnClickListener onDeleteAllClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// A confirmed "delete all" removes the log entries through Logs; the dialog's which
			// value is not consulted.
			Logs logs = new Logs(context);
			logs.deleteAll();
		}
	};

	DialogInterface.OnClickListener onDeleteClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Deletes the single row whose id was stored in itemTag by the long press that led to
			// this confirmation.
			Log log = new Log(context, itemTag.getID());
			log.delete();
		}
	};
	
	DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the chosen entry in the list dialog, matched against ITEM_VIEW
			// and ITEM_DELETE; any other index does nothing.
			switch(which) {
			case ITEM_VIEW:
				launchFromLogs(itemTag.getID());
				break;
			case ITEM_DELETE:
				// Delete asks for a second confirmation and passes onDeleteClickListener, so the
				// row is removed only from that confirmation dialog.
				showDialog(120,
					R.string.delete,
					new String[] { Utilities.getString(context, R.string.delete_confirm)},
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
		// Needed so that onCreateOptionsMenu is called and the delete-all menu entry appears.
		this.setHasOptionsMenu(true);
		
		// The default display is handed to the adapter so captcha images can be scaled against the
		// screen width.
		LogsAdapter logsAdapter = new LogsAdapter(context, getActivity().getWindowManager().getDefaultDisplay());
		setCursorAdapter(logsAdapter);
		// Loader id 0 is the only loader here; this fragment receives its callbacks below.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.logs_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items not handled here go to the superclass, and its answer is returned.
		boolean ret = true;
		
		switch(item.getItemId()) {
		case R.id.delete_logs:
			showDialog(120,
				R.string.delete_all,
				new String[] { Utilities.getString(context, R.string.delete_all_confirm)},
				-1, null, onDeleteAllClickListener, null);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logs logs = new Logs(getActivity());
		// No selection or arguments are passed, and rows are sorted with the most recently
		// received first.
		CursorLoader cursorLoader = logs.getCursorLoader(FIELDS_LIST, null, null, "received DESC");
		// getCursorLoader may return null, which is returned as is. The 2000 ms throttle limits
		// reloads to one every two seconds while the data keeps changing.
		if(cursorLoader != null) {
			cursorLoader.setUpdateThrottle(2000);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor leaves the current one in the adapter.
		if(data != null) {
			getCursorAdapter().swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor from the adapter so it stops using it once the loader releases it.
		getCursorAdapter().swapCursor(null);
	}
	
	@SuppressWarnings("deprecation")
	private void launchFromLogs(int id) {
    	// expire is stored in seconds, so it is multiplied by 1000 for Time.set. An expire of 0
    	// means no expiry, so such an entry always opens; otherwise it opens only while the expiry
    	// is later than now.
    	Log log = new Log(getActivity(), id);
        Time expireTime = new Time();
        Time nowTime = new Time();
        
    	// Check if the notification has not expired yet.
    	expireTime.set(log.getExpire() * 1000L);
    	nowTime.setToNow();
    	if (log.getExpire() == 0 || expireTime.after(nowTime)) {
    		// Rebuilds a Notification from the stored id, type, URL and content and starts the
    		// Intent it produces; expired entries are ignored without any message.
    		Notification notification = new Notification(getActivity().getApplicationContext());
    	    notification.setID(id);
    	    notification.setType(log.getType());
    	    notification.setURL(log.getURL());
    	    notification.setContent(log.getContent());
    	    Intent intent = notification.getIntent();
    		startActivity(intent);
    	}
    }
	
	/**
	 * Per-row data kept as the row view's tag so the click listeners can recover the log id and
	 * title from the clicked view.
	 */
	private class ItemTag {
		private int id;
		private String title;
		
		public ItemTag(int id, String title) {
			this.id = id;
			this.title = title;
		}
		
		public int getID() {
			return id;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
    /**
     * Cursor adapter that binds each row by hand in setContent after the superclass builds or
     * recycles the view; the click and long-click listeners are attached through CommonAdapter.
     */
    private class LogsAdapter extends CommonAdapter {
    	private Display display;
    	
    	public LogsAdapter(Context context, Display display) {
    		// Uses the R.layout.log layout and starts with no cursor; the cursor arrives later
    		// through swapCursor in onLoadFinished.
    		super(context, R.layout.log, null, FIELDS_LIST, null, 0);
    		this.display = display;
    		setOnClickListener(clickListener);
    		setOnLongClickListener(longClickListener);
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// The row root is cast to LinearLayout, so R.layout.log must have a LinearLayout root.
        	LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
        	setContent(view, position);
            
            return view;
        }
        
        private void setContent(LinearLayout view, int position) {
        	Cursor cursor = this.getCursor();
        	if(cursor != null) {
        		// The cursor is moved to the row being bound, and the view id is set to that
        		// position.
        		cursor.moveToPosition(position);
        		
        		view.setId(position);
        		ItemTag itemTag = new ItemTag(cursor.getInt(cursor.getColumnIndex("_id")),
        			cursor.getString(cursor.getColumnIndex("title")));
        		view.setTag(itemTag);
        		
        		String tmp = cursor.getString(cursor.getColumnIndex("title"));
        		((TextView)view.findViewById(R.id.title))
                    .setText(tmp);
        		tmp = cursor.getString(cursor.getColumnIndex("subtitle"));
        		if(tmp != null) {
        			((TextView)view.findViewById(R.id.title))
        		        .setText(tmp);
        		}
        		// Each row is first reset to a plain message: GIF hidden, left gravity, no
        		// drawable. Row views are recycled, so without this a row could keep the previous
        		// row's captcha or centered result.
        		tmp = cursor.getString(cursor.getColumnIndex("message"));
        		((GIFView)view.findViewById(R.id.gif))
        	        .setVisibility(View.GONE);
        		((TextView)view.findViewById(R.id.message))
    	            .setGravity(Gravity.LEFT);
        		((TextView)view.findViewById(R.id.message))
    		        .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        		((TextView)view.findViewById(R.id.message))
    	            .setText(tmp);
        		
        		tmp = cursor.getString(cursor.getColumnIndex("content"));
        		// Richer content is shown only for contributors. The content JSON is checked in
        		// the order message_html, message, captcha, and only the first key found is used.
        		if(JdCaptcha.isContributor) {
        			if(tmp != null && !tmp.equals("")) {
                		try {
        					JSONObject jsonObject = new JSONObject(tmp);
        					if(jsonObject.has("message_html")) {
        						((TextView)view.findViewById(R.id.message))
        				            .setText(Html.fromHtml(jsonObject.getString("message_html")));
        					}
        					else if(jsonObject.has("message")) {
        						((TextView)view.findViewById(R.id.message))
    					            .setText(jsonObject.getString("message"));
        					}
        					else if(jsonObject.has("captcha")) {
        						try {
        							// The captcha is Base64 image data. The leading bytes G, I, F
        							// are the GIF signature, so such images go to the GIFView; all
        							// others are decoded with BitmapFactory.
        							byte[] image = Base64.decode(jsonObject.getString("captcha"));
        							if(image.length > 3 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F') {
        								((GIFView)view.findViewById(R.id.gif)).setImage(image);
        								((GIFView)view.findViewById(R.id.gif)).setVisibility(View.VISIBLE);
        								
        							}
									else {
	        							Bitmap bitmap;
										bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
										// Images wider than half the display are scaled to half
										// the display width, with the height kept in proportion.
										// Example: on a display 1080 wide, an 800x300 bitmap has
										// 800 > 540, so it becomes 540 x (300*1080)/(800*2) = 202
										// after integer division. A null bitmap skips scaling and
										// is wrapped as is.
										if(display != null && bitmap != null &&
											bitmap.getWidth() > (display.getWidth() / 2)) {
											  Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
			    							      display.getWidth() / 2, (bitmap.getHeight() * display.getWidth()) / (bitmap.getWidth() * 2), true);
			    							((TextView)view.findViewById(R.id.message))
					    					    .setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(scaled), null, null);
										}
			    			    		else {
				    			    		((TextView)view.findViewById(R.id.message))
				    					        .setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(bitmap), null, null);
			    			    		}
									}
								} catch (IOException e) {
									Log.e("Fail to decode the image", e);
								}
        						// A result, when present, replaces the message text and is
        						// centered, so it appears under the image set as the top drawable.
        						if(jsonObject.has("result")) {
        							((TextView)view.findViewById(R.id.message))
    					                .setText(jsonObject.getString("result"));
        							((TextView)view.findViewById(R.id.message))
            			                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        						}
        					}
        				} catch (JSONException e) {
        					Log.e("Fail to parse the JSON string", e);
        				}
        			}
        		}        		
        		
        		// received holds seconds; it is turned into milliseconds and shown as the locale
        		// date followed by the time.
        		tmp = cursor.getString(cursor.getColumnIndex("received"));
        		DateFormat	dateFormat = DateFormat.getDateInstance();
        		String dateTime = dateFormat.format(new Date(Long.parseLong(tmp) * 1000));
        		dateFormat = DateFormat.getTimeInstance();
        		dateTime += " " + dateFormat.format(new Date(Long.parseLong(tmp) * 1000));
        		((TextView)view.findViewById(R.id.received))
    		        .setText(dateTime);
        		
        		tmp = cursor.getString(cursor.getColumnIndex("expire"));
        		// An expire of "0" shows the "never" string in green. Otherwise the expiry date
        		// and time are shown, in red once now is after them and in green before.
        		if(tmp.equals("0")) {
        			dateTime = Utilities.getString(LogsFragment.this.context, R.string.never);
            		((TextView)view.findViewById(R.id.expire))
        		        .setTextColor(Color.GREEN);
        		}
        		else {
	        		Time now = new Time();
	        		Time expire = new Time();
	        		now.setToNow();
	        		expire.set(Long.parseLong(tmp) * 1000);
	        		now.normalize(true);
	        		expire.normalize(true);
	        		dateFormat = DateFormat.getDateInstance();
	        		dateTime = dateFormat.format(new Date(Long.parseLong(tmp) * 1000));
	        		dateFormat = DateFormat.getTimeInstance();
	        		dateTime += " " + dateFormat.format(new Date(Long.parseLong(tmp) * 1000));
	        		if(now.after(expire)) {
	    				((TextView)view.findViewById(R.id.expire))
	    				    .setTextColor(Color.RED);
	    			}
	        		else {
	        			((TextView)view.findViewById(R.id.expire))
	    			        .setTextColor(Color.GREEN);
	        		}
        		}
        		((TextView)view.findViewById(R.id.expire))
        		    .setText(dateTime);
        		
        		// A served value above zero picks the logs_unread icon; zero or less picks
        		// logs_read.
        		if(cursor.getInt(cursor.getColumnIndex("served")) > 0) {
        			((ImageView)view.findViewById(R.id.served))
   			            .setImageResource(R.drawable.logs_unread);
        		}
        		else {
        			((ImageView)view.findViewById(R.id.served))
			            .setImageResource(R.drawable.logs_read);
        		}
        	}
        }
        
        /**
         * Click listener.
         */
    	View.OnClickListener clickListener = new View.OnClickListener() {
    		public void onClick(View view) {
    			// The tag set in setContent supplies the row id, and the row opens through the
    			// same launch path as the View dialog item.
    			ItemTag itemTag = (ItemTag)view.getTag();
    			int id;
    			
    			try {
    				id = (int)itemTag.getID();
    			    launchFromLogs(id);
    			}
    			catch(NumberFormatException e) {
    				Log.e("ID is not a number", e);
    			}
    		}
    	};
    	
        /**
         * Long click listener.
         */
    	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    		public boolean onLongClick(View view) {
    			// Stored in the fragment's itemTag rather than a local, because
    			// onItemClickListener and onDeleteClickListener read it after this method returns.
    			itemTag = (ItemTag)view.getTag();
    			
    			String[] items = new String[] {
        			Utilities.getString(LogsFragment.this.context, R.string.view) + "...",
        			Utilities.getString(LogsFragment.this.context, R.string.delete) + "..."
        		};
    			showDialog(113, itemTag.getTitle(), items, -1,
    				onItemClickListener, null, null);
    			
    			// Returning true consumes the long press, so the normal click does not fire as
    			// well.
    			return true;
    		}
    	};
    }
}
