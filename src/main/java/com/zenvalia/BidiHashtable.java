/*
 * Keeps two Hashtables as mirror images so a pair can be found from either side, and each put or
 * remove edits both under the object's lock. A left value maps to one right value and a right
 * value to one left value, so putting a pair evicts any pair that held either end.
 */
package com.zenvalia;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;

/**
 * A simple bidirectional hash table with "left" and "right" values. 
 * For every object pushed into the left hand side, there is a corresponding
 * entry in the right hand side.
 * 
 */
public class BidiHashtable
{
	private Hashtable leftTable = new Hashtable();
	private Hashtable rightTable = new Hashtable();
	
	public synchronized void put(Object left, Object right)
	{
		// Hashtable rejects null keys and values, so neither argument may be null. Example: after
		// put(a,1) then put(b,1), the right-side put returns a, a is dropped from leftTable, and
		// only b and 1 remain paired.
		Object oldRight = leftTable.put(left, right);
		if (oldRight != null)
		{
			rightTable.remove(oldRight);
		}
		
		Object oldLeft = rightTable.put(right, left);
		if (oldLeft != null)
		{
			leftTable.remove(oldLeft);
		}
	}
	
	public synchronized Object get(Object left)
	{
		return getRightValue(left);
	}
	
	public synchronized Object getRightValue(Object left)
	{
		return leftTable.get(left);
	}
	
	public synchronized Object getLeftValue(Object right)
	{
		return rightTable.get(right);
	}
	
	public synchronized Object remove(Object left)
	{
		return removeLeftValue(left);
	}
	
	public synchronized Object removeLeftValue(Object left)
	{
		Object rightValue = leftTable.remove(left);
		if (rightValue != null)
		{
			rightTable.remove(rightValue);
		}
		return rightValue;
	}

	public synchronized Object removeRightValue(Object right)
	{
		Object leftValue = rightTable.remove(right);
		if (leftValue != null)
		{
			leftTable.remove(leftValue);
		}
		return leftValue;
	}

	public synchronized Collection getLeftValues()
	{
		// Read-only view of the left values, backed by rightTable, so it reflects later puts and
		// removes.
		return Collections.unmodifiableCollection(rightTable.values());
	}
	
	public synchronized Collection getRightValues()
	{
		return Collections.unmodifiableCollection(leftTable.values());
	}	
}
