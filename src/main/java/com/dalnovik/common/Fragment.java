/*
 * Base fragment that forwards dialogs, service requests and reloads to its hosting activity. That
 * activity must be a FragmentActivity, since the forwarding calls cast getActivity() to it.
 * onCreate keeps the activity as context, reads the fragment name from the arguments under
 * FRAGMENT_NAME and closes the progress dialog. The name is later passed along with error dialogs.
 * parseResponse is an empty hook that subclasses can override.
 */
package com.dalnovik.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import fr.obrinor.jdcaptcha.Preferences;

public class Fragment extends android.support.v4.app.Fragment
{
	/*
	 * Methods
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // context is set only here, so it stays null until onCreate has run.
        this.context = this.getActivity();
        Bundle arguments = this.getArguments();
        if (arguments != null)
        	this.fragmentName = arguments.getString(Fragment.FRAGMENT_NAME);
        // Every creation closes the progress dialog through FragmentActivity's static method.
        dismissProgressDialog();
    }

	public static Preferences getPreferences()
	{
		// This method is static, so it works without a fragment instance and goes straight to
		// FragmentActivity.
		return FragmentActivity.getPreferences();
	}

	protected void dismissProgressDialog()
	{
		FragmentActivity.dismissProgressDialog();
	}
	
	protected void parseResponse(Bundle response)
	{
	}

	protected void reloadAll()
	{
		((FragmentActivity)this.getActivity()).reloadAll();
	}

	protected boolean sendService(int idService, Bundle extras)
	{
		return ((FragmentActivity)this.getActivity()).sendService(idService, extras);
	}
	
	protected boolean sendService(int idService, Bundle extras, Fragment fragment)
	{
		return ((FragmentActivity)this.getActivity()).sendService(idService, extras, fragment);
	}
	
	protected ContextFragmentDialog showDialog(int type, int titleResourceID, View.OnClickListener onPositiveClickListener)
	{
		return ((FragmentActivity)this.getActivity()).showDialog(type, titleResourceID, onPositiveClickListener);
	}
	
	protected ContextFragmentDialog showDialog(int type, String title, int valueNumeric, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener)
	{
		// The string list and two of the listener slots are passed as null; only the numeric value
		// and the positive and negative listeners are forwarded.
		return ((FragmentActivity)this.getActivity()).showDialog(type, title, null, valueNumeric, null, onPositiveClickListener, null, onNegativeClickListener);
	}

	protected ContextFragmentDialog showDialog(int type, String title, String[] value, long valueLong, DialogInterface.OnClickListener onItemClickListener, DialogInterface.OnClickListener defaultOnClickListener, View.OnClickListener onPositiveClickListener)
	{
		return ((FragmentActivity)this.getActivity()).showDialog(type, title, value, valueLong, onItemClickListener, defaultOnClickListener, onPositiveClickListener);
	}

	protected ContextFragmentDialog showDialog(int type, int titleResourceID, String[] value, long valueLong, DialogInterface.OnClickListener onItemClickListener, DialogInterface.OnClickListener defaultOnClickListener, View.OnClickListener onPositiveClickListener)
	{
		return ((FragmentActivity)this.getActivity()).showDialog(type, titleResourceID, value, valueLong, onItemClickListener, defaultOnClickListener, onPositiveClickListener);
	}

	protected void showErrorDialog(int extraMsgId)
	{
		// Passes 0 as the URL id and no format arguments.
		this.showErrorDialog(extraMsgId, 0);
	}
	
	protected void showErrorDialog(int extraMsgId, int urlId)
	{
		showErrorDialog(extraMsgId, urlId, null, null);
	}
	
	protected void showErrorDialog(int extraMsgId, int urlId, String[] extraMsgObjects, String[] urlObjects)
	{
		// fragmentName is null when the fragment was created without arguments.
		FragmentActivity.showErrorDialog(this.fragmentName, extraMsgId, urlId, extraMsgObjects, urlObjects);
	}

	protected void showProgressDialog(int titleResourceID)
	{
		((FragmentActivity)this.getActivity()).showProgressDialog(titleResourceID);
	}
	
	/*
	 * Attributes
	 */
	protected Context context;
	private String fragmentName;
	/**
	 * Argument key under which onCreate reads the fragment name.
	 */
	public static final String FRAGMENT_NAME = "commonFragmentName";
}
