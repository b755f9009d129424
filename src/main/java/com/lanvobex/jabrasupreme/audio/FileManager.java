/*
 * Keeps audio files in a folder under external storage and checks that folder against an
 * identifier kept in app preferences. On first use the stored identifier is loaded and checkData
 * runs; every public file method calls checkData again, which rebuilds the folder path, creates a
 * new identifier if none is stored, and compares it with the first line of the DATA_ID file in the
 * folder. Only a match gives DATA_STATUS_OK and lets reads, writes and path building go ahead.
 */
package com.lanvobex.jabrasupreme.audio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanvobex.jabrasupreme.App;
import com.lanvobex.lib.log.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class FileManager {
	public static final String CLASS_NAME = "FileManager";
	
	/**
	 * Status values kept in sDataStatus by checkData.
	 */
	public static final int DATA_STATUS_NO_SD = 1;
	public static final int DATA_STATUS_BAD_ID = 2;
	public static final int DATA_STATUS_OK = 0;
	public static final int DATA_STATUS_UNKNOWN = -1;
	
	private static final String DATA_PREFERENCE = "DataPreference";
	private static final String DATA_ID_FILE = "DATA_ID";
	
	// Preference keys
	private static final String PREFERENCE_DATA_ID = "DataID";
	
	/**
	 * Appended to the external storage root to form the data folder.
	 */
	private static final String PATH_DATA = "/Jabra/audio";
	
	private static File sDataDirectory;
	/**
	 * Identifier from preferences; must equal the one in the DATA_ID file for the folder to count
	 * as valid.
	 */
	private static String currentID = "";
	
	private static int sDataStatus = DATA_STATUS_UNKNOWN; 
	
	public static int getDataStatus() {
		return sDataStatus;
	}

	public static void setDataStatus(int cacheStatus) {
		FileManager.sDataStatus = cacheStatus;
	}
	
	static {
		// Runs once, when the class is first used, so currentID is loaded before any checkData
		// call.
		SharedPreferences preferences = App.getContext().getSharedPreferences(DATA_PREFERENCE, Activity.MODE_PRIVATE);
		currentID = preferences.getString(PREFERENCE_DATA_ID, "");
		checkData();
	}
	
	/**
	 * Returns true and sets OK only when the folder exists and both identifiers are non-empty and
	 * equal; otherwise sets NO_SD or BAD_ID and returns false.
	 */
	public static boolean checkData()
	{
		sDataDirectory = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + PATH_DATA);
		AppLog.msg(CLASS_NAME, "Using cache directory: "+sDataDirectory.getAbsolutePath());
		
		if (sDataDirectory == null) { 
			setDataStatus(DATA_STATUS_NO_SD);
			return false;
		} else {
			// The mkdirs result is ignored; exists() below decides.
			sDataDirectory.mkdirs();
			if (sDataDirectory.exists()) {
				// A new identifier is made only when none is stored, so a file holding a different
				// one keeps giving BAD_ID.
				if (currentID.equals("")) {
					recreateDataID();
				}
				
				String cacheID = getDataIDFromSDCard();
				if (!currentID.equals("") && currentID.equals(cacheID)) {
					setDataStatus(DATA_STATUS_OK);
					return true;
				} else {
					// No ID, a missing ID file, an empty one or one with another ID gives BAD_ID.
					setDataStatus(DATA_STATUS_BAD_ID);
					return false;
				}
				
			} else {
				setDataStatus(DATA_STATUS_NO_SD);
				return false;
			}
		}
		
	}
	
	/**
	 * Writes a fresh UUID to the ID file, then to preferences and currentID; if the file write
	 * fails, nothing is stored and currentID keeps its old value.
	 */
	public static void recreateDataID() {
		String cacheID = createNewIdentificator();
		
		try {
			File idFile = new File(sDataDirectory, DATA_ID_FILE);
			
			BufferedWriter out = new BufferedWriter(new FileWriter(idFile));
			out.write(cacheID);
			out.flush();
			out.close();
			
			SharedPreferences preferences = App.getContext().getSharedPreferences(DATA_PREFERENCE, Activity.MODE_PRIVATE);
			preferences.edit().putString(PREFERENCE_DATA_ID, cacheID).commit();
			currentID = cacheID;
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns the file's first line; an empty file makes readLine return null, which checkData
	 * treats as a mismatch.
	 */
	public static String getDataIDFromSDCard() {
		String ret = "";
		
		try {
			
			File idFile = new File(sDataDirectory, DATA_ID_FILE);
			BufferedReader in = new BufferedReader(new FileReader(idFile));
			ret = in.readLine();
			in.close();
		} catch (FileNotFoundException e) {
			ret = "";
		} catch (IOException e) {
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Overwrites any file of that name and syncs it to storage before closing; false when the
	 * folder check or any I/O fails.
	 */
	public static boolean putFileIntoData(String filename, byte[] data) {
		boolean saved = false;
		
		if (!checkData()) {
			AppLog.msg(CLASS_NAME, "Cache not ready, not saving "+filename);
			return saved;
		}
		
		try {
			File file = new File(sDataDirectory, filename);
        	
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.getFD().sync();
			fos.close();
			
			saved = true;
		} catch (FileNotFoundException e) {
			saved = false;
		} catch (IOException e) {
			saved = false;
		}
		
		return saved;
	}
	
	/**
	 * Returns the whole file, or null when the folder check fails, the entry is missing or not a
	 * regular file, or reading stops short.
	 */
	public static byte[] getFileFromData(String filename) {
		byte[] bytes = null;
		
		if (!checkData()) {
			return null;
		}

		try {
			File file = new File(sDataDirectory, filename);
        	
        	if (!file.exists()) {
            	return null;
        	}
            
        	if (file.isFile()) {
        		// Get the size of the file
            	int length = (int) file.length();
  
            	bytes = new byte[length];
            
            	FileInputStream fis = new FileInputStream(file);
            	int bytesRead = 0;
            	while (bytesRead < length) {
            		// Each read asks for available() bytes; a read giving zero or -1 before length
            		// is reached returns null.
            		int ret = fis.read(bytes, bytesRead, fis.available());
            		if (ret > 0) {
            			bytesRead += ret;
            		} else {
            			if (bytesRead != length) {
            				AppLog.msg(CLASS_NAME, "Size mismatch, returning null");
            				fis.close();
            				return null;
            			} else break;
            		}
            	}
            	fis.close();
        	} else return null;
		} catch (FileNotFoundException e) {
			bytes = null;
		} catch (IOException e) {
			bytes = null;
		}
		
		return bytes;
	}
	

	public static String createNewIdentificator() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Gives the absolute path only for an existing regular file; otherwise null.
	 */
	public static String getFileNameFromCache(String filename) {
		AppLog.msg(CLASS_NAME, "Trying to get cached file for : "+filename);
		
		String ret = null;
		
		if (!checkData()) {
			AppLog.msg(CLASS_NAME, "Cache not ready.");
			return ret;
		}
		
		File file = new File(sDataDirectory, filename);
		
		if (!file.exists()) {
			AppLog.msg(CLASS_NAME, "File not exists");
			return ret;
		} else {
			if (!file.isFile()) {
				AppLog.msg(CLASS_NAME, "File is not a file");
				return ret;
			} else {
				ret = file.getAbsolutePath();
				
			}
		}
		
		return ret;
	}
	
	public static void cleanDataFile(String filename) {
		File file = null;
		
		try {
			// A null path from getFileNameFromCache makes File's constructor throw, so a missing
			// file simply returns.
			file = new File(getFileNameFromCache(filename));
		} catch (NullPointerException e) {
			return;
		}
			
		if (file != null) {
			file.delete();
		}
	}
	
	public static ArrayList<String> getAllDataItems() {
		ArrayList<String> ret = new ArrayList<String>();
		
		if (!checkData()) return ret;
		
		String[] list = sDataDirectory.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				
				File file = new File(dir, filename);
				String fileName = file.getName();
				
				if (file.isDirectory()) {
					return false;
				} else {
					if (!file.exists()) return false;
					
					// Only names with exactly one dot are listed, e.g. "clip.wav" passes,
					// "a.b.wav" does not.
					String[] parts = fileName.split("\\.");
					if (parts.length == 2) {
						AppLog.msg(CLASS_NAME, fileName+" is a cache object");
						return true;
					} else {
						AppLog.msg(CLASS_NAME, fileName+" is not a cache object, it has "+parts.length+" parts...");
						return false;
					}
				}
			}
			
		});
		
		for (String entry: list) {
			ret.add(entry);
		}
		
		return ret;
	}
	
	public static String getCurrentTimeFullFilename(String filetype) {
		
		String ret = null;
		
		if (!checkData()) {
			AppLog.msg(CLASS_NAME, "Cache not ready");
			return ret;
		}
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		// The timestamped name has one dot, so getAllDataItems lists it.
		ret = sDataDirectory+"/"+sdf.format(date)+"."+filetype;
		
		return ret;
	}
	
	public static String getFullFilename(String localFilename) {
		
		String ret = null;
		
		if (!checkData()) {
			AppLog.msg(CLASS_NAME, "Cache not ready");
			return ret;
		}
		
		// Builds the path without checking that the file exists.
		ret = sDataDirectory+"/"+localFilename;
		
		return ret;
	}

}
