package net.galnevan.zos.stree_iv;

import io.utils.IOLogger;
import io.utils.Ret;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A binary search tree kept in fixed-size blocks of a backing_store. Positions start at 1, and 0
 * means "no node" in every link. Each key lives in a mother node. A value longer than one node
 * continues into up to m_offspring_per_node offspring blocks. Deletes compact the store by moving
 * the last block into the hole, so positions 1 to free_position-1 are always in use.
 */
public class stree_iv<NK extends Comparable<NK> & Byteable<NK>, NV extends Byteable<NV>> implements stree_interface
{
    //how the tree backend storage is accessed
    backing_store storage;

    //determinant sizes used for unused placeholder data and serialization allocation
    private int m_max_key_length;      //the maximum length in bytes a key can have
    private int m_max_value_length;     //the maximum length in bytes a value can have

    //placeholders used when constructing nodes
    private NK m_default_key;     //dummy key used for loaded and offspring nodes
    private NV m_default_value;   //dummy value used for loaded nodes

    //overflow node count
    private int m_offspring_per_node;  //number of offspring per node

    /**
     * The serialized node size the client expects. startup compares it with the size computed from
     * the other parameters.
     */
    private int m_verify_client_block_size;

    //diagnostic parameter to perform debug printouts during operation
    private boolean debugprint = false;

    //for tree wide locks.
    private Object interface_lock;

    //for printing error messages.
    private IOLogger log;

    /*
     * used to setup the base parameters of the tree.
     *
     * the enclosed State Tree (stree) nodes can be split into an arbitrary number of nodes that
     * serialize to achieve instances of data bigger than the nominal node limit.
     *
     * the nodes_per_mother parameter indicates the number of nodes in the system that should be
     * allocated for any one object, one mother node and n-1 offspring.
     *
     */
    public stree_iv (IOLogger ilog, backing_store bs, int max_key_length, int max_value_length,
                             int nodes_per_mother, int verify_client_block_size, NK dflt_key, NV dflt_value)
    {
        log = ilog;
        storage = bs;
        m_max_key_length = max_key_length;
        m_max_value_length = max_value_length;
        m_default_key = dflt_key;
        m_default_value = dflt_value;
        // One block of each group is the mother, so the offspring count is one less.
        // nodes_per_mother 1 limits every value to a single node.
        m_offspring_per_node = nodes_per_mother - 1;
        m_verify_client_block_size = verify_client_block_size;
        interface_lock = new Object();
    }

    /*
     * starts the state tree, opens and verifies the backing store
     */
    public Ret startup ()
    {
        //convenient place to put this, validate the input parameters.
        Ret my_ret;
        // Both checks run before storage starts. The node layout derived from the key, value and
        // offspring settings must serialize to exactly the block size the client expects.
        // Otherwise nodes would not fit the storage blocks.
        stree_node validation_node = new stree_node(log, m_default_key.clone_self(), m_default_value.clone_self(), m_max_key_length, m_max_value_length, m_offspring_per_node);
        int calculated_block_size = validation_node.serialized_size (m_max_key_length, m_max_value_length);
        if (calculated_block_size != m_verify_client_block_size)
            return Ret.r(log, "the calculated block size " + calculated_block_size + " doesn't equal  supplied block size of " + m_verify_client_block_size);

        // The default key and value fill placeholder nodes, so they must fit within the maximum
        // lengths.
        if (m_default_value.get_length() > m_max_value_length)
            return Ret.r(log, "the length of the default value " + m_default_value.get_length() + " is greater than the provided max value length " + m_max_value_length);

        if (m_default_key.get_length() > m_max_key_length)
            return Ret.r(log, "the length of the default key "+m_default_key.get_length()+" is greater thann the provided max key length "+m_max_key_length);

        if ( (my_ret = storage.startup()) != null )
        {
            return my_ret;
        }

        return null;
    }

    /*
     * shuts down the state tree, key and value portions.
     */
    public Ret shutdown ()
    {
        //throws the shutdown call to each constituent part
        Ret my_ret;

        if ( (my_ret = storage.shutdown()) != null )
        {
            return my_ret;
        }
        return null;
    }

    /*
     * performs a meaningful output of the tree contents to the user screen.
     */
    public void print ()
    {
        //setup return container
        ArrayList<Integer> return_container = new ArrayList<Integer>();
        Ret my_ret;

        if ( (my_ret = storage.get_root_node(return_container)) != null )
        {
            System.out.println (my_ret);
            return;
        }

        int root_node = return_container.get(0);

        // A root position of 0 means the tree is empty.
        if ( root_node == 0 )
        {
            System.out.println ("empty tree");
        }
        else
        {
            //just initialize an empty key, it is used as the minimum key
            // for the ordering check, a zero length byte array
            ByteableByteArray min_key = new ByteableByteArray(new byte[0]);
            print_me (root_node, min_key);
        }
        System.out.println ();

        root_node = return_container.get(0);

        //to show all nodes we need to know the free node position.
        if ( (my_ret = storage.get_free_position(return_container)) != null )
        {
            System.out.println(my_ret);
            return;
        }
        int free_position = return_container.get(0);

        // Lists every used block in storage order, offspring included, from position 1 up to the
        // free position.
        for ( int k = 1; k < free_position; k ++)
        {
            ArrayList<stree_node> load_container = new ArrayList<stree_node>();
            my_ret = node_load(k, load_container);
            if (my_ret != null)
            {
                System.out.println(my_ret);
                return;
            }
            stree_node obj = load_container.get(0);

            String dbg_val = obj.get_value().toString();
            System.out.print(obj.get_key() + " " + "("+dbg_val+") ");
        }

        System.out.println();
        System.out.println("root node: "+root_node+" free position: "+free_position);
    }

    //used to read a tree node position out of the node backing store.
    //the node is deserialized into a freshly built placeholder node and returned.
    Ret node_load (int pos, ArrayList<stree_node> result)
    {
        ArrayList<byte[]> return_container = new ArrayList<byte[]>(); //for return value from storage interface functions

        Ret my_ret;

        // Position 0 is the null link and never holds a node.
        if ( pos == 0 )
        {
            //be paranoid on ret values whenever possible.
            //check to make sure position is valid before any loads.
            return Ret.r(log, "sanity failure, somebody is trying to load node zero.");
        }

        if ( (my_ret = storage.load(pos, return_container)) != null )
            return my_ret;

        //this key can be any length - it is a placeholder that gets overwritten by the deserialize.
        stree_node obj = new stree_node(log, m_default_key.clone_self(), m_default_value.clone_self(),
                                                m_max_key_length, m_max_value_length, m_offspring_per_node);

        if ( (my_ret = obj.deserialize(return_container.get(0))) != null )
            return my_ret;

        //else packing is fine
        result.clear();
        result.add(obj);
        return null;
    }

