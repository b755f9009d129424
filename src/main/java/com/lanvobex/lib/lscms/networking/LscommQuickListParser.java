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

public class LscommQuickListParser extends NetCommParser
{
	public static final String CLASS_NAME = "LscommQuickListParser";
	String mCat;
	
	public LscommQuickListParser( String cat )
	{
		mCat = cat;
	}
	
	/**
	 * Reads and parses the body exactly as LscommListParser does. Any read or JSON error is logged
	 * and yields null.
	 */
	@Override
	protected Object processResponse( HttpResponse response )
	{
		try
		{
			
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String out = "", tmp = null;
            while ((tmp = br.readLine()) != null)
            {
            	out += tmp;
            }
			// The body must be a JSON object keyed by integer ids. Unlike the full list parser,
			// each item's JSON text is not kept.
			JSONObject mainObject = new JSONObject(out);
			LscmsObjectList objects = new LscmsObjectList();
			
			Iterator<String> iter = mainObject.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				JSONObject item = mainObject.getJSONObject(key);
				// Each item needs integer revision and status fields. A missing one throws
				// JSONException, which discards the whole list, and a non-numeric key throws an
				// uncaught NumberFormatException.
				LscmsObject lsItem = new LscmsObject( Integer.parseInt(key), item.getInt("revision"), item.getInt("status"), mCat );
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
		return null;
	}
}
