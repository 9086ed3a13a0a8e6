/*
 * Offers static logging calls that forward to one shared IJMLogWrapper when one is set. Without a
 * wrapper, d, e, ex and uex print to standard out or standard error, but only while the debugging
 * flag is on. Without a wrapper, report does nothing and getCurrentThreadStackTrace returns "".
 * init sets the tag, the flag and the wrapper together.
 */
package com.cyrelix.lib.core;

public class JMLog
{
	/**
	 * Shared by all callers; while null, output falls back to the console path.
	 */
	private static IJMLogWrapper sLogWrapper;
	private static String        sLogTag;
	private static boolean       sIsDebugging;

	public static final String   LogDelim_CaughtException = "CaughtException"; 
	public static final String   LogDelim_UncaughtException = "UncaughtException"; 
	
	public static String getLogTag(){ return sLogTag;}
	public static boolean isDebugging(){ return sIsDebugging; }
	
	public static void setDebugging(boolean flag){ sIsDebugging = flag; }
	
	public static void init(String tag, boolean isDebugging, IJMLogWrapper logWrapper)
	{
		sLogTag       = tag;
		sLogWrapper   = logWrapper;
		sIsDebugging  = isDebugging;
	}
	
	public static void setLogWrapper(IJMLogWrapper logWrapper) { sLogWrapper = logWrapper; }
	
	/**
	 * A null message is dropped before either the wrapper or the console is used.
	 */
	public static void d(String message)
	{
		if( message == null )
		{
			return;
		}
		
		if( sLogWrapper == null )
		{
			if( !isDebugging() )
			{
				return;
			}
			System.out.println(message);
			return;
		}
		
		sLogWrapper.d(message);
	}

	public static void e(String message)
	{
		if( message == null )
		{
			return;
		}
		
		
		if( sLogWrapper == null )
		{
			if( !isDebugging() )
			{
				return;
			}
			
			System.err.println(message);
			return;
		}
		
		sLogWrapper.e(message);
	}
	
	public static void e(Throwable t)
	{
		e(getStackTrace(t));
	}
	
	public static void ex(Throwable t)
	{
		ex(t, "");
	}
	
	/**
	 * The console fallback prints the message and then the full cause chain from getStackTrace.
	 */
	public static void ex(Throwable t, String message)
	{
		if( sLogWrapper == null )
		{
			if( !isDebugging() )
			{
				return;
			}
			
			System.err.println(message);
			System.err.println(getStackTrace(t));
			return;
		}
		
		sLogWrapper.ex(t, message);
	}
	
	public static void uex(Throwable t)
	{
		uex(t, "");
	}
	
	/**
	 * Unlike ex, the console fallback prints only the message, not the stack trace.
	 */
	public static void uex(Throwable t, String message)
	{
		if( sLogWrapper == null )
		{
			if( !isDebugging() )
			{
				return;
			}
			
			System.err.println(message);
			return;
		}
		
		sLogWrapper.uex(t, message);
	}
	
	/**
	 * reason is passed on as given; only a null message is replaced by "".
	 */
	public static void report(String reason, String message)
	{
		if( sLogWrapper == null )
		{
			return;
		}
		
		if( message == null )
		{
			message = ""; 
		}
		
		sLogWrapper.report(reason, message);
	}
	
	public static void lib(String message)
	{
		
	}

	/**
	 * Writes one "Caused by: class, message" header line, then one tab-indented line per stack
	 * frame.
	 */
	private static void printStackTrace(StringBuilder builder, Throwable t)
	{
		StackTraceElement[] stacktrace;
		
		builder.append("Caused by: " + t.getClass().getName() + ", " + t.getMessage() + "\n");
		stacktrace = t.getStackTrace();
		
		for( int i=0; i<stacktrace.length; ++i )
		{
			builder.append("\t" + stacktrace[i].toString() + "\n");
		}
	}
	
	/**
	 * Follows getCause until it is null, appending one block per throwable; the outermost
	 * throwable also gets a "Caused by:" header.
	 */
	public static String getStackTrace(Throwable t)
	{
		Throwable cause;
		StringBuilder builder;

		builder = new StringBuilder();
		cause = t;
	
		printStackTrace(builder, cause);
		
		while( true )
		{
			if (cause.getCause() != null)
			{
				cause = cause.getCause();
				printStackTrace(builder, cause);
			}
			else
			{
				break;
			}
		}

		return builder.toString();
	}
	
	public static String getCurrentThreadStackTrace()
	{
		if( sLogWrapper == null )
		{
			return "";
		}
		
		return sLogWrapper.getCurrentThreadStackTrace();
	}
}
