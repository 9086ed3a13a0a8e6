/*
 * Callback comparing a left value with a right one, returning an int.
 */
package com.cyrelix.lib.core.structure;

public interface IJMComparator<T>
{
	public int compare(T left, T right);
}