    //used to write a tree node position to the node backing store
    Ret node_store (int pos, stree_node node)
    {
        Ret my_ret;

        // Position 0 is the null link, so no node may be stored there.
        if ( pos ==  0 )
        {
            return Ret.r(log, "sanity failure, somebody is trying to store node zero.");
        }

        ArrayList<byte[]> serialized_into = new ArrayList<byte[]>();
        if ( (my_ret = node.serialize(serialized_into)) != null )
            return my_ret;
        return storage.store (pos, serialized_into.get(0));
    }

    //recursive method we use to show diagnostics of the keys and shapes of the tree.
    private void print_me(int node_pos, ByteableByteArray last_key)
    {
        ArrayList<stree_node> return_container = new ArrayList<stree_node>(); //for return value from storage interface functions

        Ret my_ret;

        if ( (my_ret = node_load (node_pos, return_container)) != null )
        {
            System.out.println (my_ret);
            return;
        }
        stree_node obj = return_container.get(0);

        int left_child = obj.get_left_child(); /* obtain left child */

        if ( left_child != 0 )
            print_me (left_child, last_key); /* recursion */

        /* ------ print it ------ */
        System.out.print(obj.get_key() + " ");

        if (obj.get_key().compareTo(last_key) < 0)
        {
            System.out.print("\n\nError, keys not in sequence: " + obj.get_key() + " vs " + last_key);
        }
        last_key.from_bytes(((Byteable)obj.get_key()).to_bytes());
        int right_child = obj.get_right_child();
        if ( right_child != 0 )
            print_me (right_child, last_key);
    }

    /**
     * Returns the number of offspring a value needs, not counting the mother. It fails when the
     * value exceeds the capacity of mother plus offspring.
     */
    private Ret calculate_offspring_nodes_for_value (int required_size, ArrayList<Integer> return_count)
    {
        return_count.clear();
        // An empty value needs no offspring and stays in the mother node.
        if ( required_size == 0 )
        {
            return_count.add(0);
            return null;
        }

        // The count is rounded up to whole nodes, minus one for the mother. Example with
        // m_max_value_length 100: 250 bytes gives 2 + 1 = 3 nodes, which is 2 offspring. 100 bytes
        // gives 1 node, which is 0 offspring.
        int required_offspring = required_size / m_max_value_length;
        if ((required_size % m_max_value_length) != 0)
        {
            required_offspring++;
        }
        required_offspring--;

        // With nodes_per_mother 4 and 100 bytes per node, values up to 400 bytes fit. 401 bytes
        // needs 4 offspring and is rejected.
        if (required_offspring > m_offspring_per_node)
        {
            //total capacity is the allocated offspring + the mother node itself, that's 1
            return Ret.r(log, "value size " + required_size + " is too big to fit in " + (m_offspring_per_node + 1) + " nodes of " + m_max_value_length + " length totaling " + ((m_offspring_per_node + 1) * m_max_value_length));
        }

        return_count.add(required_offspring);
        return null;
    }

    @Override
    public int get_block_size_in_bytes()
    {
        synchronized (interface_lock)
        {
            return m_max_value_length;
        }
    }

    /*
     * updates an existing key
     *
     * returns an error Ret if the record being updated does not exist.
     */
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret update (K key, V value)
    {
        synchronized (interface_lock)
        {
            if ( key == null)
                return Ret.r(log, "trying to update with null key");

            if ( value == null )
                return Ret.r(log, "trying to update with null value");

            ArrayList<Object> search_result = new ArrayList<Object>();

            //verify key preexists
            Ret ret;
            if ((ret = search(key, search_result)) != null)
            {
                return ret;
            }

            boolean found = (Boolean)search_result.get(0);

            if ( false == found )
                return Ret.r(log, "key "+key.toString()+" not found.");

            return perform_new_value_write((stree_node)search_result.get(1), (int)search_result.get(2), value);
        }
    }

    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret perform_new_value_write (stree_node obj, int pos, V value)
    {
        int current_offspring_count = obj.count_offspring();

        int new_value_length = value.get_length();
        //expand chain for more nodes if the new data must be bigger than the current data
        Ret ret;
        ArrayList<Integer> return_container = new ArrayList<Integer>();
        ArrayList<Integer> mover_container = new ArrayList<Integer>();

        if ( (ret = calculate_offspring_nodes_for_value (new_value_length, return_container)) != null )
        {
            return ret;
        }

        int required_offspring = return_container.get(0);

        log.debug ("current nodes: " + current_offspring_count + " nodes required: " + required_offspring);
        // The new value needs fewer nodes, so the excess offspring at the end of the list are
        // freed.
        if ( required_offspring < current_offspring_count )
        {
            //remove the offending deprecated offspring
            //keep the mother node
            //destroy its offending children in reverse order so if we destroy node 2, node 3 can be reassigned back to node 2.

            //get a container large enough to any node that needs deleting.
            int difference = current_offspring_count - required_offspring;
            log.debug("removing: " + difference + " nodes.");

            int delete_this[] = new int[difference];
            int delete_count = 0;

            //build up a list of any node we need to delete.
            //this part just makes the deletions a segregated and isolated process.
            for ( int i = current_offspring_count-1; i >= required_offspring; i -- )
            {
                //this mapping removes excess nodes from the tree
                //it lets us massage and mangle the node layout isolated from
                // the mother node so if something goes wrong forcing the issue,
                // the mother node won't be screwed out of offspring because
                // it changed out form under her.
                ret = obj.get_offspring_pos(i, return_container);
                if ( ret != null )
                    return ret;
                int offspring_pos = return_container.get(0);

                // The offspring list is packed from index 0, so the first zero marks its end.
                if ( 0 == offspring_pos )
                {
                    //every node after this is not allocated and doesn't need to be freed
                    //since we already freed all nodes after them.  if this is the first
                    //one it is possible this node has no offspring.
                    break;
                }
                //add it to the delete list, we do the deletes at the end of this first loop
                delete_this[delete_count++] = offspring_pos;
                log.debug("removing node: " + offspring_pos );
            }

            log.debug ("going to delete " + delete_count + " items.");
            for ( int i = 0; i < delete_count; i ++ )
            {
                int delete_pos = delete_this[i];
                ret = physically_delete_one (delete_pos, mover_container);
                if ( ret != null )
                    return ret;

                // physically_delete_one returns [moved_from, moved_to]. When nothing moved, both
                // equal the deleted position.
                int moved_from = mover_container.get(0), moved_to = mover_container.get(1);

                log.debug ("moved mover from " + moved_from + " to " + moved_to);

                //shuffle positions in delete list to equal new position
                for ( int k = i + 1; k < delete_count; k ++ )
                {
                    if ( delete_this[k] == moved_from )
                    {
                        delete_this[k] = moved_to;
                        log.debug ("mover node " + moved_from + " was in the delete list so we moved it to " + moved_to);
                    }
                }

                // The mother can itself be the last block and get moved into a freed offspring
                // slot. Example: mother at 7 is last, offspring 3 is deleted, and the mother now
                // lives at 3. Every later load and store must use the new position.
                if ( pos == moved_from )
                {
                    //update position
                    pos = moved_to;
                    log.debug ("mover node " + moved_from + " was the mother node and was in the delete list so we moved it to " + moved_to);
                }

                //output errant internal states
                if (debugprint)
                {
                    print();   //good for troubleshooting sub node ordering and mangling.
                }
            }
            //now reload node as things have likely changed..
            ArrayList<stree_node> load_container = new ArrayList<stree_node>();
            // The in-memory mother is stale. Its offspring entries were zeroed on disk, and it may
            // have moved, so it is reloaded before the value is written.
            ret = node_load (pos, load_container);
            if ( ret != null )
                return ret;

            obj = load_container.get(0);

        }
        //the node requires more nodes than it currently uses.
        else if ( required_offspring > current_offspring_count  )
        {
            int nodes_to_allocate = required_offspring - current_offspring_count;
            log.debug("allocating "+nodes_to_allocate+" new nodes to expand for update.");
            //this returned array should be exactly the length of the allocation requested.
            //be paranoid.
            ret = storage.allocate(nodes_to_allocate, return_container);
            if ( null != ret )
                return ret;

            //append each new allocation to the mother's offspring position list
            //after the offspring it already has.
            for ( int i = current_offspring_count, k = 0; i < required_offspring; i ++ )
            {
                int free_pos = return_container.get(k++);
                obj.set_offspring_pos (i, free_pos);
                log.debug("adding node " + free_pos + " to position "+i+" in mother offspring list.");
            }
        }
        else
        {
            log.debug("node update takes the same number of offspring, no offspring change.");
        }

        // required_offspring is 0 for an empty value, so any old offspring were already removed
        // above and only the mother is written.
        if ( value.get_length() == 0 )
        {
            //don't want to split it
            log.debug("new value length is zero.");
            ret = obj.set_value(value);
            if ( ret != null )
                return ret;

            ret = node_store (pos, obj);
            if ( ret != null )
            {
                return ret;
            }
        }
        else
        {
            //split the value up among the offspring nodes.
            Byteable[] split_data = value.split(m_max_value_length);

            if ( split_data == null )
                return Ret.r(log, "error splitting data value by "+m_max_value_length+" bytes");

            // The mother holds chunk 0 and offspring i holds chunk i+1, so the chunk count must be
            // required_offspring + 1.
            if ( split_data.length != (required_offspring+1) )
                return Ret.r(log, "calculated nodes "+(required_offspring+1)+" doesn't match count of split data: "+split_data.length);

            //k is a location index into the split data.

            int k = 0;
            ret = obj.set_value (split_data[k++]);

            if ( ret != null )
                return ret;
            /* store the mother node block with updated value */
            ret = node_store (pos, obj); /* write back */
            if ( ret != null )
            {
                return ret;
            }

            //now update, by value, the offspring nodes that contain the split information from the caller.
            for ( int i = 0; i < required_offspring; i ++ )
            {
                //compute the offspring incarnation mn
                stree_node child_obj = new stree_node(log, m_default_key.clone_self(), split_data[k++],
                                                              m_max_key_length, m_max_value_length, 0);
                child_obj.set_parent (pos);

                ret = obj.get_offspring_pos (i, return_container);
                if ( ret != null )
                {
                    return ret;
                }
                int child_pos = return_container.get(0);
                log.debug("updating data in offspring position " + i + " pointing to node " + child_pos);

                ret = node_store (child_pos, child_obj);
                if ( ret != null )
                {
                    return ret;
                }
            }
        }

        return null;
    }

