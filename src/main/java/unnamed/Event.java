package unnamed;

public final class Event
{
	public final int code;
	public final String tag;
	private final byte[] data;
	private final String[] route;
	/**
	 * The newline character: join writes it between values and readLine splits on it.
	 */
	private static char DELIMITER = 10;
	private int cursor;
	
	public Event(int code, String tag, byte[] data, String[] route)
	{
		this.code = code;
		// Null arguments become empty values, so readers never see a null tag, data or route.
		this.tag = tag == null ? "" : tag;
		this.data = data == null ? new byte[0] : data;
		if (route == null)
		{
			this.route = new String[1];
			this.route[0] = "";
		}
		else
		{
			this.route = new String[route.length];
			for (int i = 0; i < this.route.length; i++)
			{
				this.route[i] = route[i] != null ? route[i] : "";
			}
		}
	}
	
	public static final Event create(String tag, byte[][] data)
	{
		return new Event(2, tag, Event.join(data), null);
	}
	
	/**
	 * Returns the bytes up to the next delimiter and moves past it, or null once the cursor
	 * reaches the end. Data "a\n" yields "a" and then null, with no empty final line.
	 */
	public final byte[] readLine()
	{
		if (this.cursor == this.data.length)
		{
			return null;
		}
		for (int i = this.cursor; i < this.data.length; i++)
		{
			if (this.data[i] != DELIMITER)
			{
				continue;
			}
			byte[] slice = new byte[i - this.cursor];
			System.arraycopy(this.data, this.cursor, slice, 0, i - this.cursor);
			this.cursor = i + 1;
			return slice;
		}
		byte[] slice = new byte[this.data.length - this.cursor];
		System.arraycopy(this.data, this.cursor, slice, 0, this.data.length - this.cursor);
		this.cursor = this.data.length;
		return slice;
	}
	
	public final String readString()
	{
		try
		{
			return new String(this.readLine(), "UTF-8");
		}
		catch (Exception _ex)
		{
			return new String(this.readLine());
		}
	}
	
	public final int readInt()
	{
		// Parses the next line as a decimal number. Throws NumberFormatException if the line is
		// not one.
		return Integer.parseInt(new String(this.readLine()));
	}
	
	public final String target()
	{
		return this.getRouteEntry(0);
	}
	
	public final String getRouteEntry(int index)
	{
		if ((index >= 0) && (index < this.route.length))
		{
			return this.route[index];
		}
		// Any out-of-range index gets the last entry.
		return this.route[this.route.length - 1];
	}
	
	/**
	 * Shifts every route entry up by one and leaves null in the last slot. The array length never
	 * changes.
	 */
	public final void consume()
	{
		for (int i = 0; i < this.route.length - 1; i++)
		{
			this.route[i] = this.route[i + 1];
		}
		this.route[this.route.length - 1] = null;
	}
	
	/**
	 * Joins values with one delimiter between each. E.g. {"ab","c"} becomes "ab\nc", length 2+1+1
	 * = 4. A null array gives null and an empty one no bytes.
	 */
	public static final byte[] join(byte[][] values)
	{
		if (values == null)
		{
			return null;
		}
		if (values.length == 0)
		{
			return new byte[0];
		}
		int size = 0;
		int offset = 0;
		int i;
		for (i = 0; i < values.length - 1; i++)
		{
			size += values[i].length + 1;
		}
		byte[] bytes = new byte[size + values[values.length - 1].length];
		for (i = 0; i < values.length - 1; i++)
		{
			System.arraycopy(values[i], 0, bytes, offset, values[i].length);
			offset += values[i].length;
			bytes[offset] = (byte) DELIMITER;
			++offset;
		}
		System.arraycopy(values[values.length - 1], 0, bytes, offset, values[values.length - 1].length);
		return bytes;
	}
}
