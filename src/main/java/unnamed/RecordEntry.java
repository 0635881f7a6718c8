/*
 * Holds one stored record: its record id, key and value. A null value reads as an empty array, so
 * its size is then 0.
 */
package unnamed;

public final class RecordEntry
{
	public int recordId;
	public String key;
	private byte[] value;
	
	public RecordEntry(int recordId, String key, byte[] value)
	{
		this.recordId = recordId;
		this.key = key;
		this.value = value;
	}
	
	public final byte[] getValue()
	{
		if (this.value == null)
		{
			return new byte[0];
		}
		return this.value;
	}
	
	public final int getValueSize()
	{
		return this.getValue().length;
	}
	
	public final void clear()
	{
		this.key = null;
		this.value = null;
	}
}
