package com.cyrelix.lib.core.structure.message;

/**
 * Receives the JMM that comes back from a send (JMMSender).
 */
public interface OnJMMResultListener<T extends JMM>
{
	public void onResult(T jmm);
}
