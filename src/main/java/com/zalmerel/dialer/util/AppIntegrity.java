package com.zalmerel.dialer.util;

import android.content.Context;
import android.content.res.Resources;

import com.goldlite.dialer.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * App name, version and known launcher icon digests, used to check that the
 * running app has not been modified.
 */

public final class AppIntegrity
{
	
	// static app info
	private static String appName = "Gold Dialer Lite";
	/**
	 * These must equal the values passed to isGenuine. They are also the fallbacks for
	 * getVersionName and getVersionCode without a context.
	 */
	public static String version = "10.8.1";
	public static int versionCode = 35;


	// known icon MD5 hashes
	private static String[] knownHashes = new String[]
			{"7ba079272001ed1035cd0b59a8d7ed93","5ba94e40bfe92d62ee48ecfd96247daa","b3dcdf153017ca0bb6038535b0064d0d","1b60ae67c2d4900564295846ee731f",
			 "f713acab21c341ff35aa7546841aa536","9149ca6010dd96f8ea744fc7128d2197","123d2e6fe0484c6367727c5921cbac92",
			 "d5180f27c1a282ea912e095d41c1898d","3455ec342bdd5f75c7ef293503b03721","8acd1cd122988951ae62204e0f097510",
			 "ce4a08ebf37b1a2bab55659add10ef4c","4686687d6c5e1672ea84857310a1aa9f",""};


	/**
	 * Compute an MD5 digest of the launcher icon; returns an empty string on failure.
	 */
	public static String iconDigest(final Context ctx)
	{
		// Any failure to read or hash the icon yields an empty string.
		String iconHash = "";
		try
		{
			iconHash = md5Hex(org.apache.commons.io.IOUtils.toByteArray(ctx.getResources().openRawResource(R.drawable.ic_launcher)));
		} catch (final Resources.NotFoundException nf) {} catch (final IOException ioe) {} catch (final Exception ex) {}

		return iconHash;
	}

	/**
	 * Generate an MD5 hex string of the given bytes, read as UTF-8 text.
	 * Returns null if the bytes cannot be decoded.
	 */
	private static String md5Hex(byte[] d)
	{
		String result = null;

		String text;
		try
		{
			// The digest covers this text re-encoded with the platform default charset, not the
			// raw file bytes. Known hashes must be computed the same way.
			text = new String(d, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			return result;
		}

		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException ex) {}
		// The count passed is text.length(), the number of UTF-16 chars, not the byte count.
		md.update(text.getBytes(), 0, text.length());
		// toString(16) drops leading zeros, so a digest whose first byte is 0x0a gives 31 hex
		// digits instead of 32.
		result = new BigInteger(1, md.digest()).toString(16);
		
		return result;
	}

	/**
	 * Determine if this app is unmodified: the name and version must match, and on
	 * the standard screen densities the icon hash must be one of the known hashes.
	 */
	public static boolean isGenuine(final Context activity, final String appName, final String hash, final String vName, final int vCode)
	{
		// A null name or version name skips that comparison. The version code is always compared.
		if (appName != null && !appName.equals(AppIntegrity.appName)) return false;
		if (vName != null && !vName.equals(version)) return false;
		if (vCode != versionCode) return false;

		// the icon hash is only compared on the standard screen densities
		switch (activity.getResources().getDisplayMetrics().densityDpi)
		{
			case 120:
			case 160:
			case 240:
			case 320:
			case 480:
				break;
			default:
				return true;
		}
		
		boolean hashMatch = false;
		for (int i = 0; i < knownHashes.length; i++)
		{
			// hash must be non-null on the listed densities, or equals throws.
			if (hash.equals(knownHashes[i]))
			{
				hashMatch = true;
				break;
			}
		}
		if (hashMatch == false) return false;

		return true;
	}
}
