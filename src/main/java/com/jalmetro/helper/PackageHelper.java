package com.jalmetro.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper class to transform implicit intent to explicit intent
 */
public class PackageHelper
{
	/**
	 * Returns a copy of the intent aimed at the first service that matches it, or null when none
	 * matches.
	 */
	public static Intent getExplicitIntent(Context context, Intent intent)
	{
		// Retrieve all services that can match the given intent
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, 0);
		
		if (resolveInfo.isEmpty())
		{
			return null;
		}
		
		// With several matches, only the first one from queryIntentServices is used.
		try
		{
			// Get component info and create ComponentName
			String packageName   = resolveInfo.get(0).serviceInfo.packageName;
			String className     = resolveInfo.get(0).serviceInfo.name;
			ComponentName component = new ComponentName(packageName, className);
			
			// Create a new intent. Use the old one for extras and such reuse
			Intent explicitIntent = new Intent(intent);
			
			// Set the component to be explicit
			explicitIntent.setComponent(component);
			
			return explicitIntent;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
