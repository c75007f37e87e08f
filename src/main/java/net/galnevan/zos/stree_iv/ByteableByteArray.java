/*
 * Wraps a raw byte array as a key or value. Bytes pass through unchanged, ordering is byte by
 * byte, and split cuts the array into fixed-size copies.
 */
package net.galnevan.zos.stree_iv;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteableByteArray
        implements Comparable<ByteableByteArray>, Byteable<ByteableByteArray> {
    private byte[] m_data;
    public ByteableByteArray(byte[] data) {
        m_data = data;
    }
    public byte[] to_bytes() {
        return m_data;
    }
    public void from_bytes(byte[] bytes) {
        m_data = bytes;
    }

    /**
     * The clone shares the same array as this object, so a change to that array is seen through
     * both.
     */
    public ByteableByteArray clone_self() {
        return new ByteableByteArray(m_data);
    }
    /**
     * ByteBuffer comparison walks both arrays byte by byte as signed values. When one array is a
     * prefix of the other, the shorter one sorts first.
     */
    public int compareTo(ByteableByteArray other){
        return ByteBuffer.wrap(this.m_data).compareTo(ByteBuffer.wrap(other.m_data));
    }
    public int get_length(){
        return m_data.length;
    }

    public ByteableByteArray [] split(int split_size){
        if(split_size == 0){
            return null;
        }
        // Example: 10 bytes with split_size 4 give 2 full chunks, [0,4) and [4,8), plus a 2-byte
        // tail [8,10), so the result has 3 entries.
        int array_length = m_data.length / split_size;
        int full_entries = array_length;
        int final_entry_length = m_data.length % split_size;
        if(final_entry_length != 0){
            array_length++;
        }
        ByteableByteArray [] result = new ByteableByteArray[array_length];
        for(int i = 0; i < full_entries; i++){
            byte [] base_array = Arrays.copyOfRange(m_data, split_size * i, split_size * (i + 1));
            result[i] = new ByteableByteArray(base_array);
        }
        if(final_entry_length != 0){
            byte [] base_array = Arrays.copyOfRange(m_data, split_size * full_entries,
                    split_size * full_entries + final_entry_length);
            result[full_entries] = new ByteableByteArray(base_array);
        }
        return result;
    }
    /**
     * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} becomes 0AFF.
     */
    public String toString() {
        String result = "";
        for(int i = 0; i < m_data.length; i++){
            result += String.format("%02X", m_data[i]);
        }
        return result;
    }
}