    @Override
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret update_or_insert (K key, V value)
    {
        synchronized (interface_lock)
        {
            return update_or_insert_always(key, value, false);
        }
    }

    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret update_or_insert_always (K key, V value, boolean always_new)
    {
        //search for a location.
        ArrayList<Object> search_return = new ArrayList<Object>();
        Ret my_ret;

        if (null != (my_ret = search(key, search_return)))
        {
            return my_ret;
        }
        //search indicates if the key is, in fact, a valid key or not
        boolean search_result = (boolean)search_return.get(0);
        //this is the location where the search operation left off in the tree.  if the search failed this will be the parent of the new node we are adding.
        stree_node parent_node= (stree_node)search_return.get(1);
        //this is the location of the parent node, used for offspring coordination and parent updates.
        int parent_pos = (int)search_return.get(2);

        boolean pushed = false;
        try
        {
            //an exact match is always accepted as an update.
            if ((false == search_result ) || always_new)
            {
                //we got to a leaf node without a match so prepare a node
                stree_node cur_node = new stree_node(log, key, null, m_max_key_length, m_max_value_length, m_offspring_per_node);

                //find an empty position in the file
                ArrayList<Integer> return_container = new ArrayList<Integer>();
                if (null != (my_ret = storage.allocate(1, return_container)))
                {
                    return my_ret;
                }
                // Once a block is allocated, any early return below leaves pushed true. The
                // finally block then releases the last block of the store.
                pushed = true;

                int free_pos = return_container.get(0);

                //if we can't write the new value we've failed completely and possibly have corrupted or orphaned the tree.
                if ( parent_pos == 0 )
                {
                    //root assignment.
                    if (null != (my_ret = perform_new_value_write (cur_node, free_pos, value)))
                    {
                        return my_ret;
                    }

                    if (null != (my_ret = storage.set_root_node(free_pos)))
                    {
                        return my_ret;
                    }
                }
                else
                {
                    // Larger keys go right. An equal key reaches here only through insert, and it
                    // goes left, taking over the left subtree the matching node already has.
                    if ( key.compareTo((K) parent_node.get_key()) > 0 )
                    {
                        //current parent of this node is "right" of the children,
                        //so the child is to the right of parent
                        parent_node.set_right_child(free_pos);
                    }
                    else
                    {
                        cur_node.set_left_child(parent_node.get_left_child());
                        parent_node.set_left_child(free_pos);
                    }
                    //and the current node is the child of the foundLocation node.
                    cur_node.set_parent(parent_pos);

                    //update the new node to add it.
                    if (null != (my_ret = perform_new_value_write(cur_node, free_pos, value)))
                    {
                        return my_ret;
                    }
                    //the taken over left subtree now hangs below the new node.
                    int left_child = cur_node.get_left_child();
                    if ( left_child != 0 )
                    {
                        ArrayList<stree_node> load_container = new ArrayList<stree_node>();
                        if (null != (my_ret = node_load(left_child, load_container)))
                        {
                            return my_ret;
                        }
                        stree_node left_node = load_container.get(0);
                        left_node.set_parent(free_pos);
                        if (null != (my_ret = node_store(left_child, left_node)))
                        {
                            return my_ret;
                        }
                    }
                    //now we can store the parent's update because the child node is properly set, fully allocated and configured.
                    if (null != (my_ret = node_store(parent_pos, parent_node)))
                    {
                        return my_ret;
                    }
                }
                //insert succeeded, keep the allocation
                pushed = false;
                return null;
            }
        }
        finally
        {
            if ( pushed )
            {
                if ( null != storage.deallocate() )
                {
                    log.error ("unable to deallocate tree item after insert failure, tree is corrupt: " + my_ret.geterrmsg());
                }
            }
        }
        //found an exact match so it is an update.
        return perform_new_value_write(parent_node, parent_pos, value);
    }

