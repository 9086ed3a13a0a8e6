/*
 * Holds one process-wide IJMProject in a static field; isInitialized is true once a non-null one
 * is set, and isAllowed returns true for any permission.
 */
package com.cyrelix.lib.core;

public class JMProject
{
	//
	// Enums
	//
	public enum ProjectType
	{
		AndroidApp,
		Server,
		GWTClient,
		GWTServer,
	}
	
	//
	// Static Member Data
	//
	private static IJMProject sProject;
	
	//
	// Methods
	//
	public static void setProject(IJMProject project){ sProject = project;	}
	public static IJMProject getProject(){ return sProject; }
	
	public static boolean isInitialized(){ return sProject != null; }
	
	protected static boolean isAllowed(String permission)
	{
		return true;
	}
}
