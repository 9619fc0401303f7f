/*
 * Reads the controller table through the content resolver into one cursor and offers its rows as
 * Controller objects, as JSON for export and import, and through a spinner adapter. setAll or
 * setAllEnabled must run before getCount, getController or getSpinnerAdapter return rows, and
 * close releases the cursor. Export queries all rows, turns each into a JSON object in an array
 * and then closes the cursor. Import builds each Controller from its "_id" and loads the matching
 * JSON object into it.
 */
package com.dalnovik.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.dalnovik.common.DataBaseObjects;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.DataBase;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class Controllers extends DataBaseObjects
  {
  // Variables membres
  private Cursor cursor;

  // Constructeur
  public Controllers(Context context)
    {
    super(context);
    DataBase.ControllerTable controllerTable = new DataBase.ControllerTable();
    setTable(controllerTable, false);
    }

  public void close()
    {
    // Checks for null first, so it can be called again after the cursor has gone.
    if (cursor != null) cursor.close();
    cursor = null;
    }

  public JSONArray exportToJSONArray()
    {
    JSONArray returnValue = null;

    // Export always runs its own query for all rows, whatever was queried earlier, and closes the
    // cursor at the end.
    setAll();
    try
      {
      returnValue = new JSONArray();
      for (int i = 0; i < getCount(); i++)
        {
        Controller controller = getController(i);
        // The array index equals the cursor position, so the array keeps the title order.
        returnValue.put(i, controller.exportToJSONObject());
        }
      }
    catch (JSONException e)
      {
      Log.e("Fail to create JSON Array", e);
      // Any JSON error discards the whole array, so exportToString returns null.
      returnValue = null;
      }
    close();
    return returnValue;
    }

  @Override
  public String exportToString()
    {
    JSONArray json = exportToJSONArray();
    return json == null ? null : json.toString();
    }

  @Override
  public int getCount()
    {
    // Zero before setAll or setAllEnabled, and after close.
    return cursor != null ? cursor.getCount() : 0;
    }

  public Controller getController(int position)
    {
    // Null when no cursor is open.
    return cursor != null ? new Controller(getContext(), cursor, position) : null;
    }

  public SpinnerAdapter getSpinnerAdapter()
    {
    // Passes the current cursor, so setAll or setAllEnabled must have run; the adapter uses it
    // without a null check.
    return new ControllerAdapter(cursor);
    }

  public boolean importFromJSONArray(JSONArray json)
    {
    // Starts true, so an empty array counts as a success; each failure clears it, but the loop
    // goes on with the next entry.
    boolean returnValue = true;
    for (int i = 0; i < json.length(); i++)
      {
      try
        {
        // Each entry needs an integer "_id"; a missing one throws JSONException and counts as a
        // failure.
        Controller controller = new Controller(getContext(), json.getJSONObject(i).getInt("_id"));
        returnValue &= controller.importFromJSONObject(json.getJSONObject(i));
        }
      catch (JSONException e)
        {
        returnValue = false;
        Log.e("Fail to parse JSON array", e);
        }
      }
    // Closes any cursor left open by an earlier query.
    close();
    return returnValue;
    }

  @Override
  public boolean importFromString(String json)
    {
    boolean returnValue = true;
    try
      {
      JSONArray list = new JSONArray(json);

      returnValue &= importFromJSONArray(list);
      }
    catch (JSONException e)
      {
      Log.e("Fail to parse JSON string", e);
      // Text that is not a JSON array fails here before any entry is imported.
      returnValue = false;
      }

    return returnValue;
    }

  public void setAll()
    {
    // Every controller, sorted by title; the result replaces the cursor field.
    cursor = getContext().getContentResolver().query(
            table.getContentIdUriBase(),
            DataBase.ControllerTable.COLUMNS_LIST,
            null,
            null,
            "title asc");
    }

  public void setAllEnabled()
    {
    // The same query, limited to rows whose enabled column is 1.
    cursor = getContext().getContentResolver().query(
            table.getContentIdUriBase(),
            DataBase.ControllerTable.COLUMNS_LIST,
            "enabled=1",
            null,
            "title asc");
    }

  // Classes privées
  private class ControllerAdapter implements SpinnerAdapter
    {
    // Variables membres
    private Cursor cursor;

    // Constructeur
    public ControllerAdapter(Cursor cursor)
      {
      this.cursor = cursor;
      }

    // Métodes de la super super classe
    @Override
    public int getCount()
      {
      // Uses the cursor directly, so it must not be null.
      return cursor.getCount();
      }

    @Override
    public Object getItem(int position)
      {
      return new Controller(getContext(), cursor, position);
      }

    @Override
    public long getItemId(int position)
      {
      cursor.moveToPosition(position);
      // Ids are the table's _id values, which is why hasStableIds returns true.
      return cursor.getLong(cursor.getColumnIndex("_id"));
      }

    @Override
    public int getItemViewType(int position)
      {
      return 0;
      }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
      {
      // The closed spinner and its drop-down show the same row layout.
      return getDropDownView(position, convertView, parent);
      }

    @Override
    public int getViewTypeCount()
      {
      return 1;
      }

    @Override
    public boolean hasStableIds()
      {
      return true;
      }

    @Override
    public boolean isEmpty()
      {
      // Always reports non-empty, even for a cursor with no rows.
      return false;
      }

    /**
     * Observers are not kept, so a spinner is never told that the data changed.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
      {
      }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
      {
      }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
      {
      cursor.moveToPosition(position);
      View returnValue;
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A new view is inflated on each call and convertView is not reused.
      returnValue = inflater.inflate(R.layout.controller, null);
      returnValue.setBackgroundColor(0x44000000);
      // Reuses the list row layout with the enable checkbox hidden.
      returnValue.findViewById(R.id.enabled).setVisibility(View.GONE);
      ((TextView) returnValue.findViewById(R.id.title)).setCustomText(cursor.getString(cursor.getColumnIndex("title")));
      // Parses the row's configuration column together with the preferences to get the client and
      // host for the description.
      Controller.Configuration configuration = new Controller.Configuration(
              cursor.getString(cursor.getColumnIndex("configuration")),
              getPreferences());
      ((TextView) returnValue.findViewById(R.id.description)).setCustomText(Utilities.getString(
              getContext(),
              R.string._on_,
              configuration.getClient(),
              configuration.getHost()));
      returnValue.findViewById(R.id.title).setFocusable(false);
      returnValue.findViewById(R.id.title).setClickable(false);
      returnValue.findViewById(R.id.description).setFocusable(false);
      returnValue.findViewById(R.id.description).setClickable(false);
      returnValue.setFocusable(false);
      returnValue.setClickable(false);
      return returnValue;
      }

    }

  }