    /*
     * inserts a new key and value as a new node, even if the key exists already
     */
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret insert (K key, V value)
    {
        synchronized (interface_lock)
        {
            //dumb call to the general function.
            return update_or_insert_always (key, value, true);
        }
    }

    /*
     * fetches a key and returns its value
     */
    @Override
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret fetch (K key, ArrayList<Boolean> isFound, ArrayList<byte[]> out_value)
    {
        synchronized (interface_lock)
        {
            Ret ret;
            ArrayList<Object> search_return = new ArrayList<Object>();

            if ( (ret = search (key, search_return)) != null )
                return ret;

            boolean found = (boolean)search_return.get(0);
            // isFound always receives exactly one entry. out_value is filled only when the key
            // exists.
            isFound.clear();
            //the caller must interpret the return result
            if ( !found )
            {
                isFound.add(false);
                //not found not an error.
                return null;
            }

            isFound.add(true);

            //allocate everything we need to build up the return value
            ByteBuffer return_value = ByteBuffer.allocate(m_max_value_length*(m_offspring_per_node+1));

            //concatenate all values into the return value byte array
            stree_node parent_node = (stree_node)search_return.get(1);

            //do a bit of byte copying, put the mother node in first, contiguously.
            return_value.put(parent_node.get_value().to_bytes());

            //concatenate the subnodes, if there are any, into the same array sequentially.
            for (int i = 0; i < m_offspring_per_node; i ++)
            {
                ArrayList<Integer> offspring_container = new ArrayList<Integer>();
                ret = parent_node.get_offspring_pos(i, offspring_container);
                if ( ret != null )
                    return ret;
                int offspring = offspring_container.get(0);
                // The offspring list is packed, so the first zero ends the value.
                if ( 0 == offspring )
                {
                    break;
                }
                ArrayList<stree_node> load_return = new ArrayList<stree_node>();
                ret = node_load(offspring, load_return);
                if (ret != null)
                    return ret;

                stree_node offspring_node = load_return.get(0);
                //concatenate with full length.
                return_value.put(offspring_node.get_value().to_bytes());
            }

            out_value.clear();
            //dump the byte array
            out_value.add(Arrays.copyOf(return_value.array(), return_value.position()));
            return null;
        }
    }

    /*
     * performs actual search of stree structure and returns a container with intricate information as to what was found.
     *
     * the return values for this are:
     *
     * [0]==Boolean true/false result of search
     * [1]==stree_node, the last node visited, null for an empty tree.
     * [2]==int, the position of that stree_node, 0 for an empty tree.
     */
    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret search (K key, ArrayList<Object> return_value)
    {
        Ret my_ret;

        //find starting point for search
        ArrayList<Integer> return_container = new ArrayList<Integer>();
        if (null != (my_ret = storage.get_root_node(return_container)))
        {
            return my_ret;
        }

        int cur = return_container.get(0);
        stree_node cur_node = null;

        // Starting from the root position makes an empty tree report position 0 and a null node.
        int cur_parent = cur;
        boolean search_result = false;

        ArrayList<stree_node> load_result = new ArrayList<stree_node>();
        //walk the mother nodes looking for the key
        while (cur != 0)
        {
            if (null != (my_ret = node_load(cur, load_result)))
            {
                return my_ret;
            }
            cur_node = load_result.get(0);

            cur_parent = cur;
            if (key.compareTo((K) cur_node.get_key()) == 0)
            {
                //key match.
                search_result = true;
                break;
            }
            // Larger keys go right, equal keys stop the walk, and smaller keys go left. This
            // matches where inserts place nodes.
            if(key.compareTo((K) cur_node.get_key()) > 0)
            {
                cur = cur_node.get_right_child();
            }
            else
                cur = cur_node.get_left_child();

            //self reference test
            if (cur == cur_parent)
            {
                return Ret.r(log, "sanity failure tree node "+cur_parent+" has a child that refers to itself.");
            }
        }

        //search just returns a speedy list of results.
        return_value.clear();
        //result
        return_value.add(search_result);
        //targeted mother stree_node itself when successful.
        return_value.add(cur_node);
        //the position number of the mother stree_node
        return_value.add(cur_parent);

        return null;
    }

    //finds the node that will take the place of a node with two children.
    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret find_deeper_path(int pos, ArrayList<Integer> return_value)
    {
        Ret my_ret;

        stree_node parent_node;

        if ( pos == 0 )
            return Ret.r(log, "find deeper path was passed empty tree.");
        ArrayList<stree_node> load_return = new ArrayList<stree_node>();
        if ((my_ret = node_load(pos, load_return)) != null)
            return my_ret;
        parent_node = load_return.get(0);

        //
        // 3 kinds of nodes can be passed to this function:
        // 1)node has 2 children
        // 2)node has 1 child
        // 3)node has 0 children
        //
        // this function purely deals with the first kind of node as that is a prerequisite
        // for calling this function.
        //

        int left_child = parent_node.get_left_child();
        int right_child = parent_node.get_right_child();

        //this will also check for empties
        if (left_child == 0 || right_child == 0)
        {
            return Ret.r(log, "find deeper path was passed a node with less than 2 children.");
        }

        //the spreading search pattern walks down the rightmost path of the left subtree and the
        //leftmost path of the right subtree in step, one node each per round, until both paths
        //run out.  the last node visited is returned.
        int return_pos = left_child; //starting point on the left we have a guaranteed child this way.
        while (true)
        {
            boolean found_child = false;
            // Each round takes one step on the left path and one on the right. The last step taken
            // decides return_pos.
            if ( left_child != 0)
            {
                //left traverse
                return_pos = left_child;
                if ((my_ret = node_load(left_child,load_return)) != null)
                    return my_ret;
                left_child = load_return.get(0).get_right_child();

                //don't forget to check node empty case.
                found_child = true;
            }

            if ( right_child != 0 )
            {
                //right traverse
                return_pos = right_child;
                if ((my_ret = node_load(right_child,load_return)) != null)
                    return my_ret;
                right_child = load_return.get(0).get_left_child();
                found_child = true;
            }

            //neither left nor right children found, stop walking.
            if ( !found_child )
                break;
        }

        //caller can validate the returned node as they have the backing store available for the load.
        return_value.clear();
        return_value.add(return_pos);

        return null;
    }

