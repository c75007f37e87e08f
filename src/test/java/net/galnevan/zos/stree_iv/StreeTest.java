package net.galnevan.zos.stree_iv;

import static org.junit.Assert.*;

import io.utils.IOLogger;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// stree_iv on a real store file in a temporary folder, one-byte keys and values of up to 8 bytes.
public class StreeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ByteableByteArray b(int v)
	{
		return new ByteableByteArray(new byte[] {(byte)v});
	}

	@Test
	public void insert_existing_key_keeps_left_subtree() throws Exception
	{
		IOLogger log = new IOLogger(tmp.getRoot().getPath() + "/stree.log", 0, "zos");
		ArrayList<Integer> size = new ArrayList<Integer>();
		assertNull(stree_iv.calculate_block_size(log, b(0), b(0), 1, 8, 2, size));
		file_store fs = new file_store(log, tmp.getRoot().getPath() + "/stree.data", 1 << 20, size.get(0), 2);
		stree_iv<ByteableByteArray, ByteableByteArray> st = new stree_iv<ByteableByteArray, ByteableByteArray>(log, fs, 1, 8, 2, size.get(0), b(0), b(0));
		assertNull(st.startup());
		assertNull(st.update_or_insert(b(5), b(50)));
		assertNull(st.update_or_insert(b(3), b(30)));
		// 5 has 3 as its left child now; a second 5 goes left of it
		assertNull(st.insert(b(5), b(51)));

		ArrayList<Boolean> found = new ArrayList<Boolean>();
		ArrayList<byte[]> out = new ArrayList<byte[]>();
		assertNull(st.fetch(b(3), found, out));
		assertTrue(found.get(0));
		assertArrayEquals(new byte[] {30}, out.get(0));
		assertNull(st.delete(b(3)));
		assertNull(st.shutdown());
	}
}
