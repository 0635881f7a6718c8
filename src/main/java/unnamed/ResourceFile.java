package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Serves named entries from a packed resource whose header is an index. A positive version is the
 * largest byte size of each numbered part file; zero or less means one unsplit file.
 */
public final class ResourceFile
{
	private final String source;
	private int version;
	private int[] entrySizes;
	private String[] names;
	private int[] offsets;
	/**
	 * Byte length of the whole header (version, count and every index record). Entry positions in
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
		this.version = 0;
		this.entrySizes = new int[0];
		this.names = new String[0];
		this.offsets = new int[0];
		this.dataOffset = 0;
		this.index = new Hashtable();
		this.source = source;
		DataInputStream in = null;
		InputStream _stream = stream;
		
		try
		{
			if (_stream == null)
			{
				_stream = this.getClass().getResourceAsStream(source);
			}
			in = new DataInputStream(_stream);
			this.version = in.readInt();
			this.dataOffset += 4;
			int _entryCount = in.readInt();
			this.dataOffset += 4;
			
			this.entrySizes = null;
			this.entrySizes = new int[_entryCount];
			this.names = null;
			this.names = new String[_entryCount];
			this.offsets = null;
			this.offsets = new int[_entryCount];
			
			int _fileUsed = 0;
			int _physFile = -1;
			int _curSize = 0;
			if (this.version > 0)
			{
				_physFile = 0;
			}
			
			for (int i = 0; i < _entryCount; i++)
			{
				this.entrySizes[i] = in.readInt();
				this.dataOffset += 4;
				this.names[i] = in.readUTF();
				// Adds the two-byte length prefix that readUTF consumed before the string bytes.
				this.dataOffset += this.names[i].getBytes().length + 2/*strlen bytes*/;
				this.offsets[i] = in.readInt();
				this.dataOffset += 4;
				
				// Entries fill part files in order. When this entry would push the running size
				// past version bytes, it starts the next part at position 0. E.g. version 100 with
				// sizes 60 and 50 puts the second entry at part 1, position 0.
				if ((this.version > 0) && ((_curSize += this.entrySizes[i]) > this.version))
				{
					_curSize = this.entrySizes[i];
					_physFile++;
					_fileUsed = 0;
				}
				
				// Holds {size, position, stored int, part}. Part is -1 when unsplit.
				// loadResourceFrom uses the stored int as the entry type that picks the markers.
				this.index.put(this.names[i], new int[]
				{
					this.entrySizes[i],
					_fileUsed,
					this.offsets[i],
					_physFile
				});
				_fileUsed += this.entrySizes[i];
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
		Object _tmp = (this.index.get(name));
		if (_tmp == null)
		{
			throw new IOException(name);
		}
		int[] _ents = (int[]) _tmp;
		int _size = _ents[0];
		int _offs = _ents[1];
		int _coff = _ents[2];
		int _mark = _ents[3];
		InputStream _istream = stream;
		byte[] _data = null;
		ByteArrayOutputStream _bos = new ByteArrayOutputStream();
		
		try
		{
			if (_istream == null)
			{
				// A part is opened as source followed by its number, e.g. "/d" and part 2 open
				// "/d2".
				_istream = this.getClass().getResourceAsStream(this.source + (_mark >= 0 ? _mark + "" : ""));
			}
			
			if (_mark < 0)
			{
				// Only unsplit files carry the header in front of the entries.
				_offs += this.dataOffset;
			}
			
			// skip to the entry in chunks of 10000 bytes
			byte[] _skim = new byte[10000];
			int _done = 0;
			
			// Skips in 10000-byte reads and then reads the remainder. E.g. position 25000 reads
			// 10000 twice, then 5000. readFully keeps reading until each chunk is whole.
			while (_done <= _offs - 10000)
			{
				new DataInputStream(_istream).readFully(_skim);
				_done += 10000;
			}
			_skim = new byte[_offs - (_done / 10000 * 10000)];
			new DataInputStream(_istream).readFully(_skim);
			byte[] _chunk = new byte[_size];
			new DataInputStream(_istream).readFully(_chunk);
			
			// entries of any other type than 3 are stored without their header and trailer
			if (_coff != 3)
			{
				_bos.write(imageMarkers[_coff * 2]);
				_bos.write(_chunk);
				_bos.write(imageMarkers[_coff * 2 + 1]);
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
			if (_istream != null)
			{
				try
				{
					_istream.close();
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
