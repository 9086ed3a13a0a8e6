package com.cyrerio.exo_fanclub.androidapp.lib.structure;

import com.cyrelix.lib.core.structure.JMStructure;

/**
 * A push message's argument: the page to open and the text to show ({"Url":..,"Message":..}: fromJSON reads a field by its name without the "m").
 */
public class SNPush extends JMStructure
{
	public String mUrl;
	public String mMessage;
}
