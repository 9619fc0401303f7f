package com.dalnovik.controller;

import android.content.Context;
import android.os.Bundle;

import com.dalnovik.common.DataBaseObjects;

import fr.obrinor.jdcaptcha.DataBase;

/**
 * Class that represent a controller contents
 */
public class ControllerContents extends DataBaseObjects
{
  private int cid;


  /**
   * Constructor
   *
   * @param cid the ID of the controller
   */
  public ControllerContents(Context context, int cid)
  {
    super(context);
    
    // Without a parent, the parent filter 0 selects only the top-level entries.
    init(cid, 0);
  }


  /**
   * Constructor
   *
   * @param cid The id of the controller
   * @param pid The id of the parent
   */
  public ControllerContents(Context context, int cid, int pid)
  {
    super(context);
    
    init(cid, pid);
  }


  /**
   * Delete all the objects
   */
  public void clear()
  {
    Bundle parameters = new Bundle();

    // Only cid is used as the filter, so clear() deletes every entry of the controller, children
    // included, not just the rows at this level.
    parameters.putString("cid", String.valueOf(cid));

    delete(parameters);
  }


  /**
   * Return the controller ID
   *
   * @return The ID
   */
  public int getCID()
  {
    return cid;
  }
  

  /**
   * Get a ControllerContent object
   *
   * @param position The position
   * @return A ControllerContent object
   */
  public ControllerContent getControllerContent(int position)
  {
    return new ControllerContent(super.getContext(), super.getId(position));
  }


  /**
   * Initialisation
   *
   * @param cid The id of the controller
   * @param pid The id of the parent
   */
  private void init(int cid, int pid)
  {
    DataBase.ControllerContentTable database = new DataBase.ControllerContentTable();

    Bundle parameters = new Bundle();

    parameters.putString("cid", String.valueOf(cid));
    parameters.putString("parent", String.valueOf(pid));

    // The table is queried for rows matching both cid and parent.
    setTable(database, true, parameters);

    // The cid is kept for clear() and getCID().
    this.cid = cid;
  }
}
