/*
 * Serves as the base callback for App's HTTP and dialog helpers; callers subclass it and override
 * only the hooks they need. A response body reaches onMessage, which parses it as a JSON object,
 * keeps it in a field and calls onJSONObject. The getJSON helpers then read from that stored
 * object and return the given default when a key is absent or has the wrong type.
 */
package com.evvino.application;

import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringHandler
{
    /**
     * Null until onMessage first runs, so the getJSON helpers are meant to be called during or
     * after onJSONObject.
     */
    private JSONObject jsonObject;

    /**
     * Returning null makes App decode the body as UTF-8.
     */
    public String onCharset()
    {
        return null;
    }

    public void onMessage(java.lang.String _msg)
    {
        try
        {
            jsonObject = new JSONObject(_msg);
            onJSONObject(jsonObject);
        }
        catch (JSONException e)
        {
            // A JSONException thrown by an onJSONObject override also lands here. In both cases
            // the stored object becomes empty, so later reads return their defaults.
            Log.e("com.evvino", "onMessage JSON Err", e);
            jsonObject = new JSONObject();
        }
    }

    public void onJSONObject(JSONObject jsonObj) throws JSONException
    {

    }

    protected JSONArray getJSONArray(String _name)
    {
        JSONArray jsonArray = null;
        try
        {
            jsonArray = jsonObject.has(_name) ? jsonObject.getJSONArray(_name) : new JSONArray();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    protected int getJSONInt(String _name)
    {
        return getJSONInt(_name, 0);
    }

    public int getJSONInt(String _name, int _d)
    {
        try
        {
            return jsonObject.has(_name) ? jsonObject.getInt(_name) : _d;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return _d;
        }
    }

    /**
     * Reads _name2 inside the object stored at _name; for example, {"a":{"b":5}} with ("a","b",0)
     * gives 5, while a missing "a" or "b" gives 0.
     */
    public int getJSONInt(String _name, String _name2, int _d)
    {
        try
        {
            return jsonObject.has(_name) && jsonObject.getJSONObject(_name).has(_name2) ? jsonObject
                    .getJSONObject(_name).getInt(_name2) : _d;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return _d;
        }
    }

    public String getJSONString(String _name)
    {
        return getJSONString(_name, "");
    }

    public String getJSONString(String _name, String _d)
    {
        try
        {
            return jsonObject.has(_name) ? jsonObject.getString(_name) : _d;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return _d;
        }
    }

    public boolean getJSONBoolean(String _name, boolean _d)
    {
        try
        {
            return jsonObject.has(_name) ? jsonObject.getBoolean(_name) : _d;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return _d;
        }
    }

    public void onErr(java.lang.String _url)
    {
        Log.e("com.evvino", "httpget Err Url=" + _url);
    }

    public void onOK()
    {

    }

    public void onFileOK(String _url, File _file)
    {

    }

    public void onCancel()
    {

    }


}