    //denoted logical deletion scheme, (deletes the node pointers but leaves the data on the backing store)
    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret logically_delete (int delete_pos)
    {
        //must update all related nodes that refer to the stree_node to be deleted.
        //i.e. parent and any connected children

        //base case, no children attached to this node
        Ret my_ret;
        ArrayList<stree_node> load_container = new ArrayList<stree_node>();
        if ((my_ret = node_load(delete_pos, load_container)) != null)
        {
            return my_ret;
        }

        stree_node base_node = load_container.get(0);

        if ( base_node.is_offspring() )
        {
            return Ret.r(log, "sanity failure, request to logically delete an offspring node, position: "+delete_pos);
        }

        // In the sole-node case only the root is reset, and the node is not orphaned. It keeps
        // parent 0, which physically_delete_one checks against the actual root.
        if ( base_node.get_left_child() == 0 && base_node.get_right_child() == 0 )
        {
            //no children, this is a leaf node, we can just eliminate it's reference numbers.
            //if we don't have a parent it's the only node in the entire tree and we just reset the root which puts us back to
            //an initialization state.   multi-node trees have a different process which is handled later.
            if ( base_node.get_parent() == 0 )
            {
                //logically delete all the non-child positions.
                if ( (my_ret = storage.set_root_node(0)) != null )
                    return my_ret;
            }
            else
            {
                //we're updating the parent of this node to deference the parent->child reference and
                //quietly abandon the node because it has no children.
                if ((my_ret = node_load(base_node.get_parent(), load_container)) != null)
                {
                    return my_ret;
                }
                stree_node parent_node = load_container.get(0);

                // The parent's child link that names delete_pos is cleared. If neither link names
                // it, the tree is inconsistent.
                if ( parent_node.get_left_child() == delete_pos )
                    //current parent's left child is the delete item, just terminate it.
                    parent_node.set_left_child(0);
                else if ( parent_node.get_right_child() == delete_pos )
                    //set the right child of the parent to the correct value based on right or left child.
                    parent_node.set_right_child(0);
                else
                    //totally a corruption case.
                    return Ret.r(log, "sanity failure, deleting node with no children "+delete_pos+" we're trying to find "+delete_pos+" as one of my parent's children but I am not found.");

                if ( (my_ret = node_store(base_node.get_parent(), parent_node)) != null )
                {
                    return my_ret;
                }
                if ( (my_ret = logically_orphan_mother_node (delete_pos)) != null )
                    return my_ret;
            }
        }
        else if ( (base_node.get_left_child() == 0) ^ ( base_node.get_right_child() == 0) )
        {
            //single child, we can just abandon this node.  alter its parent to point its child.

            //base node has one child, set mother node of child to its parent, important for reverse traversal
            //& set base node's one child to the non zero position
            // then set the child node's parent to base node's parent.
            int mover;
            if ( base_node.get_left_child() == 0 )
                mover = base_node.get_right_child();
            else
                mover = base_node.get_left_child();

            if ( base_node.get_parent() == 0 )
            {
                //this was the root node so setup the child as the new root node
                if ( (my_ret = storage.set_root_node (mover)) != null )
                    return my_ret;

                //update the child's parent to indicate its new position in the tree.
                if ( (my_ret = node_load (mover, load_container)) != null )
                    return my_ret;
                stree_node child_node = load_container.get(0);

                // The base node's parent is 0 here, so the child becomes the root with parent 0.
                child_node.set_parent(base_node.get_parent());

                if ((my_ret = node_store(mover, child_node))!=null)
                {
                    return my_ret;
                }
                if ((my_ret = logically_orphan_mother_node(delete_pos))!=null)
                    return my_ret;
            }
            else
            {
                //our being logically gone cascades to the parent.  we have to update our parent's linkage.
                if ((my_ret = node_load(base_node.get_parent(), load_container))!= null)
                {
                    return my_ret;
                }
                stree_node parent_node = load_container.get(0);

                if ( parent_node.get_left_child() == delete_pos )
                    //current parent's left child is the delete item, just set it to the mover
                    parent_node.set_left_child(mover);
                else if ( parent_node.get_right_child() == delete_pos )
                    //set the right child of the parent to the correct value based on right or left child.
                    parent_node.set_right_child(mover);
                else
                    //totally a corruption case.
                    return Ret.r(log, "sanity failure, deleting node "+delete_pos+" we're trying to find "+delete_pos+" as one of my parent's children but I am not found.");

                //write out this update to the parent.
                if ((my_ret = node_store (base_node.get_parent(), parent_node)) != null)
                    return my_ret;

                //update the child parent chain
                if ((my_ret = node_load (mover, load_container)) != null)
                    return my_ret;
                stree_node child_node = load_container.get(0);

                child_node.set_parent(base_node.get_parent());

                if ((my_ret = node_store (mover, child_node)) != null)
                    return my_ret;

                if ((my_ret = logically_orphan_mother_node(delete_pos)) != null)
                    return my_ret;
            }
        }
        else
        {
            //two children handling
            if ((my_ret = logically_delete_two_kids (delete_pos)) != null)
            {
                return my_ret;
            }
        }
        return null;
    }

    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret logically_delete_two_kids (int delete_pos)
    {
        Ret my_ret;

        ArrayList<Integer> mover_container = new ArrayList<Integer>();
        ArrayList<stree_node> load_container = new ArrayList<stree_node>();

        //two children handling
        //base node has two children, find the best fit node under this one, we abandon it and take its place in the tree.
        //we reduce the fragmentation by simply mangling the parent->child info and not moving the data.
        int mover_pos; //defines the physical position of the new parent to this subtree
        if ((my_ret = find_deeper_path (delete_pos, mover_container)) != null)
        {
            return my_ret;
        }
        mover_pos = mover_container.get(0);

        //check for pathological error, 0 should never be returned as its our indicator for root.
        if (mover_pos == 0)
        {
            return Ret.r(log, "find deeper path returned root node.");
        }

        //so we were passed the node that is going to remain in the tree, but is currently in a different
        //tree position so we now have to logically delete that, too.
        if ((my_ret = logically_delete (mover_pos)) != null)
        {
            return my_ret;
        }
        //now we have to resort of our parent, our children and teach our parent that its child will now be
        //different because they will now belong to a new location in the tree

        //replace mover in our relationship map.
        if ((my_ret = node_load(delete_pos,load_container)) != null)
        {
            return my_ret;
        }

        stree_node original_base_node = load_container.get(0);

        //update mover's children
        //update any children with the new mover, i.e. us.
        if ( original_base_node.get_left_child() != 0 )
        {
            if ( (my_ret = node_load (original_base_node.get_left_child(), load_container)) != null )
                return my_ret;
            stree_node left_node = load_container.get(0);

            left_node.set_parent(mover_pos);
            //refer to mover (implicit move parent into tree = us)
            //put it back to disk
            if ( (my_ret = node_store(original_base_node.get_left_child(), left_node)) != null )
                return my_ret;
        }
        //recall that mover logical deletion effects the storage of that node.
        if ( original_base_node.get_right_child() != 0 )
        {
            if ( (my_ret = node_load (original_base_node.get_right_child(), load_container)) != null )
                return my_ret;
            stree_node right_node = load_container.get(0);

            right_node.set_parent(mover_pos);
            if ( (my_ret = node_store(original_base_node.get_right_child(), right_node)) != null )
                return my_ret;
        }

        //point the deleted node's parent (or the root) at the mover.
        if ( original_base_node.get_parent() == 0 )
        {
            if ( (my_ret = storage.set_root_node (mover_pos)) != null )
                return my_ret;
        }
        else
        {
            if ( (my_ret = node_load (original_base_node.get_parent(), load_container)) != null )
                return my_ret;
            stree_node parent_node = load_container.get(0);

            //assign proper mover position to parent depending on which branch we are on
            if ( parent_node.get_left_child() == delete_pos )
                parent_node.set_left_child(mover_pos);
            else if ( parent_node.get_right_child() == delete_pos )
                parent_node.set_right_child(mover_pos);
            else
                return Ret.r(log, "sanity failure, corrupt tree, mover is not either child of its parent while deleting node "+delete_pos);

            if ( (my_ret = node_store(original_base_node.get_parent(), parent_node)) != null )
                return my_ret;
        }

        //update the mover's metadata with background info
        if ( (my_ret = node_load (mover_pos, load_container)) != null )
            return my_ret;
        stree_node mover_node = load_container.get(0);

        // The mover takes over the deleted node's place in full: its parent and both children.
        mover_node.set_parent(original_base_node.get_parent());
        mover_node.set_left_child(original_base_node.get_left_child());
        mover_node.set_right_child(original_base_node.get_right_child());
        if ( (my_ret = node_store (mover_pos, mover_node)) != null )
            return my_ret;

        //make our own node refer to nowhere
        if ((my_ret = logically_orphan_mother_node(delete_pos)) != null)
            return my_ret;

        return null;
    }

