package com.zensara.database.mems;

/**
 * The user's memory of one record, from its mems row: krid is null when there is no row.
 */
public class MemItem implements Cloneable
{
	/**
	 * Copies every field; the krid string is shared, not copied.
	 */
	public int id;
	public String krid;
	public int level;
	public int difficulty;
	public long ts;

	@Override
	public MemItem clone()
	{
		try
		{
			return (MemItem) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
