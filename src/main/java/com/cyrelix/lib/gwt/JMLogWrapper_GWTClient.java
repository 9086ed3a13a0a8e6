/*
 * Implements the log wrapper for the GWT client: debug and error text go to the project client
 * only while JMLog debugging is on, and an exception is flattened into parallel lists of messages
 * and stack traces that are passed to JMProject_GWTClient.onException under the kind
 * "CaughtException" or "UncaughtException".
 */
package com.cyrelix.lib.gwt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.UmbrellaException;
import com.cyrelix.lib.core.IJMLogWrapper;
import com.cyrelix.lib.core.JMLog;

import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * GWT전용 디버깅 (Client-side)
 */
final class JMLogWrapper_GWTClient implements IJMLogWrapper {
	@Override
	public void d(String pLog) {
		if(JMLog.isDebugging() == false) return;
		
		JMProject_GWTClient.getClient().logd(pLog);
	}

	@Override
	public void e(String pLog) {
		if(JMLog.isDebugging() == false) return;
		
		JMProject_GWTClient.getClient().loge(pLog);
	}
	
	/**
	 * Fills both lists in step, one entry per throwable: an UmbrellaException contributes each of
	 * its causes but not itself, any other exception contributes itself and then its whole
	 * getCause chain, e.g. A caused by B gives [A, B].
	 */
	private void ex(Throwable pEx, String pCaption, List<String> pMessages, List<StackTraceElement[]> pStackTraces) {
		if(JMLog.isDebugging() == true) {
			e(pCaption);
			pEx.printStackTrace();
		}
		
		if(pEx instanceof UmbrellaException) {
			final UmbrellaException uex = (UmbrellaException) pEx;
			final Set<Throwable> causes = uex.getCauses();
            for (Throwable cause : causes) {
				pMessages.add(cause.getMessage());
                pStackTraces.add(cause.getStackTrace());
			}
		} else {
			pMessages.add(pEx.getMessage());
			pStackTraces.add(pEx.getStackTrace());
			
			Throwable cause = pEx.getCause();
			while(cause != null) {
				pMessages.add(cause.getMessage());
				pStackTraces.add(cause.getStackTrace());
				cause = cause.getCause();
			}
		}
	}
	
	/**
	 * 처리된 예외를 기록하고 프로젝트에 전달함
	 */
	@Override
	public void ex(Throwable pEx, String pCaption) {
		List<String> messages = new Vector<String>();
		List<StackTraceElement[]> stackTraces = new Vector<StackTraceElement[]>();
		
		ex(pEx, pCaption, messages, stackTraces);
		
		// Nothing is reported when the lists stay empty, which only happens for an
		// UmbrellaException with no causes.
		if(messages.size() > 0) {
			JMProject_GWTClient.onException("CaughtException", pCaption, GWT.getModuleName(), GWT.getPermutationStrongName(),messages,stackTraces);
		}
	}

	/**
	 * 처리되지 않은 예외를 기록하고 프로젝트에 전달함
	 */
	@Override
	public void uex(Throwable pEx, String pCaption) {
		List<String> messages = new Vector<String>();
		List<StackTraceElement[]> stackTraces = new Vector<StackTraceElement[]>();
		
		ex(pEx, pCaption, messages, stackTraces);
		
		if(messages.size() > 0) {
			JMProject_GWTClient.onException("UncaughtException", pCaption, GWT.getModuleName(), GWT.getPermutationStrongName(),messages,stackTraces);
		}
	}
	
	@Override
	public String getCurrentThreadStackTrace() {
		return "";
		
	}
	
	@Override
	public void report(String pCategory, String pMessage) {
		JMProject_GWTClient.report(pCategory, pMessage);
	}
}
