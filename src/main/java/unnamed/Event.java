package unnamed;

public final class Event
{
	public final int code;
	public final String tag;
	private final byte[] data;
	private final String[] lines;
	/**
	 * The newline character: join writes it between values and readLine splits on it.
	 */
	private static char DELIMITER = 10;
	private int cursor;
	
	public Event(int sig, String tag, byte[] data, String[] lines)
	{
		this.code = sig;
		// Null arguments become empty values, so readers never see a null tag, data or line list.
		this.tag = tag == null ? "" : tag;
		this.data = data == null ? new byte[0] : data;
		if (lines == null)
		{
			this.lines = new String[1];
			this.lines[0] = "";
		}
		else
		{
			this.lines = new String[lines.length];
			for (int i = 0; i < this.lines.length; i++)
			{
				this.lines[i] = lines[i] != null ? lines[i] : "";
			}
		}
	}
	
	public static final Event create(String tag, byte[][] data)
	{
		return new Event(2, tag, Event.join(data), (String[]) null);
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
	
	public final String readTag()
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
	
	public final int screenId()
	{
		// Parses the next line as a decimal number. Throws NumberFormatException if the line is
		// not one.
		return Integer.parseInt(new String(this.readLine()));
	}
	
	public final String target()
	{
		return this.getLine(0);
	}
	
	public final String getLine(int index)
	{
		if ((index >= 0) && (index < this.lines.length))
		{
			return this.lines[index];
		}
		// Any out-of-range index gets the last line.
		return this.lines[this.lines.length - 1];
	}
	
	/**
	 * Shifts every line up by one and leaves null in the last slot. The array length never
	 * changes.
	 */
	public final void consume()
	{
		for (int i = 0; i < this.lines.length - 1; i++)
		{
			this.lines[i] = this.lines[i + 1];
		}
		this.lines[this.lines.length - 1] = null;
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
		int arrays = 0;
		int offset = 0;
		int i;
		for (i = 0; i < values.length - 1; i++)
		{
			arrays += values[i].length + 1;
		}
		byte[] target = new byte[arrays + values[values.length - 1].length];
		for (i = 0; i < values.length - 1; i++)
		{
			System.arraycopy(values[i], 0, target, offset, values[i].length);
			offset += values[i].length;
			target[offset] = (byte) DELIMITER;
			++offset;
		}
		System.arraycopy(values[values.length - 1], 0, target, offset, values[values.length - 1].length);
		return target;
	}
}
