package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.structure.JMStructure;

import java.io.IOException;

public abstract class JMDBTableRow extends JMStructure {
	/**
	 * JSON in both directions takes only the fields whose names start with "C", written compactly
	 * (indent -1).
	 */
	@Override
	public String toJSON() throws IOException {
		return toJSON(new String[] {"C"}, -1);
	}

	@Override
	public void fromJSON(String jsonString) throws IOException {
		fromJSON(jsonString, new String[] {"C"});
	}
}
