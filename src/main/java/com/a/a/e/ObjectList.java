/*
 * Growable array of object references that keeps insertion order and skips nulls and any instance
 * it already holds. Callers read elements by index through get and may read size directly.
 */
package com.a.a.e;

public final class ObjectList
{
	public int size;

	private int growthPercent;
	protected Object[] elements;

	public ObjectList()
	{
		size = 0;
		growthPercent = 50;

		elements = new Object[10];
	}

	public ObjectList(int capacity)
	{
		size = 0;
		growthPercent = 50;

		// A capacity of zero or less still allocates one slot.
		elements = new Object[ (capacity<=0)?1:capacity];
	}
	
	public final Object get(int i)
	{
	    // Any index outside 0..size-1 gives null instead of throwing.
	    return (size > 0 && i >= 0 && i < size) ? elements[i] : null;
	}

	public final void clear()
	{
		// Only the used slots are nulled, so no references stay behind; capacity is kept.
		for (int i=0; i<size; i++)
			elements[i] = null;
		size = 0;
	}

	// Adds the object unless it is null or the same instance is already held
	public final void add(Object obj)
	{
		if (obj == null)
			return;

		int i = -1;

		if (obj != null && size > 0)
		{
			// Compares by identity (==), not equals, so two equal but distinct objects are both
			// kept; the scan is linear in size.
			for (i=0; i<size; i++)
			{
				if (elements[i] == obj)
					break;
			}
			if (i >= size)
				i = -1;
		}

		boolean existed = false;
		if (i >= 0)
			existed = true;

		if (!existed)
		{
			if (size == elements.length)
			{
				// Grows by growthPercent of the current length, e.g. 10 slots become 15; for
				// length 1, 1*50/100 is 0, so the minimum of 1 makes it 2.
				int capacityInc = (elements.length*growthPercent)/100;
				if (capacityInc <=0)
					capacityInc = 1;

				Object grown[] = new Object[elements.length+capacityInc];
				System.arraycopy(elements, 0, grown, 0, size);
				elements = grown;
			}
			elements[size++] = obj;
		}
	}

	public final String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("ArrayList:[ ");
		result.append(" ]");
		return result.toString();
	}
}
