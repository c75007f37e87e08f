/*
 * Operations a tree offers: block usage and capacity, block size, and insert-or-update, fetch and
 * delete by key. fetch returns a found flag and the raw value bytes through list arguments.
 */
package net.galnevan.zos.stree_iv;

import io.utils.Ret;

import java.util.ArrayList;

public interface stree_interface {
    public Ret get_used_blocks(ArrayList<Integer> result);
    public Ret get_total_blocks(ArrayList<Integer> result);
    public int get_block_size_in_bytes();
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret update_or_insert(K key, V val);
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret fetch(K key, ArrayList<Boolean> result,
                                                                                   ArrayList<byte []> value);
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret delete(K key);

}