    //completely walk out the relationships within one mother node not disturbing the current tree
    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret logically_orphan_mother_node (int delete_pos)
    {
        Ret my_ret;

        //orphan the parent node and the two children.
        ArrayList<stree_node> load_container = new ArrayList<stree_node>();
        if ( (my_ret = node_load(delete_pos,load_container)) != null )
            return my_ret;
        stree_node base_node = load_container.get(0);

        // Integer.MAX_VALUE marks an orphan. It is distinct from 0, which means root or no child,
        // so physically_delete_one can tell an unlinked mother from the root.
        base_node.set_parent(Integer.MAX_VALUE);
        base_node.set_left_child(Integer.MAX_VALUE);
        base_node.set_right_child(Integer.MAX_VALUE);

        //we only need to clear the references to any offspring because the offspring, when delete is done on
        //them, locate the mother node, and exercise the deletion of the mother node's linkage.  because
        //we're part of the linkage, in our temporary state we must have an out-of-range parent reference.
        if ((my_ret = node_store(delete_pos, base_node)) != null)
        {
            return my_ret;
        }
        return null;
    }

    //physical deletion scheme, (deletes the data also)
    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret physically_delete (int delete_pos)
    {
        ArrayList<stree_node> load_container = new ArrayList<stree_node>();
        ArrayList<Integer> pos_container = new ArrayList<Integer>();
        Ret ret;

        if ((ret = node_load(delete_pos, load_container)) != null)
        {
            return ret;
        }
        stree_node base_node = load_container.get(0);

        if ( base_node.is_offspring() )
        {
            return Ret.r(log, "request to delete an offspring node not allowed.");
        }

        //delete an offspring mother node and all its offspring, when each offspring is deleted it will fix
        //it's mother for us
        int delete_list[] = new int[m_offspring_per_node + 1];
        int count_to_delete = 0;

        // Offspring are collected from the highest index down. Each deletion zeroes the mother's
        // entry through clean_deleted_offspring_from_mother. Every offspring-list walk stops at
        // the first zero, so clearing from the end keeps the list packed.
        for ( int i = m_offspring_per_node - 1; i >= 0; i -- )
        {
            //collect the offspring first so the deletions are done as a separate step.
            ret = base_node.get_offspring_pos(i, pos_container);
            if ( ret != null )
                return ret;
            int offspring_pos = pos_container.get(0);
            if ( offspring_pos != 0 )
            {
                //add it to the delete list, the actual delete happens later.
                delete_list[count_to_delete++] = offspring_pos;
                log.debug("removing node: " + offspring_pos );
            }
        }
        // The mother goes last in the list. Each offspring deletion still needs to reach the
        // mother through its parent link to clear its entry.
        delete_list[count_to_delete++] = delete_pos;
        log.debug("removing mother node: " + delete_pos);

        log.debug("going to delete " + count_to_delete + " items.");
        for ( int i = 0; i < count_to_delete; i ++ )
        {
            int pos_to_delete = delete_list[i];
            ret = physically_delete_one (pos_to_delete, pos_container);
            if ( ret != null )
                return ret;

            int moved_from = pos_container.get(0), moved_to = pos_container.get(1);

            log.debug ("moved mover from " + moved_from + " to " + moved_to);

            //if this node needs to be deleted later and is in the list adjust the deletion list
            for ( int k = i + 1; k < count_to_delete; k ++ )
            {
                if ( delete_list[k] == moved_from )
                {
                    delete_list[k] = moved_to;
                    log.debug ("mover node " + moved_from + " was in the delete list so we moved it to " + moved_to);
                }
            }
        }
        return null;
    }

    /**
     * Removes the offspring at pos from its mother's offspring list by zeroing that entry, then
     * stores the mother. Offspring are deleted from the end of the list, so zeroing one entry does
     * not leave a gap before later entries.
     */
    private Ret clean_deleted_offspring_from_mother (int pos)
    {
        ArrayList<stree_node> return_container = new ArrayList<stree_node>();

        Ret ret;


        if ( (ret = node_load(pos,return_container)) != null )
            return ret;

        stree_node offspring = return_container.get(0);

        if ( !offspring.is_offspring() )
            return Ret.r(log, "sanity failure, offspring was told to clean itself out of mother but it is not an offspring node.");

        if ( (ret = node_load(offspring.get_parent(), return_container)) != null )
            return ret;
        stree_node parent = return_container.get(0);

        // An offspring's parent must be a mother node, since offspring never hold their own
        // offspring list.
        if ( parent.is_offspring() )
            return Ret.r(log, "sanity failure, deleting offspring node who's parent is not a mother node.");

        boolean found = false;
        for ( int j = 0; j < m_offspring_per_node; j++ )
        {
            ArrayList<Integer> offspring_container = new ArrayList<Integer>();
            ret = parent.get_offspring_pos(j,offspring_container);
            if (ret != null)
                return ret;
            int upper_offspring = offspring_container.get(0);

            if ( upper_offspring == 0 )
                //no more offspring in the list
                break;

            if ( upper_offspring == pos )
            {
                found = true;
                parent.set_offspring_pos(j, 0);
                break;
            }
            //else loop around.
        }

        //sanity check, should never happen if the tree integrity holds true.
        if ( !found )
            return Ret.r(log, "sanity failure, tree is corrupt, while physically deleting "+pos+" we tried find ourselves in our mother's offspring list, but we didn't find ourselves.");

        //write out mother node with the index set to zero (NULL)
        if ( (ret = node_store(offspring.get_parent(),parent)) != null )
            return ret;
        return null;
    }

