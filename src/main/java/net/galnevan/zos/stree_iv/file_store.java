/*
 * Keeps fixed-size blocks in one RandomAccessFile, with block 0 holding a header that records the
 * magic number, the configured sizes, the block count, the root node and the next free block.
 * startup opens the file and reads block 0. If block 0 is too short or lacks the magic, init
 * writes a fresh header; otherwise the saved settings must match the constructor arguments. Each
 * header change is written back to block 0 right away. Blocks are handed out in sequence from the
 * free position and given back only from the end, which truncates the file. startup must run
 * before any load or store, and shutdown closes the handle.
 */
package net.galnevan.zos.stree_iv;

import io.utils.IOLogger;
import io.utils.Ret;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class file_store implements backing_store {
    private IOLogger log;
    /**
     * Stored in the header's first eight bytes so that an initialized store can be recognized.
     */
    private static final long GALNEVAN_OBJECT_STORE_STREE_IV_MAGIC =
            Long.decode("0x5a454e4f53535434");
    private String m_store_filename;
    private RandomAccessFile m_datastore;
    /**
     * These constructor values are compared with the saved header by check_magic and copied into
     * the header by init.
     */
    private int m_initial_block_size;
    private int m_initial_nodes_per_blocks;
    private long m_initial_store_size_in_bytes;
    /**
     * In-memory copy of block 0. Its block size and counters set the offsets and bounds used by
     * writes, loads and allocation.
     */
    private header m_header;


    public class header {
        private long m_magic;
        private long m_store_size_in_bytes;
        private int  m_nodes_per_block;
        private int m_block_size;
        private int m_block_count;
        private int m_root_node;
        private int m_free_position;

        /**
         * 8 + 8 + 5 * 4 = 36 bytes: the magic, the store size, then five ints. This must agree
         * with the field order in serialize and deserialize.
         */
        public int serialized_size(){
            return 8 + 8 + 4 + 4 + 4 + 4 + 4;
        }

        private byte [] serialize() {
            ByteBuffer bb = ByteBuffer.allocate(serialized_size());
            bb.putLong(m_magic);
            bb.putLong(m_store_size_in_bytes);
            bb.putInt(m_nodes_per_block);
            bb.putInt(m_block_size);
            bb.putInt(m_block_count);
            bb.putInt(m_root_node);
            bb.putInt(m_free_position);
            return bb.array();
        }

        /**
         * Reads the fields in the order serialize writes them. A short array raises
         * BufferUnderflowException, which is caught here and returned as an error.
         */
        private Ret deserialize(byte [] val) {
            try {
                ByteBuffer bb = ByteBuffer.wrap(val);
                m_magic = bb.getLong();
                m_store_size_in_bytes = bb.getLong();
                m_nodes_per_block = bb.getInt();
                m_block_size = bb.getInt();
                m_block_count = bb.getInt();
                m_root_node = bb.getInt();
                m_free_position = bb.getInt();
                return null;
            } catch (Throwable e) {
                return Ret.r(log, "Unable to deserialize header packet: " + e.getMessage());
            }
        }
    }


    public file_store(IOLogger log, String filename, long store_size_in_bytes,
                      int initial_block_size, int initial_nodes_per_block) {
        this.log = log;
        this.m_datastore = null;
        this.m_store_filename = filename;
        this.m_initial_store_size_in_bytes = store_size_in_bytes;
        this.m_initial_block_size = initial_block_size;
        this.m_initial_nodes_per_blocks = initial_nodes_per_block;
        this.m_header = new header();
    }

    /**
     * Mode rw creates the file when it is absent. If check_magic reports an error or init fails,
     * the handle is closed again so a later startup can retry.
     */
    public Ret startup() {
        if (m_datastore != null) {
            return Ret.r(log, "file store has already been initialized.");
        }

        try {
            m_datastore = new RandomAccessFile(m_store_filename, "rw");
        } catch (FileNotFoundException e) {
            m_datastore = null;
            return Ret.r(log, "file not found trying to create: " + m_store_filename);
        }

        ArrayList<Boolean> result = new ArrayList();
        Ret r = check_magic(result);

        if (r != null) {
            shutdown();
            return r;
        }

        // false means block 0 already holds a matching header, so nothing is written and the file
        // stays open.
        if (!result.get(0)) {
            return null;
        }

        r = init();

        if (r == null) {
            return null;
        }
        shutdown();
        return r;
    }

    /**
     * finally clears the handle even when close throws, so the already-initialized check in
     * startup does not block a retry.
     */
    public Ret shutdown() {
        if (m_datastore == null) {
            return Ret.r(log, "not initialized or already shut down.");
        }

        try {
            m_datastore.close();
        } catch (IOException e) {
            return Ret.r(log, "error closing datastore " + m_store_filename + " error: " + e.getMessage());
        } finally {
            m_datastore = null;
        }
        return null;
    }

    /**
     * Sets result to true when block 0 is missing or foreign and the store needs init, and to
     * false when block 0 holds a matching header. A header that has the magic but different
     * settings is returned as an error rather than reinitialized.
     */
    private Ret check_magic(ArrayList<Boolean> result) {
        byte [] buff = new byte[m_initial_block_size];
        ArrayList<Integer> bytes_read = new ArrayList();
        Ret r = read_raw_data(0, buff, bytes_read);

        if (r != null) {
            return r;
        }

        // A new empty file reads -1 here (end of file), which is below the 36-byte header size, so
        // it counts as uninitialized.
        if (bytes_read.get(0) < m_header.serialized_size()) {
            result.add(true);
            return null;
        }

        r = m_header.deserialize(buff);

        if (r != null) {
            return r;
        }

        if(m_header.m_magic != GALNEVAN_OBJECT_STORE_STREE_IV_MAGIC) {
            result.add(true);
            return null;
        }

        if(m_header.m_block_size != m_initial_block_size) {
            return Ret.r(log, "block size store cached in backing storage " + m_header.m_block_size +
                    " doesn't match initial block size " + m_initial_block_size);
        }
        if(m_header.m_store_size_in_bytes != m_initial_store_size_in_bytes) {
            return Ret.r(log, "store size in bytes cached in backing storage " + m_header.m_store_size_in_bytes +
                    " doesn't match initial store size in bytes " + m_initial_store_size_in_bytes);
        }
        if(m_header.m_nodes_per_block != m_initial_nodes_per_blocks) {
            return Ret.r(log, "nodes per block cached in backing storage " + m_header.m_nodes_per_block +
                    " doesn't match initial nodes per block " + m_initial_nodes_per_blocks);
        }

        // Example: 256 blocks of 4096 bytes need 1,048,576 bytes, which fits a store size of
        // exactly that value.
        if (m_header.m_block_count * m_header.m_block_size > m_header.m_store_size_in_bytes) {
            return Ret.r(log, "block count " + m_header.m_block_count + " times block_size " + m_header.m_block_size +
                    " is greater than backing storage stored size " + m_header.m_store_size_in_bytes);
        }

        result.add(false);
        return null;
    }

    /**
     * Pads a short buffer with zeros to a full block so each write covers the whole block. The
     * file offset is block_id times block_size, computed as a long so large ids do not overflow
     * int.
     */
    private Ret write_raw_data(int block_id, byte [] buff) {
        if (buff.length > m_header.m_block_size) {
            return Ret.r(log, "write_raw_data asked to write " + buff.length + " bytes but the block size is " + m_header.m_block_size);
        }

        if (buff.length < m_header.m_block_size) {
            byte [] padded = new byte[m_header.m_block_size];
            System.arraycopy(buff, 0, padded, 0, buff.length);
            buff = padded;
        }

        long seek_pos = (long) block_id * m_header.m_block_size;
        int write_length = buff.length;

        try {
            m_datastore.seek(seek_pos);
            m_datastore.write(buff, 0, write_length);
        } catch (IOException e) {
            return Ret.r(log, "Error writing to data store at position  " + seek_pos + " length " + write_length + " error: " + 
                         e.getMessage());

        }
        return null;
    }

    /**
     * Applies the same bound check as write_raw_data, then writes the data zero-padded to one
     * block.
     */
    public Ret store(int block_id, byte [] block_data) {
        if (block_data.length > m_header.m_block_size) {
            return Ret.r(log, "write_raw_data asked to write " + block_data.length + " bytes but the block size is " + m_header.m_block_size);
        }
        return write_raw_data(block_id, block_data);
    }

    /**
     * Always requests a full initial-size block at block_id's offset and reports the number of
     * bytes read. That count can be smaller near the end of the file, or -1 past it, and the
     * caller decides whether it is enough.
     */
    private Ret read_raw_data(int block_id, byte [] buff, ArrayList<Integer> length) {
        if (buff.length > m_initial_block_size) {
            return Ret.r(log, "read_raw_data asked to read " + m_header.m_block_size + " bytes into a " + buff.length + " return value");
        }

        long seek_pos = (long) block_id * m_initial_block_size;
        int read_length = m_initial_block_size;
        int bytes_read;

        try {
            m_datastore.seek(seek_pos);
            bytes_read = m_datastore.read(buff, 0, read_length);
        } catch (IOException e) {
            return Ret.r(log, "Error reading from data store at position  " + seek_pos + " length " + read_length + " error: " +
                         e.getMessage());
        }
        length.clear();
        length.add(bytes_read);
        return null;
    }

    /**
     * Succeeds only when a whole block is read, so a block past the end of the file or one that is
     * only partly written is an error. The freshly allocated buffer is what gets returned.
     */
    public Ret load(int id, ArrayList<byte []> result) {
        byte [] buff = new byte[m_header.m_block_size];
        ArrayList<Integer> bytes_read = new ArrayList();

        Ret r = read_raw_data(id, buff, bytes_read);

        if (r != null) {
            return r;
        }

        int size_returned = bytes_read.get(0);

        if (size_returned != m_header.m_block_size) {
            return Ret.r(log, "Unable to read from data store block " + id + " length " + m_header.m_block_size + ", only received " + size_returned + " bytes");
        }

        result.clear();
        result.add(buff);
        return null;
    }

    public Ret get_root_node(ArrayList<Integer> result) {
        result.clear();
        result.add(m_header.m_root_node);
        return null;
    }

    /**
     * Updates the header in memory, then writes it to block 0.
     */
    public Ret set_root_node(int root_node) {
        m_header.m_root_node = root_node;
        return write_raw_data(0, m_header.serialize());
    }

    /**
     * Writes a fresh header. block_count is the store size divided by the block size, for example
     * 1,048,576 / 4096 = 256. The root starts at 0 and the free position at 1, because block 0
     * holds the header.
     */
    public Ret init() {
        m_header.m_magic = GALNEVAN_OBJECT_STORE_STREE_IV_MAGIC;
        m_header.m_store_size_in_bytes = m_initial_store_size_in_bytes;
        m_header.m_block_size = m_initial_block_size;
        m_header.m_nodes_per_block = m_initial_nodes_per_blocks;
        m_header.m_block_count = (int) (m_initial_store_size_in_bytes / m_initial_block_size);
        m_header.m_root_node = 0;
        m_header.m_free_position = 1;
        return write_raw_data(0, m_header.serialize());
    }

    public Ret get_free_position(ArrayList<Integer> result) {
        result.clear();
        result.add(m_header.m_free_position);
        return null;
    }

    /**
     * Saves the new free position. When the position moves down, the file is also cut to end at
     * that block; for example, free_id 3 with 4096-byte blocks sets the length to 12288.
     */
    private Ret set_free_position(int free_id) {
        boolean shrink = false;

        if (free_id < m_header.m_free_position) {
            shrink = true;
        }

        m_header.m_free_position = free_id;
        Ret r = write_raw_data(0, m_header.serialize());

        if (r != null) {
            return r;
        }

        if (!shrink) {
            return null;
        }

        // shrink file
        long file_length = (long) free_id * m_header.m_block_size;
        try {
            m_datastore.setLength(file_length);
        } catch (IOException e) {
            return Ret.r(log, "error trying to shrink backing store file, error: " + e.getMessage());
        }

        return null;
    }

    public Ret get_total_blocks(ArrayList<Integer> result) {
        result.clear();
        result.add(m_header.m_block_count);
        return null;
    }

    /**
     * Hands out amount consecutive blocks from the free position. For example, free position 5 and
     * amount 3 return 5, 6 and 7 and leave the position at 8. The request is refused if it would
     * pass block_count.
     */
    public Ret allocate(int amount, ArrayList<Integer> free_blocks) {
        if (m_header.m_free_position + amount > m_header.m_block_count) {
            return Ret.r(log, "Not enough space available to allocate " + amount + " blocks.");
        }

        free_blocks.clear();

        while (amount > 0) {
            free_blocks.add(m_header.m_free_position);
            m_header.m_free_position++;
            amount--;
        }
        return set_free_position(m_header.m_free_position);
    }

    /**
     * Releases only the highest allocated block by stepping the free position back by one, which
     * also truncates the file.
     */
    public Ret deallocate() {
        return set_free_position(m_header.m_free_position - 1);
    }
}
