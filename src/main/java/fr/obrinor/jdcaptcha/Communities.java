/*
 * List of community rows backed by CommunityTable; getCommunity turns a list position into a
 * loaded Community, or null when the position has no id.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;

import com.dalnovik.common.DataBaseObjects;

public class Communities extends DataBaseObjects {

	public Communities(Context context) {
		super(context);
		
		setTable(new DataBase.CommunityTable(), true);
	}

	public Community getCommunity(int position) {
		int internalID = getId(position);
		
		return (internalID < 0) ? null : new Community(getContext(), internalID);
	}
}