    /**
     * Frees the block at delete_pos and keeps the store dense by moving the last block into the
     * hole. It returns [moved_from, moved_to].
     */
    private <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret physically_delete_one(int delete_pos, ArrayList<Integer> return_mover_pos)
    {
        Ret ret;
        if ( delete_pos == 0 )
            return Ret.r(log, "sanity failure, tree is corrupt, physically delete one asked to delete node zero.");
        return_mover_pos.clear();
        log.debug("physically delete one at position: "+delete_pos);

        ArrayList<Integer> return_container = new ArrayList<Integer>();

        if ( (ret = storage.get_free_position(return_container)) != null )
            return ret;
        int end_position = return_container.get(0);

        //a tree holding only one node is shaped like:
        // position 1 == its only node
        // position 2 == its first free node
        // so end_position for that tree is == 2 and the only item we may delete is position one.

        //if its not, somebody tried to delete a node that is outside the nominal free position, which is definitely corrupt.
        if ( delete_pos == 1 && end_position == 2 )
        {
            return_mover_pos.add(delete_pos);
            return_mover_pos.add(delete_pos);

            //truncate the file
            if ( (ret = storage.deallocate()) != null )
            {
                return ret;
            }
            return null;
        }
        else if (end_position == 2)
        {
            return Ret.r(log, "tree is corrupt, free position is 2, but delete request is not to delete position 1, but position: "+delete_pos);
        }
        //else fall through to general delete.

        ArrayList<stree_node> delete_container = new ArrayList<stree_node>();

        //attempt to load the node in question.
        //we do this because it is the last sanity check before doing something finalized.
        if ((ret = node_load(delete_pos, delete_container)) != null)
        {
            return ret;
        }

        //if this is an offspring node extricate it from its mother
        if ( delete_container.get(0).is_offspring() )
        {
            //if this is an offspring we have additional duties
            if ( (ret = clean_deleted_offspring_from_mother (delete_pos)) != null )
            {
                return ret;
            }
        }

        // Deleting the last block needs no move. Both returned positions are delete_pos, and the
        // store is trimmed by one block.
        if ( delete_pos == (end_position - 1) )
        {
            log.debug("deleted item is in last position, just deallocating.");
            return_mover_pos.add(delete_pos);
            return_mover_pos.add(delete_pos);

            //position is the same before and after the update as we're going to truncate the file.
            if ( (ret = storage.deallocate()) != null )
                return ret;
            return null;
        }

        //check for other things referring to the item at end position and move it to the deleted position.
        //load the last item in persistent storage and write it to the parameter position
        int last_pos = end_position - 1;

        return_mover_pos.add(last_pos);
        return_mover_pos.add(delete_pos);

        //dump the last node position for diagnostic!
        if ( debugprint )
        {
            diag_dump_one (last_pos);  //for troubleshooting why we end up index 0 references
        }
        ArrayList<stree_node> load_container = new ArrayList<stree_node>();
        //grab the last node and change it to be in the deleted position.
        if ((ret = node_load(last_pos, load_container))!= null)
        {
            return ret;
        }
        stree_node mover = load_container.get(0);

        //here we support moving an offspring into a different offspring location passively by 'repairs';
        //each offspring already will have a pointer to its parent.  the code needs to find the incarnation
        //of itself in the parent's tree, and refer that to the new position.  then via standard movement
        //rules, the tree will be fine.
        if ( mover.is_offspring() )
        {
            //store it into the deleted position
            if ((ret = node_store(delete_pos, mover)) != null)
            {
                return ret;
            }

            //load the mover's mother node, and fix the offspring list entry pointing at this node.
            if ((ret = node_load(mover.get_parent(), load_container)) != null)
            {
                return ret;
            }
            stree_node parent_node = load_container.get(0);

            if ( parent_node.is_offspring() )
            {
                return Ret.r(log, "sanity failure, deleting offspring node who's parent is not a mother node.");
            }

            boolean found = false;
            for ( int j = 0; j < m_offspring_per_node; j ++ )
            {
                ArrayList<Integer> offspring_container = new ArrayList<Integer>();
                ret = parent_node.get_offspring_pos(j, offspring_container);
                if ( ret != null )
                    return ret;
                int offspring_pos = offspring_container.get(0);

                if ( 0 == offspring_pos )
                    break;

                if ( offspring_pos == last_pos )
                {
                    found = true;
                    parent_node.set_offspring_pos(j,delete_pos);
                    break;
                }
                //else keep looping.
            }

            //sanity check
            if ( !found )
            {
                return Ret.r(log, "sanity failure, tree is corrupt, while physically deleting "+delete_pos+" we tried to move "+last_pos+" to it, mover "+last_pos+" was an offspring node, but its parent "+mover.get_parent()+" does not point to mover");
            }
            //store the parent because we're done altering it.
            if ( (ret = node_store(mover.get_parent(),parent_node)) != null )
            {
                return ret;
            }
        }
        else //we are a mother node, so many more moving pieces.
        {
            //must deal with either logically deleted orphans, the root node, or the parent for the mover.
            //this mother node may be an orphan ('joint' scheme mother node) or in place (independent delete scheme)
            if (mover.get_parent() == Integer.MAX_VALUE)
            {
                //only anticipated in the case of logical delete ('joint' scheme)
                log.debug("mother node being moved because of physical delete was logically deleted and is an orphan");
            }
            else if (mover.get_parent() == 0) //update the parent root node pointing to self
            {
                ArrayList<Integer> root_container = new ArrayList<Integer>();
                if ((ret = storage.get_root_node(root_container)) != null)
                {
                    return ret;
                }
                int current_root = root_container.get(0);
                if (current_root == last_pos )
                {
                    if ( (ret = storage.set_root_node(delete_pos)) != null )
                        return ret;
                }
            }
            else
            {
                //find mover's mom and have her reference us as her child.
                if ((ret = node_load(mover.get_parent(), load_container)) != null)
                {
                    return ret;
                }
                stree_node parent_node = load_container.get(0);

                if ( parent_node.get_left_child() == last_pos )
                {
                    parent_node.set_left_child (delete_pos );
                }
                else if ( parent_node.get_right_child() == last_pos )
                {
                    parent_node.set_right_child(delete_pos);
                }
                else
                {
                    if (debugprint)
                    {
                        diag_dump_one(mover.get_parent());
                    }
                    //this just cant be right, but there's no data to reconstruct data from here.  we can bail and
                    //maybe the caller can avoid this trouble?
                    return Ret.r(log, "sanity failure, tree is corrupt, moving mother node "+last_pos+" but neither of mother's parent's "+mover.get_parent()+" children "+parent_node.get_left_child()+" and "+parent_node.get_right_child() + " point to mover "+last_pos);
                }
                if ((ret = node_store(mover.get_parent(), parent_node)) != null)
                {
                    return ret;
                }
            }

            //update any children we may have with the new mover node
            if ( mover.get_left_child() == Integer.MAX_VALUE )
            {
                //only anticipated in the case of logical delete ('joint' scheme)
                log.debug("mother node being moved because of physical delete was logically deleted and is an orphan");
            }
            else if ( mover.get_left_child() != 0 )
            {
                //fix up the left child
                if ((ret = node_load(mover.get_left_child(), load_container)) != null)
                {
                    return ret;
                }
                stree_node left_node = load_container.get(0);

                left_node.set_parent(delete_pos);
                //refer to mover (implicit move parent into tree = us)
                //put it back to disk
                if ((ret = node_store(mover.get_left_child(), left_node)) != null)
                    return ret;
            }
            if ( mover.get_right_child() == Integer.MAX_VALUE )
            {
                //only anticipated in the case of logical delete ('joint' scheme)
                log.debug("mother node being moved because of physical delete was logically deleted and is an orphan");
            }
            else if ( mover.get_right_child() != 0 )
            {
                //fix up the right child
                if ((ret = node_load(mover.get_right_child(), load_container)) != null)
                    return ret;
                stree_node right_node = load_container.get(0);

                right_node.set_parent(delete_pos);
                if ((ret = node_store(mover.get_right_child(), right_node)) != null)
                    return ret;
            }

            // Offspring of the moved mother get their parent link repointed to its new position.
            // The loop stops at the first zero entry, like every offspring walk.
            for ( int idx = 0; idx < m_offspring_per_node; idx ++ )
            {
                ArrayList<Integer> offspring_container = new ArrayList<Integer>();

                ret = mover.get_offspring_pos(idx, offspring_container);
                if ( ret != null )
                    return ret;
                int offspring_pos = offspring_container.get(0);
                if ( 0 == offspring_pos )
                    break;

                //handle offspring that an independent delete operation placed into our offspring list
                if ( offspring_pos == delete_pos )
                {
                    mover.set_offspring_pos(idx,0);
                }
                else
                {
                    //load it up and fix it
                    if ((ret = node_load(offspring_pos, load_container)) != null)
                        return ret;
                    stree_node offspring_node = load_container.get(0);

                    offspring_node.set_parent(delete_pos);
                    if ((ret = node_store(offspring_pos, offspring_node))!= null)
                        return ret;
                }
            }

            //store the mover finally when child references are fixed.
            if ((ret = node_store(delete_pos, mover)) != null)
            {
                return ret;
            }
        }

        //trim the file one block, removing the last
        if ((ret = storage.deallocate()) != null )
            return ret;
        return null;
    }

