/*
 * Array-backed list that appends at the end and removes from the front, so it works as a first-in,
 * first-out queue; the array doubles whenever it is full.
 */
package unnamed;

/**
 * Simple growable list of objects
 */
public final class ObjectList
{
	private int capacity = 10, size;
	private Object[] items;

	private ObjectList(int initSize)
	{
		items = new Object[10];
		size = 0;
	}

	public ObjectList()
	{
		this(10);
	}

	public final void clear()
	{
		for(int i = 0; i < size; i++)
			items[i] = null;
		size = 0;
	}

	public final Object add(Object item)
	{
		// Grows from 10 to 20 to 40 slots, copying the existing items in order.
		if(capacity == size)
		{
			Object od[] = items;
			capacity *= 2;
			items = new Object[capacity];
			for(int i = 0; i < size; i++)
				items[i] = od[i];
		}
		items[size++] = item;
		return null;
	}

	public final boolean isEmpty()
	{
		new StringBuffer().append("isEmpty - ").append(size).toString();
		Log.sync();
		if(size == 0)
			return true;
		return false;
	}

	public final int getSize()
	{
		return size;
	}

	public final Object pop()
	{
		Log.sync();
		Object poped = null;
		if(size == 0)
			return null;
		// Taking the first item shifts every later item one slot left, so each pop costs time in
		// proportion to the size.
		poped = items[0];
		if(size <= 0)
			return poped;
		int i;
		for(i = 0; i < size - 1; i++)
			items[i] = items[i+1];

		items[--size] = null;
		return poped;
	}

	public final Object find(Object tobefound)
	{
		for(int i = 0; i < size; i++)
		{
			// Stored items must be non-null, since equals is called on each one.
			if(items[i].equals(tobefound))
				return items[i];
		}
		return null;
	}

	public final Object get(int i)
	{
		return items[i];
	}
}
