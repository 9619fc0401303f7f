/*
 * Supplies a pager with fragments built from an ordered list of tab descriptions, each naming a
 * fragment class, its argument bundle, a title and an optional horizontal-scroll id. Tabs are
 * found by name and can be added at the end, before or after another named tab, or removed. A
 * tab's list position is the id returned to callers. Fragments are created on demand in getItem
 * from the stored class name and arguments, so setContext must be called before the pager requests
 * pages.
 */
package com.dalnovik.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalnovik.ui.TabHost;
import com.dalnovik.ui.ViewPager;

import java.util.ArrayList;

public class TabsAdapter extends FragmentStatePagerAdapter {

	/**
	 * Immutable record of one tab: name is the lookup key, title is the page title, and a null
	 * horizontalScrollID means the tab has no horizontal scroll.
	 */
	public class TabInfo {
		private final String		name;
		private final String		title;
		private final Class<?>		clss;
		private final Bundle		args;
		private final Integer	horizontalScrollID;

		TabInfo(String _name, String _title, Class<?> _class, Bundle _args, Integer _horizontalScrollID) {
			name = _name;
			title = _title;
			clss = _class;
			args = _args;
			horizontalScrollID = _horizontalScrollID;
		}

		public Class<?> getClss() {
			return clss;
		}
	}

	private Context								context;
	private final ArrayList<TabInfo>	tabsArray	= new ArrayList<TabInfo>();

	public TabsAdapter(FragmentManager fm) {
		super(fm);
	}

	public int addTab(String name, String title, Class<?> clss, Bundle args, Integer horizontalScrollID) {
		if (args == null) {
			args = new Bundle();
		}
		// The caller's bundle is changed in place so the created fragment can read its title under
		// this key.
		args.putString("commonFragmentName", title);

		TabInfo info = new TabInfo(name, title, clss, args, horizontalScrollID);
		int id = tabsArray.size();
		tabsArray.add(info);
		notifyDataSetChanged();
		return id;
	}

	public int addTabAfter(String name, String nameAfter, String title, Class<?> clss, Bundle args, Integer horizontalScrollID) {
		if (args == null) {
			args = new Bundle();
		}
		args.putString("commonFragmentName", title);

		int id = tabsArray.size();
		TabInfo info;
		// The loop has no break, so if several tabs share nameAfter the new tab goes after the
		// last of them; with no match id stays at size and the tab is appended.
		for (int i = 0; i < tabsArray.size(); i++) {
			info = tabsArray.get(i);
			if (nameAfter.equals(info.name)) {
				id = i + 1;
			}
		}
		info = new TabInfo(name, title, clss, args, horizontalScrollID);
		tabsArray.add(id, info);
		notifyDataSetChanged();
		return id;
	}

	public int addTabBefore(String name, String nameBefore, String title, Class<?> clss, Bundle args, Integer horizontalScrollID) {
		if (args == null) {
			args = new Bundle();
		}
		args.putString("commonFragmentName", title);

		int id = tabsArray.size();
		TabInfo info;
		for (int i = 0; i < tabsArray.size(); i++) {
			info = tabsArray.get(i);
			if (nameBefore.equals(info.name)) {
				id = i;
			}
		}
		info = new TabInfo(name, title, clss, args, horizontalScrollID);
		tabsArray.add(id, info);
		notifyDataSetChanged();
		return id;
	}

	@Override
	public int getCount() {
		return tabsArray.size();
	}

	public int getHorizontaScrollID(int position) {
		TabInfo info = tabsArray.get(position);
		// Tabs without a scroll id report 0.
		return info.horizontalScrollID != null ? info.horizontalScrollID : 0;
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = tabsArray.get(position);
		return Fragment.instantiate(context, info.clss.getName(), info.args);
	}

	@Override
	public int getItemPosition(Object object) {
		int ret = tabsArray.indexOf(object);
		// Objects not in the list report POSITION_NONE, which tells the pager that the page is
		// gone.
		return (ret < 0) ? POSITION_NONE : ret;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		TabInfo info = tabsArray.get(position);
		return info.title;
	}

	public int getTab(String name) {
		// Returns getCount() rather than -1 when no tab has that name; removeTab relies on this
		// sentinel.
		int ret = getCount();
		for (int i = 0; i < getCount(); i++) {
			TabInfo info = tabsArray.get(i);
			if (info.name.equals(name)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	public String getTabName(int id) {
		TabInfo info = tabsArray.get(id);
		return info.name;
	}

	public String[] getTitles() {
		String[] names = new String[tabsArray.size()];
		for (int i = 0; i < tabsArray.size(); i++) {
			names[i] = tabsArray.get(i).title;
		}
		return names;
	}

	public TabInfo getTabInfo(int position) {
		if (position >= 0 && position < getCount()) {
			return tabsArray.get(position);
		}
		return null;
	}

	public boolean hasHorizontalScroll(int position) {
		TabInfo info = getTabInfo(position);
		return info != null && info.horizontalScrollID != null;
	}

	public int removeTab(TabHost tabs, ViewPager pager, String name) {
		int id = getTab(name);

		if (id != getCount()) {
			String currentTabName = pager.getCurrentTabName();
			// The pager is detached while the entry is removed and reattached afterwards so it
			// reads the shortened list; the previously current tab is then reselected by name
			// unless it was the one removed.
			pager.setAdapter(null);
			tabsArray.remove(id);
			pager.setAdapter(this);
			if (!currentTabName.equals(name)) {
				pager.setCurrentItem(currentTabName);
			}
			tabs.notifyDataSetChanged();
		} else {
			id = -1;
		}
		return id;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
