/*
 * Holds one tree node in memory and converts it to and from a byte array. Besides the key and
 * value, it holds parent, left and right child positions, which the constructor sets to 0, and an
 * optional offspring array of positions whose unused slots are 0. serialize and deserialize share
 * one layout: five ints (parent, left, right, key length, value length), then an offspring count
 * or Integer.MAX_VALUE when there is no array, then the offspring entries, then the key bytes and
 * value bytes. Key and value sizes are checked against limits given at construction.
 */
package net.galnevan.zos.stree_iv;

import io.utils.IOLogger;
import io.utils.Ret;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class stree_node<NK extends Comparable<NK> & Byteable<NK>,
        NV extends Byteable<NV>>
        implements Comparable<stree_node<NK, NV>>
{
    private IOLogger log;
    // info about the node itself
    private int parent;
    private int left_child;
    private int right_child;
    private NK key;
    private NV value;
    /**
     * These are byte limits checked by serialize; set_value checks the value's get_length against
     * the same value cap.
     */
    private int max_key_length;
    private int max_value_length;

    // info about the tree that the node lives in
    private int offspring_nodes;
    /**
     * Sized to offspring_nodes at construction and again in deserialize, so a node must be built
     * with the same count it was saved with.
     */
    private int [] offspring;


    public stree_node(IOLogger log, NK key, NV value,
                      int max_key_length, int max_value_length,
                      int max_offspring_nodes){
        this.log = log;
        this.key = key;
        this.value = value;
        this.parent = 0;
        this.left_child = 0;
        this.right_child = 0;
        this.max_key_length = max_key_length;
        this.max_value_length = max_value_length;
        this.offspring_nodes = max_offspring_nodes;
        // A zero or negative count leaves offspring null, which is_offspring reports as true.
        if(max_offspring_nodes > 0){
            this.offspring = new int[max_offspring_nodes];
        } else {
            this.offspring = null;
        }
    }

    public NK get_key(){
        return key;
    }

    public NV get_value(){
        return value;
    }

    public void set_key(NK key){
        this.key = key;
    }

    /**
     * Rejects null and over-length values, leaving the old value in place on error.
     */
    public Ret set_value(NV value) {
        if(value == null){
            return Ret.r(log,"trying to set a value that is null");
        }
        if(value.get_length() > max_value_length){
            return Ret.r(log,"trying to set value length of " + value.get_length() + " but only have space for  " + max_value_length);
        }
        this.value = value;
        return null;
    }

    public String toString(){
        return key + "";
    }

    public int compareTo(stree_node<NK, NV> other){
        return this.get_key().compareTo(other.get_key());
    }
    public int get_parent(){
        return parent;
    }
    public int get_left_child(){
        return left_child;
    }
    public int get_right_child(){
        return right_child;
    }
    public void set_parent(int parent){
        this.parent = parent;
    }
    public void set_left_child(int left_child){
        this.left_child = left_child;
    }
    public void set_right_child(int right_child){
        this.right_child = right_child;
    }

    /**
     * Together the two checks accept only positions 0 to offspring.length - 1. offspring must not
     * be null.
     */
    public Ret set_offspring_pos(int pos, int offspring_pos){
        if(pos < 0 || pos > offspring_nodes){
            return Ret.r(log,"trying to set offspring pos " + pos + " which is greater than the number of offpsring nodes " + offspring_nodes);
        }
        if(pos >= offspring.length){
            return Ret.r(log,"trying to set offspring pos " + pos + " which is greater than the offpsring array length " + offspring.length);
        }
        offspring[pos] = offspring_pos;
        return null;
    }

    public boolean is_offspring() {
        if(offspring == null){
            return true;
        }
        return false;
    }
    public Ret get_offspring_pos(int pos, ArrayList<Integer> val){
        if(pos < 0 || pos > offspring_nodes){
            return Ret.r(log,"trying to get offspring pos " + pos + " which is greater than the number of offpsring nodes " + offspring_nodes);
        }
        if(pos >= offspring.length){
            return Ret.r(log,"trying to get offspring pos " + pos + " which is greater than the offpsring array length " + offspring.length);
        }
        val.clear();
        val.add(offspring[pos]);
        return null;
    }

    /**
     * Example: an 8-byte key, a 16-byte value and 4 offspring slots give 20 + 8 + 16 + 4 + 16 = 64
     * bytes.
     */
    public int serialized_size(int key_length, int value_length) {
        return 4 + 4 + 4 + 4 + 4 + key_length +
                value_length + 4 + (offspring == null ? 0 : 4 * offspring.length);
    }

    /**
     * Fills the buffer before checking the length caps, and leaves result untouched when the key
     * or value is too long.
     */
    public Ret serialize(ArrayList<byte []> result) {
        byte [] key_bytes = key.to_bytes();
        byte [] value_bytes = value.to_bytes();
        ByteBuffer bb = ByteBuffer.allocate(serialized_size(key_bytes.length, value_bytes.length));
        bb.putInt(parent);
        bb.putInt(left_child);
        bb.putInt(right_child);
        bb.putInt(key_bytes.length);
        bb.putInt(value_bytes.length);

        if(offspring != null) {
            bb.putInt(offspring.length);
            for (int i = 0; i < offspring.length; i++) {
                bb.putInt(offspring[i]);
            }
        } else {
            // Integer.MAX_VALUE in the count field marks a node without an offspring array, and
            // deserialize reads it back that way.
            bb.putInt(Integer.MAX_VALUE);
        }
        if(key_bytes.length > max_key_length){
            return Ret.r(log,"key length is bigger than max key length: " + max_key_length +
                         " it is " + key_bytes.length);
        }
        if(value_bytes.length > max_value_length){
            return Ret.r(log, "value length is bigger than max value length: " + max_value_length +
                         " it is " + value_bytes.length);
        }

        bb.put(ByteBuffer.wrap(key_bytes));
        bb.put(ByteBuffer.wrap(value_bytes));
        result.clear();
        result.add(bb.array());
        return null;
    }

    /**
     * Decodes the key and value into the existing objects through from_bytes, so both must be
     * non-null before this call. Offspring slots beyond the saved count stay 0.
     */
    public Ret deserialize(byte [] buff){
        ByteBuffer bb = ByteBuffer.wrap(buff);
        parent = bb.getInt();
        left_child = bb.getInt();
        right_child = bb.getInt();
        int key_length = bb.getInt();
        int value_length = bb.getInt();
        int offspring_length = bb.getInt();
        if(offspring_length == Integer.MAX_VALUE){
            offspring = null;
        } else {
            offspring = new int[offspring_nodes];
            for (int i = 0; i < offspring_length; i++) {
                offspring[i] = bb.getInt();
            }
        }
        byte [] key_bytes = new byte[key_length];
        bb.get(key_bytes);
        key.from_bytes(key_bytes);
        byte [] value_bytes = new byte[value_length];
        bb.get(value_bytes);
        value.from_bytes(value_bytes);
        return null;
    }

    /**
     * Counts entries up to the first 0, treating 0 as an empty slot, so {7, 9, 0, 4} gives 2.
     * Without an array the count is 0.
     */
    public int count_offspring() {
        if(offspring == null){
            return 0;
        }
        for(int i = 0; i < offspring.length; i++){
            int val = offspring[i];
            if(val == 0){
                return i;
            }
        }
        return offspring.length;
    }
}
