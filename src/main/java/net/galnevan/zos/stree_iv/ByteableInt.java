/*
 * Holds one int as a Byteable whose byte form is always four big-endian bytes, and split never
 * divides it.
 */
package net.galnevan.zos.stree_iv;

import java.nio.ByteBuffer;

public class ByteableInt
        implements  Byteable<ByteableInt> {
    int m_i;
    public ByteableInt(int i) {
        m_i = i;
    }

    public byte[] to_bytes(){
        ByteBuffer arr = ByteBuffer.allocate(4);
        arr.putInt(m_i);
        return arr.array();
    }
    /**
     * Reads the first four bytes as a big-endian int. A shorter array makes ByteBuffer throw
     * BufferUnderflowException.
     */
    public void from_bytes(byte[] bytes){
        ByteBuffer arr = ByteBuffer.wrap(bytes);
        m_i = arr.getInt();
    }
    public ByteableInt clone_self() {
        return new ByteableInt(m_i);
    }
    public String toString() {
        return "" + m_i;
    }
    public int get_length() {
        return 4;
    }
    /**
     * Any nonzero size returns one copy of this value, and zero returns null.
     */
    public ByteableInt [] split(int split_len) {
        if(split_len == 0){
            return null;
        }
        ByteableInt [] result = new ByteableInt[1];
        result[0] = new ByteableInt(this.m_i);
        return result;
    }
}
