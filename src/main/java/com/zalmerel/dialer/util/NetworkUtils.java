/*
 * Static helpers for network and device details: packing and formatting IPv4 addresses, splitting
 * raw bytes into addresses, reading the device ID, the mobile country and network codes,
 * connectivity and the package version, plus a key-cycling character XOR. They share no state.
 */
package com.zalmerel.dialer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NetworkUtils
{

	public static int resolveIpv4(String name)
	{
		int result = 0;
		try
		{
			final byte[] bytes = InetAddress.getByName(name).getAddress();
			for (final byte b : bytes)
			{
				result <<= 8;
				result |= b & 0xFF;
			}
		} catch (UnknownHostException e)
		{
		}
		return result;
	}

	public static String intToIpString(int addr)
	{
		try
		{
			final byte[] rawaddr = BigInteger.valueOf(addr).toByteArray();
			final byte[] fmtaddr = new byte[4];

			for (int i = 0, j = rawaddr.length - 1; i < rawaddr.length; i++, j--)
				fmtaddr[i] = rawaddr[j];
			for (int i = rawaddr.length; i < 4; i++)
				fmtaddr[i] = (byte) (addr < 0 ? 0xFF : 0);

			return InetAddress.getByAddress(fmtaddr).getHostAddress();
		} catch (final UnknownHostException e)
		{
			Log.e("exception", e.toString());
		} catch (final Exception e)
		{
			Log.e("exception", e.toString());
		}
		return "";
	}
	
    /**
     * Returns "0" for a null context, a failed lookup or a null ID.
     */
    public static String getDeviceId(Context context) {
    	
        if (context == null)
            return "0";
        String deviceId = null;
        try {
            final TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            deviceId = telephonyManager.getDeviceId();
        } catch (final Exception e) {
        }
        if(deviceId == null)
        	deviceId = "0";
        return deviceId;        
        
    }
    
    
    /**
     * XORs each character with the cycling key character's offset from '0': key '3' gives 3, so
     * 'A' becomes 'B'. An empty key with a non-empty message throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String xorDecode( final String key, final String message) {
        final char[] keys = key.toCharArray();
        final char[] mesg = message.toCharArray();
        
        final char[] newmsg = new char[mesg.length];
        int kID = 0;
        int mID = 0;
        for ( final char m : mesg ) {
            newmsg[mID++] = (char)( m ^ (keys[kID++] - 48));
        if ( kID >= key.length())
            kID = 0;
        }
        return new String(newmsg);
    }
    
    
    /**
     * Takes four bytes per address; copyOfRange pads with zeros, so 6 bytes give a second address
     * ending in two zero octets.
     */
    public static List<String> parseIpList(byte[] rawIpList)
    {
    	final List<String> ipList = new ArrayList<String>();
    	try
    	{
    		for( int i =0 ;i<rawIpList.length;i+=4)
    		{
    			final byte[] copyIpBytes = Arrays.copyOfRange(rawIpList, i, i+4);
    			final InetAddress current = InetAddress.getByAddress(copyIpBytes);
    			ipList.add(current.getHostAddress());
    		}
			
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
    	
    	return ipList;
    	
    }

    /**
     * "310260" gives "310", and "001" gives "1". A null operator gives "", and a short or
     * non-numeric one leaves "0".
     */
    public static String getMcc(final Context context)
    {
    	String nMcc = "0";

		 try
		 {
			 TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			 String networkOperator = tel.getNetworkOperator();

			 if (networkOperator != null)
			 {
				 nMcc = "" + Integer.parseInt(networkOperator.substring(0, 3));
			 }
			 else 
			 {
				 nMcc = "";
			 }

		 }
		 catch(Exception exception)
		 {
			 
		 }
		 
		 return nMcc;

    }
    
    /**
     * Returns "0" while Wi-Fi is connected; otherwise "310260" gives "260". A null operator gives
     * "", and a failed lookup leaves "1".
     */
    public static String getMnc(final Context context)
    {
    	String nMnc = "1";
		
		boolean networkStatus = false;

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if( wifi != null && wifi.isAvailable() && wifi.isConnected())
		{
			networkStatus = true;
			nMnc = "0";
		}


		//If network status is Mobile and we need to check mnc
		try
		{
			if(!networkStatus)
			{
				TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tel.getNetworkOperator();

				if (networkOperator != null)
					nMnc = "" + networkOperator.substring(3);
				else
					nMnc = "";

			}
		}
		catch(Exception exception)
		{
			
		}
		
		return nMnc;

    }
    
    /**
     * "10.8.1" gives {10, 8}. A null context or a name with fewer than two numeric parts ends in
     * the catch and gives {0, 0}.
     */
    public static int[] getVersionParts(final Context context)
	{
    	final int[] result = new int[2];
    	if(context == null)
	    {
    		result[0] = 0;
			 result[1] = 0;
	    }
	    	 try
	    	 {
				 
	    		 final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    		 final String[] verNameParts = versionName.split("\\.");	    		 
				 result[0] = Integer.parseInt(verNameParts[0]);
				 result[1] = Integer.parseInt(verNameParts[1]);
				 
				
	    		 
	    	 }
	    	 catch(final Exception exception)
	    	 {
				 result[0] = 0;
				 result[1] = 0;
				 
	    	 }
    	return result;
	}
    
    public static boolean isNetworkConnected(final Context context)
	{
    	boolean connected = false;
    	if(context== null)
    		return connected;
    	
    	try 
    	{

    		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    		if (activeNetInfo != null && activeNetInfo.isConnected())
    		{
    			connected = true;	    			
    		}
		} catch (Exception e) 
		{
			
			
		}
	    return connected;
	}
    
    /**
     * A null context returns the AppIntegrity constant, and a failed lookup returns "0";
     * getVersionCode follows the same pattern with 0.
     */
    public static String getVersionName(final Context context)
    {
    	String version = "0";
    	if(context == null)
    		 version = AppIntegrity.version;
    	 else
    	 {
    		 
    		 PackageInfo pInfo = null;
			try
			{
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
    		 if(pInfo != null)
    		 {
    			 version = pInfo.versionName;
    			 
    		 }
    	 }
    	return version;
    }
    
    public static int getVersionCode(final Context context)
    {
    	int version = 0;
    	if(context == null)
	    	 version = AppIntegrity.versionCode;
	    	 else
	    	 {
	    		 
	    		 PackageInfo pInfo = null;
				try
				{
					pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
	    		 if(pInfo != null)
	    		 {
	    			 version = pInfo.versionCode;
	    			 
	    		 }
	    	 }
    	return version;
    }

	

}
