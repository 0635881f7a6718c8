package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Serves named entries from a packed resource whose header is an index. A positive partSize is the
 * largest byte size of each numbered part file; zero or less means one unsplit file.
 */
public final class ResourceFile
{
	private final String source;
	private int partSize;
	private int[] entrySizes;
	private String[] names;
	private int[] entryTypes;
	/**
	 * Byte length of the whole header (partSize, count and every index record). Entry positions in
	 * an unsplit file count from the end of it.
	 */
	private int dataOffset;
	public static final byte[][] imageMarkers;
	public Hashtable index;
	
	static
	{
		byte[] pngHeader = new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52, (byte) 0x00, (byte) 0x00};
		byte[] pngTrailer = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82};
		byte[] pngHeader2 = new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52, (byte) 0x00, (byte) 0x00};
		byte[] pngTrailer2 = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82, (byte) 0x00};
		byte[] jpegHeader = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, (byte) 0x00, (byte) 0x10, (byte) 0x4A, (byte) 0x46, (byte) 0x49, (byte) 0x46, (byte) 0x00, (byte) 0x01};
		byte[] jpegTrailer = new byte[]{(byte) 0xFF, (byte) 0xD9};
		// Pairs by entry type: index type*2 is written before the stored bytes and type*2+1 after
		// them. The last pair is empty.
		imageMarkers = new byte[][] {pngHeader, pngTrailer, pngHeader2, pngTrailer2, jpegHeader, jpegTrailer, new byte[0], new byte[0]};
	}
	
	public ResourceFile(String source)
	{
		this(source, null);
	}
	
	public ResourceFile(String source, InputStream stream)
	{
		this.partSize = 0;
		this.entrySizes = new int[0];
		this.names = new String[0];
		this.entryTypes = new int[0];
		this.dataOffset = 0;
		this.index = new Hashtable();
		this.source = source;
		DataInputStream in = null;
		InputStream _input = stream;
		
		try
		{
			if (_input == null)
			{
				_input = this.getClass().getResourceAsStream(source);
			}
			in = new DataInputStream(_input);
			this.partSize = in.readInt();
			this.dataOffset += 4;
			int _entryCount = in.readInt();
			this.dataOffset += 4;
			
			this.entrySizes = new int[_entryCount];
			this.names = new String[_entryCount];
			this.entryTypes = new int[_entryCount];
			
			int _partPosition = 0;
			int _part = -1;
			int _partUsed = 0;
			if (this.partSize > 0)
			{
				_part = 0;
			}
			
			for (int i = 0; i < _entryCount; i++)
			{
				this.entrySizes[i] = in.readInt();
				this.dataOffset += 4;
				this.names[i] = in.readUTF();
				// Adds the two-byte length prefix that readUTF consumed before the string bytes.
				this.dataOffset += this.names[i].getBytes().length + 2/*strlen bytes*/;
				this.entryTypes[i] = in.readInt();
				this.dataOffset += 4;
				
				// Entries fill part files in order. When this entry would push the running size
				// past partSize bytes, it starts the next part at position 0. E.g. partSize 100 with
				// sizes 60 and 50 puts the second entry at part 1, position 0.
				if ((this.partSize > 0) && ((_partUsed += this.entrySizes[i]) > this.partSize))
				{
					_partUsed = this.entrySizes[i];
					_part++;
					_partPosition = 0;
				}
				
				// Holds {size, position, type, part}. Part is -1 when unsplit.
				// loadResourceFrom uses the entry type to pick the markers.
				this.index.put(this.names[i], new int[]
				{
					this.entrySizes[i],
					_partPosition,
					this.entryTypes[i],
					_part
				});
				_partPosition += this.entrySizes[i];
			}
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException _ioEx)
				{
				}
			}
			// Closing in already closed a stream opened here, so only a caller's stream needs
			// closing.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException _ioEx)
				{
				}
			}
		}
	}
	
	public final byte[] read(String name)
	{
		try
		{
			return this.loadResourceFrom(name, null);
		}
		catch (IOException _ex)
		{
			_ex.printStackTrace();
		}
		return null;
	}
	
	public final byte[] loadResourceFrom(String name, InputStream stream) throws IOException
	{
		Object _found = (this.index.get(name));
		if (_found == null)
		{
			throw new IOException(name);
		}
		int[] _entry = (int[]) _found;
		int _size = _entry[0];
		int _position = _entry[1];
		int _type = _entry[2];
		int _part = _entry[3];
		InputStream _input = stream;
		byte[] _data = null;
		ByteArrayOutputStream _bos = new ByteArrayOutputStream();
		
		try
		{
			if (_input == null)
			{
				// A part is opened as source followed by its number, e.g. "/d" and part 2 open
				// "/d2".
				_input = this.getClass().getResourceAsStream(this.source + (_part >= 0 ? _part + "" : ""));
			}
			
			if (_part < 0)
			{
				// Only unsplit files carry the header in front of the entries.
				_position += this.dataOffset;
			}
			
			// skip to the entry in chunks of 10000 bytes
			byte[] _skipBuffer = new byte[10000];
			int _skipped = 0;
			
			// Skips in 10000-byte reads and then reads the remainder. E.g. position 25000 reads
			// 10000 twice, then 5000. readFully keeps reading until each chunk is whole.
			while (_skipped <= _position - 10000)
			{
				new DataInputStream(_input).readFully(_skipBuffer);
				_skipped += 10000;
			}
			_skipBuffer = new byte[_position - (_skipped / 10000 * 10000)];
			new DataInputStream(_input).readFully(_skipBuffer);
			byte[] _chunk = new byte[_size];
			new DataInputStream(_input).readFully(_chunk);
			
			// entries of any other type than 3 are stored without their header and trailer
			if (_type != 3)
			{
				_bos.write(imageMarkers[_type * 2]);
				_bos.write(_chunk);
				_bos.write(imageMarkers[_type * 2 + 1]);
				_data = _bos.toByteArray();
			}
			else
			{
				_data = _chunk;
			}
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}
		finally
		{
			try
			{
				_bos.close();
			}
			catch (IOException _ioEx)
			{
			}
			if (_input != null)
			{
				try
				{
					_input.close();
				}
				catch (IOException _ioEx)
				{
				}
			}
		}
		// Null when reading failed. An unknown name throws instead.
		return _data;
	}
}
