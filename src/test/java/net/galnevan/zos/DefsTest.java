/*
 * Checks that ObjectDef and LocalBlockDef keep their fields through serialization, and how zospeer
 * sorts. Each roundtrip fills one object, serializes it with version 1, turns the bytes into a
 * String with the platform charset and deserializes that into a fresh object. The fields are
 * compared as lists, so one failed assert shows every mismatch at once.
 */
package net.galnevan.zos;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

// serialize(1) then deserialize(1) must give back every serialized field, even text holding the "|" separator
public class DefsTest
{
	@Test
	public void objectdef_roundtrip() throws Exception
	{
		ObjectDef a = new ObjectDef();
		a.disk_group = "dg1";
		// Holds the separator and a non-ASCII letter; length 5000000000 below is above
		// Integer.MAX_VALUE, so it must come back as the full long.
		a.object_id = "dir|file é";
		a.copies = 3;
		a.block_size = 65536;
		a.compression_type = ZOSDefs.COMPRESSION_TYPE_NONE;
		a.encryption_type = ZOSDefs.ENCRYPTION_TYPE_NONE;
		a.length = 5000000000L;

		ObjectDef b = new ObjectDef();
		assertNull(b.deserialize(null, 1, new String(a.serialize(1).toByteArray())));
		assertEquals(Arrays.asList(a.disk_group, a.object_id, a.copies, a.block_size, a.compression_type, a.encryption_type, a.length),
			Arrays.asList(b.disk_group, b.object_id, b.copies, b.block_size, b.compression_type, b.encryption_type, b.length));
	}

	@Test
	public void localblockdef_roundtrip() throws Exception
	{
		LocalBlockDef a = new LocalBlockDef();
		a.object_id = "dir|file";
		a.block_num = 7;
		// The hash holds 0, the separator byte and -1, none of which may be lost or cut in the
		// text form.
		a.block_hash = new byte[] { 0, '|', -1, 64 };
		a.possessors = new ArrayList<String>(Arrays.asList("uid1", "uid|2"));
		a.create_date = "2024-01-02 03:04:05.678";
		a.last_write_date = "2024-02-03 04:05:06.789";
		a.compression_type = 711;
		a.encryption_type = 611;
		a.block_size_orig = 4096;
		a.block_size_comp = 1234;

		LocalBlockDef b = new LocalBlockDef();
		assertNull(b.deserialize(null, 1, new String(a.serialize(1).toByteArray())));
		// Arrays get assertArrayEquals: inside the list comparison below they would match only
		// when they are the same object.
		assertArrayEquals(a.block_hash, b.block_hash);
		assertEquals(Arrays.asList(a.object_id, a.block_num, a.possessors, a.create_date, a.last_write_date, a.compression_type, a.encryption_type, a.block_size_orig, a.block_size_comp),
			Arrays.asList(b.object_id, b.block_num, b.possessors, b.create_date, b.last_write_date, b.compression_type, b.encryption_type, b.block_size_orig, b.block_size_comp));
	}

	// peers sort by percent free, ascending: two of the same size are not equal when their free space differs
	@Test
	public void zospeer_sort() throws Exception
	{
		zospeer a = new zospeer(), b = new zospeer(), c = new zospeer();
		a.totalspace = 200; a.freespace = 30;   // 15 %
		b.totalspace = 200; b.freespace = 100;  // 50 %
		c.totalspace = 100; c.freespace = 30;   // 30 %
		// The start order c, b, a is the reverse of the expected order, so an unsorted list cannot
		// pass; c sorts before b though its total space is smaller.
		ArrayList<zospeer> l = new ArrayList<zospeer>(Arrays.asList(c, b, a));
		Collections.sort(l);
		assertEquals(Arrays.asList(a, c, b), l);
	}
}
