/*
 * Turns a JSON response body into an LscmsObjectList with one LscmsObject per top-level key, each
 * tagged with the category given at construction. The body is read fully, parsed as one JSON
 * object, and walked key by key. Null is returned if reading or parsing fails.
 */
package com.lanvobex.lib.lscms.networking;

import com.lanvobex.lib.lscms.LscmsObject;
import com.lanvobex.lib.lscms.LscmsObjectList;
import com.lanvobex.lib.net.NetCommParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class LscommListParser extends NetCommParser
{
	public static final String CLASS_NAME = "LscommListParser";
	String mCat;
	
	public LscommListParser( String cat )
	{
		mCat = cat;
	}
	
	@Override
	protected Object processResponse( HttpResponse response )
	{
		try
		{
			
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String out = "", tmp = null;
            // readLine strips line breaks, so the lines are joined directly into one string.
            while ((tmp = br.readLine()) != null)
            {
            	out += tmp;
            }
			JSONObject mainObject = new JSONObject(out);
			LscmsObjectList objects = new LscmsObjectList();
			
			Iterator<String> iter = mainObject.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				JSONObject item = mainObject.getJSONObject(key);
				// Each key must be an integer id. For example, {"12":{"revision":3}} gives id 12,
				// revision 3 and the item's JSON kept as text. A non-numeric key throws
				// NumberFormatException, which is not caught here.
				LscmsObject lsItem = new LscmsObject( Integer.parseInt(key), item.getInt("revision"), mCat, item.toString() );
				objects.addObject(lsItem);
			}
			return objects;
			
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		// Reached only after a logged read or JSON error. A missing revision field also lands here
		// and drops the whole list.
		return null;
	}
}
