/*
 * A list preference whose entries and values come from DownloadService for this preference's
 * ringtone type. Clicking opens a single-choice dialog through the preferences activity, with the
 * stored value preselected. Picking a row stops any playing preview and plays that ringtone.
 * Confirming stops playback, stores the chosen value and refreshes. currentItem and ringtone are
 * shared by these listeners and survive between openings.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.dalnovik.common.ContextFragmentDialog;

import fr.obrinor.jdcaptcha.DownloadService;
import fr.obrinor.jdcaptcha.PreferencesActivity;

public class RingtonePreference extends ListPreference {

	private ContextFragmentDialog contextFragmentDialog;
	/**
	 * -1 until first resolved. A row picked without confirming stays selected the next time the
	 * dialog opens.
	 */
	private int currentItem;
	private Ringtone ringtone;

	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			PreferencesActivity activity = PreferencesActivity.getInstance();

			if (activity != null) {
				// The stored value is looked up only on the first opening.
				if (currentItem < 0) {
					setCurrentItem();
				}
				contextFragmentDialog = activity.showDialog(
						113, getTitle(),
						getEntries(), currentItem, onItemClickListener,
						onOkClickListener, null);
				setInputParams(contextFragmentDialog);
			}
		}
	};

	DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (contextFragmentDialog != null) {
				String[] ringtones = getEntryValues();
				if (ringtones != null) {
					// The pick is recorded at once; it is stored only when the OK listener runs.
					currentItem = which;
					// The previous preview is stopped first, so at most one ringtone plays.
					if (ringtone != null) {
						if (ringtone.isPlaying()) {
							ringtone.stop();
						}
					}
					ringtone = RingtoneManager.getRingtone(getContext(),
							Uri.parse(ringtones[which]));
					ringtone.play();
				}
			}
		}
	};

	DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			String[] ringtones = getEntryValues();

			if (ringtone != null) {
				if (ringtone.isPlaying()) {
					ringtone.stop();
				}
			}

			// Only an index inside the values array is stored; -1 stores nothing.
			if (currentItem >= 0 && currentItem < ringtones.length) {
				setString(ringtones[currentItem]);
			}

			// The refresh runs whether or not a value was stored.
			RingtonePreference.this.refresh();
		}
	};

	public RingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setType(TYPE_RINGTONE);
		currentItem = -1;
		ringtone = null;
	}

	public RingtonePreference(Context context) {
		super(context);
		setType(TYPE_RINGTONE);
		currentItem = -1;
		ringtone = null;
	}

	public static String getRingtone(int type, int index) {
		String[] ringtones = getRingtones(type);
		
		// An index of -1 or one equal to the length returns null.
		if (index >= 0 && index < ringtones.length) {
			return ringtones[index];
		}
		
		return null;
	}
	
	public static String getRingtoneValue(int type, int index) {
		String[] ringtones = getRingtonesValues(type);
		
		if (index >= 0 && index < ringtones.length) {
			return ringtones[index];
		}
		
		return null;
	}
	
	public static String[] getRingtones(int type) {
		return DownloadService.getRingtones(type);
	}

	public static String[] getRingtonesValues(int type) {
		return DownloadService.getRingtonesValues(type);
	}

	@Override
	public String[] getEntries() {
		return getRingtones(getRingtoneType());
	}

	@Override
	public String[] getEntryValues() {
		return getRingtonesValues(getRingtoneType());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		setOnClickListener(onClickListener);

		refresh();
	}

	/**
	 * Values {a, b, c} with "b" stored give 1, and an unmatched stored value gives 0. A null
	 * values array leaves currentItem at -1.
	 */
	private void setCurrentItem() {
		String[] items = getEntryValues();
		String currentValue = getString();

		if (items != null) {
			int i;
			for (i = 0; i < items.length; i++) {
				if (items[i].equals(currentValue)) {
					currentItem = i;
					break;
				}
			}

			// The loop ends early only on a match, so i below the length means the value was
			// found.
			if (currentItem >= 0 && i != items.length) {
				return;
			}

			currentItem = 0;
		}
	}

}
