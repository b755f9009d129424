/*
 * Holds one logged call (number, name, type, time and location) as public fields, plus a linear
 * lookup of a call by its id.
 */
package com.lanvobex.jabrasupreme.data;

import java.util.ArrayList;

public class Caller {
	
	public static final int CALL_TYPE_INC_RECEIVED = 1;
	public static final int CALL_TYPE_INC_MISSED = 2;
	public static final int CALL_TYPE_OUT_OUTGOING = 3;
	public static final int TYPE_DATA = 0;
	
	public static final int TYPE_DUMMY = 1;
	
	public double locLatitude;
	public double locLongitude;
	public String callTimeText;
	public String callerNumber;
	
	public String callerName;
	
	public long callTime;
	public int callType;
	public int viewType;
	
	public int id;
	/**
	 * Returns the first entry whose id matches, or null when none matches or the list is empty.
	 */
	public static Caller getCallerById(int id, ArrayList<Caller> callersList){
		Caller resultCaller=null;
		for(Caller c:callersList){
			if(c.id==id){
				resultCaller=c;
				break;
			}
		}
		return resultCaller;
	}
	
}