    @Override
    public <K extends Comparable<K> & Byteable<K>, V extends Byteable<V>> Ret delete(K key)
    {
        //lookup a node by its key and delete the node state
        synchronized (interface_lock)
        {
            ArrayList<Object> return_container = new ArrayList<Object>();
            Ret ret;

            if ( (ret = search(key, return_container)) != null )
            {
                return ret;
            }

            boolean found = (boolean)return_container.get(0);
            int mother_pos = (int)return_container.get(2); /* get position of the found node */

            if ( !found )
            {
                // The not-found case returns code -2, which keeps it apart from storage or
                // corruption failures.
                return Ret.r(log, backing_store.ENOENT, "no node found to delete for key: "+key);
            }

            // Logical deletion only rewrites links and never moves blocks, so mother_pos is still
            // valid for the physical delete that follows.
            if ((ret = logically_delete(mother_pos)) != null)
            {
                return ret;
            }
            // The physical delete frees the mother and its offspring and compacts the store by
            // moving trailing blocks into the holes.
            if ((ret = physically_delete(mother_pos)) != null)
            {
                return ret;
            }
            return null;
        }
    }

    /**
     * Returns 0 after printing the error when storage fails.
     */
    int get_free_position()
    {
        Ret ret;
        ArrayList<Integer> return_container = new ArrayList<Integer>();
        if ( (ret = storage.get_free_position(return_container)) != null )
        {
            System.out.println(ret);
            return 0;
        }

        return return_container.get(0);
    }

    /**
     * Returns 0 after printing the error when storage fails. This looks the same as an empty tree.
     */
    int get_root_node ()
    {
        Ret ret;
        ArrayList<Integer> return_container = new ArrayList<Integer>();

        if ( (ret = storage.get_root_node(return_container)) != null )
        {
            System.out.println(ret);
            return 0;
        }
        return return_container.get(0);
    }

    stree_node load (int pos)
    {
        Ret ret;
        ArrayList<stree_node> return_container = new ArrayList<stree_node>();

        if ( (ret = node_load (pos, return_container)) != null )
        {
            System.out.println (ret);
            return null;
        }

        return return_container.get(0);
    }

    /**
     * Builds the same node layout that startup validates, so a client can compute the block size
     * it must pass as verify_client_block_size.
     */
    public static <NK extends Comparable<NK> & Byteable<NK>, NV extends Byteable<NV>> Ret
            calculate_block_size (IOLogger ilog, NK dflt_key, NV dflt_value, int max_key_length, int max_value_length, int nodes_per_mother, ArrayList<Integer> return_container)
    {
        stree_node obj = new stree_node(ilog, dflt_key, dflt_value, max_key_length, max_value_length, nodes_per_mother-1);
        return_container.clear();
        return_container.add(obj.serialized_size(max_key_length, max_value_length));
        return null;
    }

    @Override
    public Ret get_used_blocks(ArrayList<Integer> return_blocks_used)
    {
        synchronized (interface_lock)
        {
            return storage.get_free_position(return_blocks_used);
        }
    }

    @Override
    public Ret get_total_blocks(ArrayList<Integer> return_blocks_used)
    {
        synchronized (interface_lock)
        {
            return storage.get_total_blocks(return_blocks_used);
        }
    }

    public int get_max_key_length() {return m_max_key_length;}
    public int get_max_value_length() {return m_max_value_length;}

    //test code added for debug purposes.
    //use this function to dump the individual nodes to the console
    public void diag_dump ()
    {
        ArrayList<Integer> return_container = new ArrayList<Integer>();
        Ret ret;

        if ( (ret = storage.get_free_position(return_container)) != null )
        {
            System.out.println(ret);
            return;
        }

        int free_position = return_container.get(0);
        //iterate
        for ( int k = 1; k < free_position; k ++)
        {
            System.out.println("---------------------");
            diag_dump_one (k);
        }
    }

    private void diag_dump_one (int k)
    {
        ArrayList<stree_node> return_container = new ArrayList<stree_node>();

        Ret ret;

        if ( (ret = node_load (k, return_container)) != null )
        {
            System.out.println (ret);
            return;
        }

        stree_node obj = return_container.get(0);

        System.out.println("node pos:       "+k);
        System.out.println("parent:         "+obj.get_parent());
        System.out.println("left child:     "+obj.get_left_child());
        System.out.println("right child:    "+obj.get_right_child());
        System.out.println("key:            "+obj.get_key().toString());

        System.out.print("offspring:      ");
        // Offspring blocks have no offspring list of their own.
        if ( obj.is_offspring() )
            System.out.println("none");
        else
        {
            for ( int o =0; o < m_offspring_per_node; o ++ )
            {
                ArrayList<Integer> return_offspring_container = new ArrayList<Integer>();
                ret = obj.get_offspring_pos(o, return_offspring_container);
                if ( ret != null )
                {
                    System.out.println(ret);
                    return;
                }
                int offspring = return_offspring_container.get(0);
                System.out.print ("" + offspring + " ");
            }
            System.out.println();
        }
    }
}
