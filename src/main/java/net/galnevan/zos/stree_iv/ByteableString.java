/*
 * Wraps a String as a Byteable key or value, converting through UTF-8 and splitting by character
 * count.
 */
package net.galnevan.zos.stree_iv;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ByteableString
        implements Comparable<ByteableString>, Byteable<ByteableString> {
    private String m_str = null;
    public ByteableString(String str) {
        init(str);
    }

    private void init(String str){
        m_str = str;
    }

    /**
     * Encodes as UTF-8, so the array can be longer than get_length: "é" has length 1 but encodes
     * to 2 bytes.
     */
    public byte[] to_bytes(){
        byte [] arr = m_str.getBytes(StandardCharsets.UTF_8);
        ByteBuffer result = ByteBuffer.allocate(arr.length);
        result.put(arr);
        return result.array();
    }

    /**
     * Charset.decode replaces malformed UTF-8 sequences with a replacement character instead of
     * throwing.
     */
    public void from_bytes(byte[] bytes){
        ByteBuffer arr = ByteBuffer.wrap(bytes);
        init(StandardCharsets.UTF_8.decode(arr).toString());
    }

    /**
     * Orders by String.compareTo, which compares UTF-16 code units, not the encoded bytes.
     */
    public int compareTo(ByteableString other){
        return this.m_str.compareTo(other.m_str);
    }

    public ByteableString clone_self() {
        return new ByteableString(m_str);
    }

    /**
     * Leading and trailing whitespace is trimmed only here; the stored string keeps it.
     */
    public String toString() {
        return m_str.trim();
    }
    
    public int get_length(){
        return m_str.length();
    }

    /**
     * Splits by chars, so "abcdefg" with split_len 3 gives abc, def and g. A split_len of 0
     * returns null.
     */
    public ByteableString [] split(int split_len) {
        if(split_len == 0){
            return null;
        }
        int array_length = m_str.length() / split_len;
        int full_entries = array_length;
        int final_entry_length = m_str.length() % split_len;
        if(final_entry_length != 0){
            array_length++;
        }
        ByteableString [] result = new ByteableString[array_length];
        for(int i = 0; i < full_entries; i++){
            String new_str = m_str.substring(split_len * i, split_len * (i + 1));
            result[i] = new ByteableString(new_str);
        }
        if(final_entry_length != 0){
            String new_str = m_str.substring(split_len * full_entries,
                    split_len * full_entries + final_entry_length);
            result[full_entries] = new ByteableString(new_str);
        }
        return result;
    }
}
