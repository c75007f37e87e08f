/*
 * Holds the metadata of one stored block and converts it to and from a pipe-separated text form,
 * with a version number choosing the layout; version 1 is the only layout handled. serialize_v1
 * writes each field followed by a "|" and puts the possessor count before the possessor entries.
 * deserialize_v1 reads the fields back in that same order, so the two methods must change
 * together.
 */
package net.galnevan.zos;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;
import io.utils.ZenSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LocalBlockDef {
	public String object_id;
	public int block_num;
	public byte[] block_hash;
	public ArrayList<String> possessors;
	public String create_date;
	public String last_write_date;
	public int compression_type;
	public int encryption_type;
	public int block_size_orig;
	public int block_size_comp;
	
	public ByteArrayOutputStream serialize(int version) throws IOException {
		// Any version other than 1 yields null rather than an exception, so callers must check the
		// result.
		if (version == 1)
			return serialize_v1();
		else
			return null;
		// TODO: log          unknown serialize version
	}
	
	private ByteArrayOutputStream serialize_v1() throws IOException {
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		ret.write(ZenSerializer.tobytes(object_id));
		ret.write("|".getBytes());
		ret.write(ZenSerializer.tobytes(block_num));
		ret.write("|".getBytes());
		ret.write(ZenSerializer.tobytes(block_hash));
		ret.write("|".getBytes());
		// The count tells the reader how many possessor fields follow; e.g. two possessors give a
		// count field and then two name fields.
		ret.write(ZenSerializer.tobytes(possessors.size()));
		ret.write("|".getBytes());
		for (int i = 0; i < possessors.size(); i++) {
			ret.write(ZenSerializer.tobytes(possessors.get(i)));
			ret.write("|".getBytes());
		}
		ret.write(ZenSerializer.tobytes(create_date));
		ret.write("|".getBytes());
		ret.write(ZenSerializer.tobytes(last_write_date));
		ret.write("|".getBytes());
		ret.write(ZenSerializer.tobytes(compression_type));
		ret.write("|".getBytes());
		ret.write(ZenSerializer.tobytes(encryption_type));
		ret.write("|".getBytes());
		ret.write(ZenSerializer.tobytes(block_size_orig));
		ret.write("|".getBytes());
		ret.write(ZenSerializer.tobytes(block_size_comp));
		ret.write("|".getBytes());
		return ret;
	}
	
	/**
	 * Fills this object's fields in place and returns null on success or an error Ret; for an
	 * unsupported version no field is changed.
	 */
	public Ret deserialize(IOLogger log, int version, String data) {
		
		if (version == 1)
			return deserialize_v1(log, data);
		else
			return Ret.r(log, "unsupported version "+version+" to deserialize.");
		
	}
	
	
	private Ret deserialize_v1(IOLogger log, String data) {
		ArrayList<String> datakind = new ArrayList<String>();
		ArrayList<Object> dataout = new ArrayList<Object>();
		// split takes a regular expression, so the separator goes through Utils.regexify before
		// the text is cut at the pipes that serialize_v1 wrote.
		String[] spl = data.split(Utils.regexify("|"));
		// Each call passes the same spl, datakind and dataout together with a prototype of the
		// expected type, and the value is read from dataout index 0; a non-null Ret returns at
		// once and keeps the fields already set.
		Ret ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new String());
		if (ret != null) {
			return ret;
		}
		// TODO: log           getnextfielddata failed:
		object_id = (String)(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new Integer(0));
		if (ret != null) { return ret; }
		// TODO: log           getnextfielddata failed:
		block_num = (Integer)(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new byte[0]);
		if (ret != null) { return ret; }
		// TODO: log           getnextfielddata failed:
		block_hash = (byte[])(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new Integer(0));
		if (ret != null) { return ret; }
		// TODO: log           getnextfielddata failed:
		int num_possessors = (Integer)(dataout.get(0));
		// A fresh list replaces any earlier possessors, so repeated deserializations do not append
		// to one another.
		possessors = new ArrayList<String>();
		
		for (int i = 0; i < num_possessors; i++) {
			ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new String());
			if (ret != null) { return ret; }
			// TODO: log           getnextfielddata failed:
			possessors.add((String)(dataout.get(0)));
		}
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new String());
		if (ret != null) { return ret; }
		// TODO: log           getnextfielddata failed:
		create_date = (String)(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new String());
		if (ret != null) { return ret; }
		// TODO: log           getnextfielddata failed:
		last_write_date = (String)(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new Integer(0));
		if (ret != null) { return ret; }
		// TODO: log           getnextfielddata failed:
		compression_type = (Integer)(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new Integer(0));
		if (ret != null) { return ret; }
		// TODO: log           getnextfielddata failed:
		encryption_type = (Integer)(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new Integer(0));
		if (ret != null) { return ret; }
		block_size_orig = (Integer)(dataout.get(0));
		
		ret = ZenSerializer.getnextfielddata(log, spl, datakind, dataout, new Integer(0));
		if (ret != null) { return ret; }
		block_size_comp = (Integer)(dataout.get(0));
		
		// Null signals that every field was read.
		return null;
	}
	
}
