/*
 * Static helpers for input checks and JSON arrays: guid format, 14-character uppercase ids, and
 * copying a JSONArray without one index.
 */
package org.velvoza.vgjr;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

class Util
{
	static boolean IsValidGUID(String guid)
	{
		// Null is rejected first; otherwise this requires the 8-4-4-4-12 hex groups, in either
		// case.
		return (guid != null) && Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}", guid);
	}

	static boolean IsValidID(String id)
	{
		return (id != null) && Pattern.matches("[A-Z0-9]{14}", id);
	}

	/**
	 * Returns a new array and leaves the input unchanged; an index outside 0..length-1 throws.
	 */
	public static JSONArray removeJsonObjectAtJsonArrayIndex(JSONArray jsonArray, int index) throws JSONException
	{
	    // check param
	    if(index < 0 || index > jsonArray.length() - 1)
	    {
	        throw new IndexOutOfBoundsException();
	    }
	    // rebuild json array without the element at index
	    JSONArray outArray = new JSONArray();
	    int len = jsonArray.length();
	    for (int i=0;i< len; i++)
	    {
	        if (i != index)
	        {
	            outArray.put(jsonArray.get(i));
	        }
	    }
	    return outArray;
	}
}
