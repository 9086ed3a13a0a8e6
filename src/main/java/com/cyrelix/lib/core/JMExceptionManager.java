package com.cyrelix.lib.core;

/**
 * Base of each platform's exception manager (JMExceptionManager_Server, _AndroidApp, _GWTClient),
 * which install the uncaught-exception handler and build the JMException log text.
 */
public class JMExceptionManager
{
}
