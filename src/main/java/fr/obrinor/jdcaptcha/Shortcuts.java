/*
 * Answers a launcher's request to create a home-screen shortcut by showing categories of shortcut
 * entries from a layout. One placeholder entry per category is expanded into an entry for each
 * stored controller. Tapping an entry builds a launch intent from the entry's type and extra,
 * returns it with the entry's title and icon as the activity result, and closes the screen. Any
 * other way of launching the activity closes it at once.
 */
package fr.obrinor.jdcaptcha;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.controller.AddLinks;
import com.dalnovik.controller.Controller;
import com.dalnovik.controller.Controllers;
import com.dalnovik.scheduler.SchedulerExecute;
import com.dalnovik.ui.ShortcutCategory;
import com.dalnovik.ui.ShortcutView;

public class Shortcuts extends FragmentActivity {
	/**
	 * Turns the tapped ShortcutView into the launcher's result: a launch intent chosen by the
	 * view's type, plus its title and icon resource, and then closes the activity.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ShortcutView shortcut = (ShortcutView)v;
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			
			// Type 0 opens the main screen on the tab named by the extra. Types 1 and 2 pass the
			// extra to ShortcutsExecute as "action" or to SchedulerExecute as "id". Type 3
			// supports only the "add_links" extra. Any other type or extra leaves no target class
			// on the intent.
			switch(shortcut.getType()) {
			case 0:
				shortcutIntent.setClass(getApplicationContext(), JdCaptcha.class);
				shortcutIntent.putExtra("tab", shortcut.getExtra());
				break;
				
			case 1:
				shortcutIntent.setClass(getApplicationContext(), ShortcutsExecute.class);
				shortcutIntent.putExtra("action", shortcut.getExtra());
				break;
				
			case 2:
				shortcutIntent.setClass(getApplicationContext(), SchedulerExecute.class);
				shortcutIntent.putExtra("id", shortcut.getExtra());
				break;
				
			case 3:
				if(shortcut.getExtra().equals("add_links")) {
					shortcutIntent.setClass(getApplicationContext(), AddLinks.class);
				}
				break;
			}
			
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.getTitle());
			// The icon is passed as a resource reference resolved against this app's package, not
			// as a bitmap.
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), shortcut.getIconID());
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	
	
	@Override
	public void initUI() {
		// Every child of the list is cast to ShortcutCategory, so the layout must hold only
		// categories there.
		LinearLayout l = (LinearLayout)findViewById(R.id.list);
		ShortcutCategory sc;
		ShortcutView view;
		
		for(int i=0; i<l.getChildCount(); i++) {
			sc = (ShortcutCategory)l.getChildAt(i);
			sc.setOnShortcutClickListener(onClickListener);
			
			for(int j=0; j<sc.getShortcutCount(); j++) {
				view = sc.getShortcutAt(j);
				
				// Placeholder entry expanded into one shortcut per controller
				if(view.getExtra().equals("controller_")) {
					Controllers controllers = new Controllers(context);
					controllers.setAllEnabled();
					
					int cc = controllers.getCount();
					Controller controller;
					
					for(int z=0; z<cc; z++) {
						controller = controllers.getController(z);
						view = new ShortcutView(sc.getContext());
						view.setExtra("controller_"+controller.getID());
						view.setIcon(R.drawable.ic_launcher);
						view.setSummary(Utilities.getString(context, R.string.jdcaptcha_shortcut, controller.getTitle()));
						view.setTitle(controller.getTitle());
						view.setType(0);

						// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
						sc.addShortcut(view, j+1+z, new ViewGroup.LayoutParams(-1, -2));
						
						Log.v("add new shortcut");
					}
					
					controllers.close();
					
					// The break stops scanning this category once it has grown, so only the
					// category's first placeholder is expanded.
					break;
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String action = null;
		
		if(intent != null) {
			action = intent.getAction();
		}
		
		// Only a launcher request to create a shortcut shows the list; any other launch closes the
		// activity without setting a result.
		if(action == null || !action.equals("android.intent.action.CREATE_SHORTCUT")) {
			finish();
			return;
		}
		
		setContentView(R.layout.shortcuts);
		setTitle(Utilities.getString(context, R.string.shortcuts));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shortcuts_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
		
		switch(item.getItemId()) {
		// Cancel closes the screen without setting a result, so no shortcut is returned to the
		// launcher.
		case R.id.cancel:
			finish();
			success = true;
			break;
			
		default:
			success = super.onOptionsItemSelected(item);
		}
		
		return success;
	}
}
