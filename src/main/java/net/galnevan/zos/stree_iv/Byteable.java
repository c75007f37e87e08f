/*
 * Contract for values that convert to and from bytes, split and copy themselves.
 */
package net.galnevan.zos.stree_iv;

public interface Byteable <T> {
    public byte[] to_bytes();
    public void from_bytes(byte[] bytes);
    public int get_length();
    public T [] split(int split_size);
    public T clone_self();
}
