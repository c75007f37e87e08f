/*
 * Block-level storage contract for the tree: startup and shutdown, block load and store, root and
 * free-position bookkeeping, and allocation, with results returned through ArrayList arguments.
 */
package net.galnevan.zos.stree_iv;

import io.utils.Ret;

import java.util.ArrayList;

public interface backing_store {
    public static final int ENOENT = -2;
    public Ret init();
    public Ret startup();
    public Ret shutdown();
    public Ret load(int block_id, ArrayList<byte []> result);
    public Ret store(int block_id, byte [] block_data);
    public Ret get_root_node(ArrayList<Integer> result);
    public Ret set_root_node(int root_node);
    public Ret get_free_position(ArrayList<Integer> result);
    public Ret get_total_blocks(ArrayList<Integer> result);
    public Ret allocate(int block_count, ArrayList<Integer> result);
    public Ret deallocate();
}
