/*
 * Holds one stored object's definition: disk group, object id, copies, block size, compression and
 * encryption settings, and length. It fills that definition from a request packet, from a metadata
 * result row, or from a pipe-separated text form, and writes it back to a packet or to that text
 * form. read_from_packet decides which fields are required from the packet's function name. Every
 * Ret-returning method gives null on success or a Ret carrying the logged failure.
 */
package net.galnevan.zos;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;
import io.utils.Utils;
import io.utils.ZenSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ObjectDef
{
    public String disk_group;
	public String object_id;

	public ObjectDef()
	{
	}

	/**
	 * Checks run in order and stop at the first failure, so fields assigned before the failing
	 * check keep their new values. Disk group and object id are read for every function, and
	 * fields a function does not read keep whatever they held before.
	 */
	public Ret read_from_packet(IOLogger log, Packet p)
	{
		disk_group =  p.getstringn("odpdiskgroup");
		if (disk_group.length() == 0)
			return Ret.r(log, "Invalid disk group in object definition: zero length.");
		if (disk_group.length() > ZOSDefs.MAX_DISK_GROUP_LENGTH)
			return Ret.r(log, "Invalid disk group in object definition: too long " + disk_group.length() + " / " + ZOSDefs.MAX_DISK_GROUP_LENGTH);

		object_id = p.getstringn("odpobjectid");
		if (object_id.length() == 0)
			return Ret.r(log, "Invalid key in object definition: zero length.");
		if (object_id.length() > ZOSDefs.MAX_OBJECTID_LENGTH)
			return Ret.r(log, "Invalid key in object definition: too long " + object_id.length() + " / " + ZOSDefs.MAX_OBJECTID_LENGTH);

		// copies
		if (p.function.equals("write")
			|| p.function.equals("multiwrite")
			|| p.function.equals("createobject")
		)
		{
			// Copies are required only for write, multiwrite and createobject, and must lie in
			// 1..MAX_COPIES.
			Integer i = p.getint4("odpcopies");
			if (i == null)
				return Ret.r(log, "Missing or invalid number of copies in object definition");
			copies = i;
			if (copies < 1 || copies > ZOSDefs.MAX_COPIES)
				return Ret.r(log, "Invalid number of copies in object definition: " + copies);
		}
		if (p.function.equals("destroyobject")
		)
		{
			// The object size comes from the packet only for destroyobject.
			Long l = p.getlong8("odpobjectsize");
			if (l == null)
				return Ret.r(log, "Missing or invalid object size in object definition");
			length = l;
		}

		if (p.function.equals("destroyobject")
			|| p.function.equals("createobject")
			|| p.function.equals("read")
			|| p.function.equals("write")
			|| p.function.equals("multiread")
			|| p.function.equals("multiwrite")
		){
	        // block size
	        Integer i = p.getint4("odpblocksize");
	        if (i == null)
	            return Ret.r(log, "Missing or invalid block size in object definition");
	        block_size = i;
	        // A power of two has one set bit, so clearing the lowest bit leaves zero: 4096 & 4095
	        // is 0 and passes, while 3000 & 2999 is not 0 and is rejected. Zero also passes this
	        // test, so only the range checks below can reject it.
	        if ((block_size & (block_size - 1)) != 0)
	            return Ret.r(log, "Invalid block size in object definition: not a power of 2: " + block_size);
	        if (block_size < ZOSDefs.MIN_BLOCK_SIZE)
	            return Ret.r(log, "Invalid block size in object definition: " + block_size + " less than minimum: " + ZOSDefs.MIN_BLOCK_SIZE);
	        if (block_size > ZOSDefs.MAX_BLOCK_SIZE)
	            return Ret.r(log, "Invalid block size in object definition: " + block_size + " greater than maximum: " + ZOSDefs.MAX_BLOCK_SIZE);

			// Only the data-transfer functions carry compression, encryption and a key, so
			// createobject and destroyobject stop after the block size.
			if (p.function.equals("read")
				|| p.function.equals("write")
				|| p.function.equals("multiread")
				|| p.function.equals("multiwrite")
		 	){
				// compression
		        Integer j = p.getint4("odpcompressiontype");
		        if (j == null)
		            return Ret.r(log, "Missing or invalid compression type in object definition");
		        compression_type = j;

				// encryption
		        j = p.getint4("odpencryptiontype");
		        if (j == null)
		            return Ret.r(log, "Missing or invalid encryption type in object definition");
		        encryption_type = j;

				// The key must be non-empty and within
				// MIN_ENCRYPTION_KEY_LENGTH..MAX_ENCRYPTION_KEY_LENGTH characters.
				encryption_key = p.getstringn("odpencryptionkey");
				if (encryption_key.length() == 0)
					return Ret.r(log, "Invalid key in object definition: zero length.");
				if (encryption_key.length() < ZOSDefs.MIN_ENCRYPTION_KEY_LENGTH)
					return Ret.r(log, "Invalid key in object definition: too short " + encryption_key.length() + " / " + ZOSDefs.MIN_ENCRYPTION_KEY_LENGTH);
				if (encryption_key.length() > ZOSDefs.MAX_ENCRYPTION_KEY_LENGTH)
					return Ret.r(log, "Invalid key in object definition: too long " + encryption_key.length() + " / " + ZOSDefs.MAX_ENCRYPTION_KEY_LENGTH);
			}
		}

        return null;
	}

	/**
	 * Only the first row is used, and its columns are read by position: disk group, block size,
	 * length, two skipped columns, then copies. Numeric columns arrive as Long and are narrowed to
	 * int where the field is int. The row carries no compression or encryption data, so those
	 * fields are reset to none and the key to null.
	 */
	public Ret read_from_metadata_results(IOLogger log, String key, ArrayList<ArrayList<Object>> results)
	{
        ArrayList<Object> row = results.get(0);

		int i = 0;

        this.disk_group = (String)row.get(i++);
		this.object_id = key;
		this.block_size = (int)(long)((Long)row.get(i++));
		this.length = ((Long)row.get(i++));
        // skip two columns not needed here
        i++;
        i++;
		this.copies = (int)(long)(Long)(row.get(i++));

		this.compression_type = ZOSDefs.COMPRESSION_TYPE_NONE;
		this.encryption_type = ZOSDefs.ENCRYPTION_TYPE_NONE;
		this.encryption_key = null;

        return null;
	}

	/**
	 * String fields are added only when set, while the int fields are always added, so an unset
	 * number goes out as 0.
	 */
	public void store_in_packet(Packet p)
	{
		if (disk_group != null)
			p.add("odpdiskgroup", disk_group);
		p.add("odpcopies", copies);
		if (object_id != null)
			p.add("odpobjectid", object_id);
		p.add("odpblocksize", block_size);
		p.add("odpcompressiontype", compression_type);
		p.add("odpencryptiontype", encryption_type);
		if (encryption_key != null)
			p.add("odpencryptionkey", encryption_key);
	}

	/**
	 * Any version other than 1 gives null rather than a Ret, so callers must check for null.
	 */
	public ByteArrayOutputStream serialize(long version) throws IOException
	{
		if (version == 1)
			return serialize_v1();
		return null;
	}

	/**
	 * Writes seven fields, each followed by a "|": disk group, object id, copies, block size,
	 * compression type, encryption type, length. The encryption key is not part of this form.
	 * deserialize_v1 reads them back in the same order.
	 */
	private ByteArrayOutputStream serialize_v1() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(ZenSerializer.tobytes(disk_group));
		baos.write("|".getBytes());
		baos.write(ZenSerializer.tobytes(object_id));
		baos.write("|".getBytes());
		baos.write(ZenSerializer.tobytes(copies));
		baos.write("|".getBytes());
		baos.write(ZenSerializer.tobytes(block_size));
		baos.write("|".getBytes());
		baos.write(ZenSerializer.tobytes(compression_type));
		baos.write("|".getBytes());
		baos.write(ZenSerializer.tobytes(encryption_type));
		baos.write("|".getBytes());
		baos.write(ZenSerializer.tobytes(length));
		baos.write("|".getBytes());

		return baos;
	}

	public Ret deserialize(IOLogger log, int version, String s)
	{
		if (version == 1)
			return deserialize_v1(log, s);
		return Ret.r(log, "unsupported version " + version + " to deserialize.");
	}

	/**
	 * The text is split at the "|" separators, and each getnextfielddata call takes the next
	 * piece, converted to the type of its prototype argument, and leaves the result at values
	 * index 0. The read order must match serialize_v1, and the first failing field stops the read
	 * with earlier fields already set.
	 */
	private Ret deserialize_v1(IOLogger log, String s)
	{
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();

		String[] ss = s.split(Utils.regexify("|"));

		Ret o_ret = ZenSerializer.getnextfielddata(log, ss, fields, values, new String());
		if (o_ret != null) return o_ret;
		this.disk_group = (String)values.get(0);

		o_ret = ZenSerializer.getnextfielddata(log, ss, fields, values, new String());
		if (o_ret != null) return o_ret;
		this.object_id = (String)values.get(0);

		o_ret = ZenSerializer.getnextfielddata(log, ss, fields, values, new Integer(0));
		if (o_ret != null) return o_ret;
		this.copies = (Integer)values.get(0);

		o_ret = ZenSerializer.getnextfielddata(log, ss, fields, values, new Integer(0));
		if (o_ret != null) return o_ret;
		this.block_size = (Integer)values.get(0);

		o_ret = ZenSerializer.getnextfielddata(log, ss, fields, values, new Integer(0));
		if (o_ret != null) return o_ret;
		this.compression_type = (Integer)values.get(0);

		o_ret = ZenSerializer.getnextfielddata(log, ss, fields, values, new Integer(0));
		if (o_ret != null) return o_ret;
		this.encryption_type = (Integer)values.get(0);

		o_ret = ZenSerializer.getnextfielddata(log, ss, fields, values, new Long(0));
		if (o_ret != null) return o_ret;
		this.length = (Long)values.get(0);

		return null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////

    public long length;

	public int copies;
	public int block_size;
	public String encryption_key;

	public int compression_type;
	public int encryption_type;

}
