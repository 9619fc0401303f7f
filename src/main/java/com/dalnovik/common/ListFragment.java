/*
 * Base list fragment that reads its name from the arguments, styles the list divider and holds one
 * of two adapter kinds. Dialogs, progress, error dialogs and service messages are passed to the
 * host activity, which is cast to FragmentActivity, so any other host throws ClassCastException.
 * The fragment name is added to error dialog titles.
 */
package com.dalnovik.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;

public class ListFragment extends android.support.v4.app.ListFragment {

	/**
	 * Read from the "commonFragmentName" argument; stays null when there are no arguments.
	 */
	private String fragmentName;

	/**
	 * Setting one adapter replaces the list adapter, but the other field keeps its old value.
	 */
	private ArrayAdapter<?> arrayAdapter;
	private SimpleCursorAdapter simpleCursorAdapter;
	protected Context context;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set here; getContext fills it in lazily if it is asked for before this runs.
		context = getActivity();
		Bundle arguments = getArguments();
		if (arguments != null) {
			fragmentName = arguments.getString("commonFragmentName");
		}

		ListView listView = getListView();
		// Draws a 1-pixel divider using the gradient drawable.
		listView.setDivider(getResources().getDrawable(R.drawable.gradient));
		listView.setDividerHeight(1);
	}

	public ArrayAdapter<?> getArrayAdapter() {
		return arrayAdapter;
	}

	public SimpleCursorAdapter getCursorAdapter() {
		return simpleCursorAdapter;
	}

	/**
	 * Static delegate, so it works without an attached activity.
	 */
	public static Preferences getPreferences() {
		return FragmentActivity.getPreferences();
	}

	public void setArrayAdapter(ArrayAdapter<?> adapter) {
		arrayAdapter = adapter;
		setListAdapter(arrayAdapter);
	}

	public void setCursorAdapter(SimpleCursorAdapter adapter) {
		simpleCursorAdapter = adapter;
		setListAdapter(simpleCursorAdapter);
	}

	protected void dismissProgressDialog() {
		FragmentActivity.dismissProgressDialog();
	}

	public Context getContext() {
		if (context == null) {
			context = getActivity();
		}
		return context;
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	protected void parseResponse(Bundle data) {
	}

	protected void reloadAll() {
		((FragmentActivity) getActivity()).reloadAll();
	}

	protected boolean sendService(int service, Bundle bundle) {
		return ((FragmentActivity) getActivity()).sendService(service, bundle);
	}

	protected boolean sendService(int service, Bundle bundle,
			ListFragment fragment) {
		return ((FragmentActivity) getActivity()).sendService(service, bundle,
				fragment);
	}

	protected ContextFragmentDialog showDialog(int fragmentID, int titleID,
			SpinnerAdapter adapter, DialogInterface.OnClickListener listener) {
		return ((FragmentActivity) getActivity()).showDialog(fragmentID,
				titleID, adapter, listener);
	}

	protected ContextFragmentDialog showDialog(int fragmentID, int titleID,
			String[] items, long id, DialogInterface.OnClickListener doTitle,
			DialogInterface.OnClickListener okListener, View.OnClickListener refreshListener) {
		return ((FragmentActivity) getActivity()).showDialog(fragmentID,
				titleID, items, id, doTitle, okListener, refreshListener);
	}

	protected ContextFragmentDialog showDialog(int fragmentID, String title,
			String[] items, long id, DialogInterface.OnClickListener doTitle,
			DialogInterface.OnClickListener okListener, View.OnClickListener refreshListener) {
		return ((FragmentActivity) getActivity()).showDialog(fragmentID, title,
				items, id, doTitle, okListener, refreshListener);
	}

	/**
	 * A resourceID of 0 is the default; no message data is passed.
	 */
	protected void showErrorDialog(int messageID) {
		showErrorDialog(messageID, 0);
	}

	protected void showErrorDialog(int messageID, int resourceID) {
		showErrorDialog(messageID, resourceID, null, null);
	}

	protected void showErrorDialog(int messageID, int resourceID,
			String[] messageData, String[] messageTab) {
		// The fragment name, messageID and resourceID are passed in that order to the activity's
		// static error dialog.
		FragmentActivity.showErrorDialog(fragmentName, messageID, resourceID,
				messageData, messageTab);
	}

	/**
	 * Casts the host the same way as the other delegates; fails if the fragment is detached.
	 */
	protected void showProgressDialog(int titleID) {
		((FragmentActivity) getActivity()).showProgressDialog(titleID);
	}

}
