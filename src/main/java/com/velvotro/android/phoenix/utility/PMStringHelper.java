package com.velvotro.android.phoenix.utility;

import android.database.Cursor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will have any common string manipulation methods for phoenix
 * 
 * @purpose convenient way to manipulate strings
 */
public class PMStringHelper {
	private static SimpleDateFormat SDF = new SimpleDateFormat("MMMM dd, yyyy h:mm a");
	private static SimpleDateFormat SDFStock = new SimpleDateFormat("MMM dd, h:mm a");
	/**
	 * Method: getDate
	 * 
	 * @purpose to acquire a date in string format from a string containing the time in seconds
	 * 
	 * @param linuxTimeString		the string containing the number of seconds
	 * @param stock					whether the date format needs to be in a specific format or not
	 * 
	 * @return string				the date in string format
	 */
	public static String getDate(String linuxTimeString, boolean stock) {
		String date = "";
		// An empty string gives an empty result. A non-numeric string makes Long.valueOf throw
		// NumberFormatException.
		if (!"".equals(linuxTimeString)) {
			// Seconds to milliseconds, e.g. "1500" becomes 1500000.
			long timestamp = Long.valueOf(linuxTimeString) * 1000;
			date = getDate(timestamp, stock);
		}
		return date;
	}
	
	/**
	 * Method: getDate
	 * 
	 * @purpose to acquire a date in string format from a long, the time in milliseconds
	 * 
	 * @param timeStamp			the long containing the number of milliseconds
	 * @param stock				whether the shorter stock format should be used
	 * 
	 * @return string			the date in string format
	 */
	public static String getDate(long timeStamp, boolean stock) {
		String date;
		if (stock) {
			date = SDFStock.format(new Date(timeStamp));
		} else {
			date = SDF.format(new Date(timeStamp));
		}
		return date;
	}
	
	/**
	 * Method: inputStreamToString
	 * 
	 * @purpose convert an InputStream to a human readable Java String
	 * 
	 * @param InputStream 		the existing stream to convert to a string
	 * 
	 * @return string			the stream in string format
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		// The passed stream is closed on success, so callers must not read from it afterwards.
		BufferedInputStream bufInput = new BufferedInputStream(is, 8192);
		byte buffer[] = new byte[1024];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int bytesRead = 0; (bytesRead = bufInput.read(buffer)) != -1;) {
			body.write(buffer, 0, bytesRead);
		}
		bufInput.close();
		return body.toString("UTF-8");
	}
	
	
	/**
	 * Each line gets "::" after it, including the last, e.g. "a\nb" gives "a::b::". Read and close
	 * errors are swallowed, and a read error returns "".
	 */
	public static String GetText(InputStream in)
	{
	   String text = "";
	   BufferedReader reader=new BufferedReader(new InputStreamReader(in));
	   StringBuilder sb=new StringBuilder();
	   try
	   {
          String line=null;

          while((line=reader.readLine())!=null)
          {
	               //"::" is used as a delimiter to detect new lines later
                 sb.append(line + "::");
           }
	        text = sb.toString();
	    }
	   catch(Exception ex)
	   {
       
	   }
      finally
	   {
	       try
	       {
	          in.close();
		    }
	       catch(Exception ex){}
       } 

	   return text;
	}
	
	
	/*
	 * Method: generateHashFromString
	 * 
	 * @purpose generate the SHA1 hash from a string
	 * 
	 * @param input			the string to convert to SHA1 hash
	 * 
	 * @return 				the hash
	 */
	public static String generateHashFromString(String input) {
		String hash = "";
		
		MessageDigest md = null;
		try 
		{
			// "8859_1" is Java's alias for ISO-8859-1 and "SHA" is SHA-1, so the result is 40 hex
			// characters.
			final byte[] theTextToDigestAsBytes = input.getBytes("8859_1");
			md = MessageDigest.getInstance("SHA");
			md.update(theTextToDigestAsBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] digest = md.digest();
		
		//Convert the digest into a hex form
		for (byte aux : digest) {
			// Masking keeps negative bytes in 0..255 instead of sign-extending to "ffffffxx".
			// Single digits get a leading zero, e.g. 0x0a becomes "0a".
			int b = aux & 0xff;
			String stringPiece = Integer.toHexString(b);
			if (stringPiece.length() < 2)
				stringPiece = "0" + stringPiece;
			 
			hash += stringPiece;
		}
		return hash.toLowerCase();
	}
	
	/**
	 * Convert the rows of a cursor into a JSONArray
	 * 
	 * @param models	the cursor to convert; it is closed afterwards
	 * @return the rows as JSON objects
	 */
	public static JSONArray cursorToJSON(Cursor models) {
		// Reading starts at the cursor's current position, so the caller must position it first.
		// Every value is stored as a string, and the cursor is closed on return.
		JSONArray modelsJSON = new JSONArray();
		while (!models.isAfterLast()) {
			int columnCount = models.getColumnCount();
			JSONObject model = new JSONObject();
			for (int i = 0; i < columnCount; i++) {
				try {
					model.put(models.getColumnName(i), models.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			modelsJSON.put(model);
			models.moveToNext();
		}
		models.close();
		return modelsJSON;
	}
}
