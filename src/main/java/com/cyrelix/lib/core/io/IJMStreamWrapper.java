package com.cyrelix.lib.core.io;

import java.io.IOException;

/**
 * The platform's serialiser behind JMStructure. The String[] of fromJSON and toJSON lists the
 * field-name prefixes to include (null: every value field).
 */
public interface IJMStreamWrapper
{
	public void write(IJMStreamReadWrite object, IJMStreamWriter streamWriter) throws IOException;
	public void read(IJMStreamReadWrite object, IJMStreamReader streamReader) throws IOException;
	public boolean isAssignableFrom(Class<?> fromClass, Class<?> toClass);
	public String getSerializedString(IJMStreamReadWrite object) throws IOException;
	public void fromJSON(IJMStreamReadWrite object, String jsonString, String[] prefix) throws IOException;
	public String toJSON(IJMStreamReadWrite object, String[] prefix, int indentSize) throws IOException;
	public Class<?> forName(String className) throws IOException;
	public void onConstruct(IJMStreamReadWrite object);
}
