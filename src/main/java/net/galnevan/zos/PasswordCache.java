/*
 * Keeps disk group passwords in memory by group name, loading each from the datastore on its first
 * lookup. Entries stay until invalidate clears them all. Results are passed back through a
 * caller-supplied list.
 */
package net.galnevan.zos;

import io.utils.IOLogger;
import io.utils.Ret;

import java.util.ArrayList;
import java.util.HashMap;

import net.galnevan.zutils;

public class PasswordCache
{
    private IOLogger log;
    private ZOSDataStore datastore;
    private HashMap<String, String> cache;

    public PasswordCache(IOLogger log, ZOSDataStore datastore)
    {
        this.log = log;
        this.datastore = datastore;

        cache = new HashMap<String, String>();
    }

    public void invalidate()
    {
        cache.clear();
    }

    /**
     * The list is cleared first, so on success it holds exactly the one password and on any
     * failure it stays empty. A cache hit skips the datastore.
     */
    public Ret lookup_disk_group_password(String disk_group, ArrayList<String> response_out)
    {
        response_out.clear();

        if (cache.containsKey(disk_group))
        {
            response_out.add(cache.get(disk_group));
            return null;
        }

        ArrayList<ArrayList<Object>> results = new ArrayList<ArrayList<Object>>();

        Ret ret = datastore.get_diskgroup(disk_group, results);
        if (ret != null)
            return ret;
        if (results.size() == 0)
            return Ret.r(log, "Diskgroup " + disk_group + " not found");
        // Exactly one matching row is required.
        if (results.size() != 1)
            return Ret.r(log, "Invalid response from diskgroup list, groups returned: " + results.size() + " is not 1.");
        ArrayList<Object> entry = results.get(0);

        // password is derived from the second and third columns of the disk group row
        String password = zutils.funnyhash2(  (String)entry.get(1),
                                              (String)entry.get(2)  );
        response_out.add(password);
        // Only successful lookups are cached, so a group that failed is queried again on its next
        // lookup.
        cache.put(disk_group, password);

        return null;
    }

}
