package com.cyrelix.lib.core.io;

import java.io.IOException;

/**
 * An object that writes itself to and reads itself from the library's streams, and to and from JSON.
 */
public interface IJMStreamReadWrite
{
	public void write(IJMStreamWriter streamWriter) throws IOException;
	public void read(IJMStreamReader streamReader) throws IOException;
	public String getSerializedString() throws IOException;
	public String toJSON() throws IOException;
	public String toJSON(int indentSize) throws IOException;
	public void fromJSON(String jsonString) throws IOException;
}
