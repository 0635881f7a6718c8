/*
 * Keeps byte, string and int values under string keys in an RMS record store. There is one shared
 * instance for mode 1 and one for any other mode. Construction fills the cache from every record:
 * mode 0 holds each value in memory, while mode 1 holds only keys and record ids and reads values
 * from the store when asked. Puts and removes are only queued; commit opens the store, applies the
 * deletes and then the writes, and closes it again. Each record holds the key, an int length and
 * the value bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Storage
{
	private static Storage prefsInstance;
	private static Storage onDemandInstance;
	private RecordStore store;
	/**
	 * Maps each key to its RecordEntry. In mode 1 the entries carry no value.
	 */
	private Hashtable cache;
	private byte mode;
	private boolean opened;
	/**
	 * Queued puts and removes wait here, untouched by reads, until commit.
	 */
	private Vector pendingWrites;
	private Vector pendingDeletes;
	
	private Storage(byte mode)
	{
		this.cache = new Hashtable();
		this.opened = false;
		this.pendingWrites = new Vector();
		this.pendingDeletes = new Vector();
		this.mode = mode;
		this.reload();
	}
	
	public static final Storage open(byte mode)
	{
		if (mode == 1)
		{
			if (Storage.onDemandInstance == null)
			{
				Storage.onDemandInstance = new Storage(mode);
			}
			return Storage.onDemandInstance;
		}
		if (Storage.prefsInstance == null)
		{
			Storage.prefsInstance = new Storage(mode);
		}
		return Storage.prefsInstance;
	}
	
	public final String getString(String key)
	{
		// Mode 1 never serves strings here; its values come through readValue.
		if (this.mode == 1)
		{
			return null;
		}
		String _ret = null;
		try
		{
			_ret = new String(this.readValue(key, false), "UTF-8");
		}
		catch (Exception _ex)
		{
		}
		return _ret;
	}
	
	public final int getInt(String key)
	{
		// Integer.MIN_VALUE is returned when the key is missing, because getString then gives null
		// and parseInt throws, and also when the text is not a number.
		int _ret = Integer.MIN_VALUE;
		try
		{
			_ret = Integer.parseInt(this.getString(key));
		}
		catch (NumberFormatException _nfex)
		{
		}
		return _ret;
	}
	
	/**
	 * Mode 0 answers from the cache. Mode 1 looks up the record id and reads that record from the
	 * store, opening it if needed. With closeAfter false the store stays open for further reads. A
	 * missing key gives null in both modes, since the lookup failure in mode 1 is caught.
	 */
	public final synchronized byte[] readValue(String key, boolean closeAfter)
	{
		byte[] v = null;
		if (this.mode == 0)
		{
			RecordEntry pe;
			if ((pe = (RecordEntry) this.cache.get(key)) != null)
			{
				v = pe.getValue();
			}
		}
		else
		{
			int rid;
			try
			{
				if ((rid = ((RecordEntry) this.cache.get(key)).recordId) >= 0)
				{
					if (!this.opened)
					{
						this.openStore();
					}
					v = this.readRecord(rid, true).getValue();
					if (closeAfter)
					{
						this.closeStore();
					}
				}
			}
			catch (Exception _ex)
			{
			}
		}
		return v;
	}
	
	/**
	 * Rebuilds the cache from scratch. Records that fail to parse are skipped, and if two records
	 * share a key, the one enumerated later replaces the other in the cache.
	 */
	public final synchronized void reload()
	{
		try
		{
			this.cache.clear();
			this.openStore();
			RecordEnumeration re;
			if ((re = this.store.enumerateRecords(null, null, false)) != null)
			{
				int count = re.numRecords();
				for (int i = 0; i < count; i++)
				{
					int rid = re.nextRecordId();
					RecordEntry entry = null;
					if (this.mode == 0)
					{
						entry = this.readRecord(rid, true);
					}
					else
					{
						entry = this.readRecord(rid, false);
					}
					if (entry != null)
					{
						this.cache.put(entry.key, entry);
					}
				}
				re.destroy();
			}
			this.closeStore();
		}
		catch (Exception _ex)
		{
		}
	}
	
	/**
	 * Record layout: UTF key, int length, value bytes. With withValue false only the key is read.
	 * Returns null if parsing fails.
	 */
	private RecordEntry readRecord(int id, boolean withValue) throws Exception
	{
		byte[] data = this.store.getRecord(id);
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		RecordEntry entry = null;
		byte[] v = null;
		try
		{
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);
			String k = dis.readUTF();
			if (withValue)
			{
				// The length prefix is the one writeRecord puts before the value bytes.
				v = new byte[dis.readInt()];
				dis.readFully(v);
			}
			entry = new RecordEntry(id, k, v);
			dis.close();
			bis.close();
		}
		catch (Exception _ex)
		{
		}
		return entry;
	}
	
	public final synchronized void putBytes(String key, byte[] val)
	{
		if ((key == null) || (val == null))
		{
			return;
		}
		// MIN_VALUE marks a key with no record yet. writeRecord stores under whatever id addRecord
		// returns.
		int rid = Integer.MIN_VALUE;
		if (this.cache.containsKey(key))
		{
			rid = ((RecordEntry) this.cache.get(key)).recordId;
		}
		// Repeated puts of one key all queue up. Commit writes them in order and deletes each
		// previous record, so the last value is the one kept.
		this.pendingWrites.addElement(new RecordEntry(rid, key, val));
	}
	
	public final void putString(String key, String val)
	{
		// UTF-8, as getString decodes it.
		try
		{
			this.putBytes(key, val.getBytes("UTF-8"));
		}
		catch (java.io.UnsupportedEncodingException _ex)
		{
		}
	}
	
	public final void putInt(String key, int val)
	{
		this.putString(key, String.valueOf(val));
	}
	
	public final synchronized void remove(String key)
	{
		if (key == null)
		{
			return;
		}
		// Removing first keeps at most one queued delete per entry. An uncached key queues null,
		// which commit skips.
		this.pendingDeletes.removeElement(this.cache.get(key));
		this.pendingDeletes.addElement(this.cache.get(key));
	}
	
	private void openStore() throws Exception
	{
		switch (this.mode)
		{
			case 0:
			{
				// The two modes use separate record stores, each created if absent.
				this.store = RecordStore.openRecordStore("PRMS", true);
				break;
			}
			case 1:
			{
				this.store = RecordStore.openRecordStore("BRMS", true);
				break;
			}
			default:
				break;
		}
		this.opened = true;
	}
	
	private void closeStore() throws Exception
	{
		this.store.closeRecordStore();
		this.store = null;
		this.opened = false;
	}
	
	public final synchronized void commit()
	{
		try
		{
			// Deletes run before writes. A write to a key already cached deletes its old record
			// once the new one is added, so each key keeps one record under the id from addRecord
			// and a failed add (e.g. a full store) keeps the old value.
			this.openStore();
			for (int i = 0; i < this.pendingDeletes.size(); i++)
			{
				RecordEntry pe;
				if ((pe = (RecordEntry) this.pendingDeletes.elementAt(i)) != null)
				{
					this.store.deleteRecord(pe.recordId);
					this.cache.remove(pe.key);
					pe.clear();
				}
			}
			this.pendingDeletes.removeAllElements();
			for (int i = 0; i < this.pendingWrites.size(); i++)
			{
				RecordEntry pe = (RecordEntry) this.pendingWrites.elementAt(i);
				RecordEntry old = (RecordEntry) this.cache.get(pe.key);
				this.writeRecord(pe);
				// writeRecord clears pe, and caches a new entry only when the add succeeded.
				if (old != null && this.cache.get(old.key) != old)
				{
					// For example, with key a cached at id 3, writeRecord adds id 7 and caches it,
					// so id 3 is deleted.
					this.store.deleteRecord(old.recordId);
				}
				pe.clear();
			}
			this.pendingWrites.removeAllElements();
			this.closeStore();
		}
		catch (Exception _ex)
		{
		}
	}
	
	private void writeRecord(RecordEntry entry)
	{
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		byte[] record = null;
		try
		{
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeUTF(entry.key);
			dos.writeInt(entry.getValueSize());
			dos.write(entry.getValue(), 0, entry.getValueSize());
			record = bos.toByteArray();
			// The new id from addRecord goes into the cache. Mode 1 caches only the id, keeping
			// the value out of memory.
			int rid = this.store.addRecord(record, 0, record.length);
			if (this.mode == 0)
			{
				this.cache.put(entry.key, new RecordEntry(rid, entry.key, entry.getValue()));
			}
			else
			{
				this.cache.put(entry.key, new RecordEntry(rid, entry.key, null));
			}
			entry.clear();
			dos.close();
			bos.close();
		}
		catch (Exception _ex)
		{
		}
	}
}
