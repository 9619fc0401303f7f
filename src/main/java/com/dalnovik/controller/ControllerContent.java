package com.dalnovik.controller;

import android.content.Context;

import com.dalnovik.common.DataBaseObject;

import fr.obrinor.jdcaptcha.DataBase;

/**
 * Class that represent a content entry of a controller
 */
public class ControllerContent extends DataBaseObject
{
  /**
   * Constructor
   *
   * @param context The application context
   * @param id The ID of the content
   */
  public ControllerContent(Context context, int id)
  {
    super(context);

    DataBase.ControllerContentTable database = new DataBase.ControllerContentTable();

    super.setTable(database, id);
  }


  @Override
  protected void init()
  {
    // Every column gets a default before super.init(), so a new entry has no unset fields. Counts
    // and sizes are kept as text.
    setCID(0);
    setDownloaded("0");
    setDownloadsCount("0");
    setHost("");
    setJID("");
    setName("");
    setParent(0);
    setRunningDownloadsCount("0");
    setSize("0");
    setSpeed("0");
    setStatus("");

    super.init();
  }


  /**
   * Get the contents of this content
   *
   * @return A ControllerContents object
   */
  public ControllerContents getChilds()
  {
    // The children are the rows with the same controller ID whose parent is this entry's ID.
    return new ControllerContents(super.getContext(), getCID(), super.getID());
  }
  
  
  /**
   * Get the controller ID
   * 
   * @return The controller ID
   */
  public int getCID()
  {
    return super.getInt("cid");
  }


  /**
   * Get downloaded data
   *
   * @return Downloaded data
   */
  public String getDownloaded()
  {
    return super.getString("downloaded");
  }


  /**
   * Get the downloads count
   *
   * @return The downloads count
   */
  public String getDownloadsCount()
  {
    return super.getString("downloads");
  }


  /**
   * Return the host
   *
   * @return The host
   */
  public String getHost()
  {
    return super.getString("host");
  }


  /**
   * Get the JDownloader ID
   * 
   * @return The JDownloader ID
   */
  public String getJID()
  {
    return super.getString("jid");
  }


  /**
   * Get the name
   *
   * @return The name
   */
  public String getName()
  {
    return super.getString("name");
  }


  /**
   * Get the running downloads count
   *
   * @return The running downloads count
   */
  public String getRunningDownloadsCount()
  {
    return super.getString("runningDownloads");
  }
  

  /**
   * Return the size
   *
   * @return The size
   */
  public String getSize()
  {
    return super.getString("size");
  }
  

  /**
   * Return the speed
   *
   * @return The speed
   */
  public String getSpeed()
  {
    return super.getString("speed");
  }


  /**
   * Return the status
   *
   * @return The status
   */
  public String getStatus()
  {
    return super.getString("status");
  }


  /**
   * Set the controller ID
   * 
   * @param cid the CID to set
   */
  public void setCID(int cid)
  {
    // The controller and parent IDs are stored as decimal text.
    super.set("cid", String.valueOf(cid));
  }


  /**
   * Set the downloaded data
   *
   * @param data The downloaded data
   */
  public void setDownloaded(String data)
  {
    super.set("downloaded", data);
  }


  /**
   * Set the downloads count
   *
   * @param downloadsCount The downloads count
   */
  public void setDownloadsCount(String downloadsCount)
  {
    super.set("downloads", downloadsCount);
  }


  /**
   * Set the host
   *
   * @param host The host
   */
  public void setHost(String host)
  {
    super.set("host", host);
  }


  /**
   * Set the JDownloader ID
   * 
   * @param jid the JDownloader ID to set
   */
  public void setJID(String jid)
  {
    super.set("jid", jid);
  }


  /**
   * Set the name
   *
   * @param name The name
   */
  public void setName(String name)
  {
    super.set("name", name);
  }


  /**
   * Set the parent ID
   * 
   * @param pid the parent ID
   */
  public void setParent(int pid)
  {
    // Parent 0 is the value ControllerContents uses for top-level entries of a controller.
    super.set("parent", String.valueOf(pid));
  }


  /**
   * Set the running downloads count
   *
   * @param runningDownloadsCount The running downloads count
   */
  public void setRunningDownloadsCount(String runningDownloadsCount)
  {
    super.set("runningDownloads", runningDownloadsCount);
  }
  

  /**
   * Set the size
   *
   * @param size The size
   */
  public void setSize(String size)
  {
    super.set("size", size);
  }
  

  /**
   * Set the speed
   *
   * @param speed The speed
   */
  public void setSpeed(String speed)
  {
    super.set("speed", speed);
  }


  /**
   * Set the status
   *
   * @param status The status
   */
  public void setStatus(String status)
  {
    super.set("status", status);
  }
}
