/*
 * Maps message classes to integer order IDs through a static table set by init, which must run
 * before any lookup. Each lookup scans the table in order, so when IDs or classes repeat, the
 * first entry wins. A lookup that finds no match throws IllegalArgumentException.
 */
package com.cyrelix.lib.java.structure.message;

import com.cyrelix.lib.core.structure.message.JMM;

public class OrderJMM {

	private static OrderJMM[] sOrderJMMs;
	
	private int mOrderID;
	public int getOrderID() {
		return mOrderID;
	}

	private Class<? extends JMM> mJMMClass;
	public Class<? extends JMM> getJMMClass() {
		return mJMMClass;
	}

	
	public OrderJMM(int pOrderID, Class<? extends JMM> pJMMClass){
		mOrderID = pOrderID;
		mJMMClass = pJMMClass;
	}

	public static void init(OrderJMM[] pOrderJMMs) {
		sOrderJMMs = pOrderJMMs;
	}
	
	public static int getOrderID(Class<?> pJMMClass) {
		for( OrderJMM jm : sOrderJMMs){
			if(jm.mJMMClass.equals(pJMMClass)) return jm.mOrderID;
		}
		
		throw new IllegalArgumentException("Invalid SMM Class: " + pJMMClass);
	}
	
	public static String getOrderName(int pOrderID) {
		for( OrderJMM jm : sOrderJMMs){
			if(jm.mOrderID == pOrderID ) return jm.mJMMClass.getSimpleName();
		}
		
		throw new IllegalArgumentException("Invalid SMM Order: " + pOrderID);
	}
	
	public static JMM getJMM(int pOrderID) {
		for( OrderJMM jm : sOrderJMMs){
			if(jm.mOrderID == pOrderID) {
				try{
					// Builds the instance through the class's no-arg constructor, and any failure
					// is rethrown wrapped in IllegalArgumentException.
					return jm.mJMMClass.newInstance();
				}catch(Exception e){
					throw new IllegalArgumentException(e);
				}
			}
		}
		
		throw new IllegalArgumentException("Invalid SMM Order: " + pOrderID);
	}
}
