/*
 * A named, positioned set of string pairs that is built from JSON with Gson and read by index.
 * `fromJson` fills `Name`, `Position` and the `Data` map. `getKey` and `getValue` walk the map's
 * entry iterator up to a position, so they index the `HashMap`'s iteration order rather than
 * insertion order.
 */
package net.dalneza.cbe.android.data.common;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KeyValueSet
{
    public String Name;
    public int Position;
    public HashMap<String, String> Data = new HashMap<String, String>();

    /**
     * Swallows any parse failure and returns null instead of throwing, so callers must check for
     * null.
     */
    public static KeyValueSet fromJson(String json)
    {
        KeyValueSet temp;
        try
        {
            Gson gson = new Gson();
            temp = gson.fromJson(json, KeyValueSet.class);
        } catch (Exception e)
        {
            return null;
        }

        return temp;
    }

    public int size()
    {
        return Data.size();
    }

    /**
     * Runs in linear time, counting entries until `ix` reaches `pos`. A `pos` at or beyond
     * `size()` returns "", and so does a negative `pos`, because no entry ever matches it. Pairing
     * `getKey(i)` with `getValue(i)` only holds if the map is not changed between the two calls.
     */
    public String getKey(int pos)
    {
        if (pos >= Data.size())
            return "";
        int ix = -1;
        Iterator<Map.Entry<String, String>> iterator = Data.entrySet().iterator();
        while (iterator.hasNext())
        {
            ix++;
            Map.Entry<String, String> pairs = iterator.next();
            if (ix == pos)
                return pairs.getKey();
        }
        return "";
    }

    /**
     * Uses the same walk as `getKey`, so the same `pos` yields the matching value while the map is
     * unchanged; out-of-range positions give "".
     */
    public String getValue(int pos)
    {
        if (pos >= Data.size())
            return "";
        int ix = -1;
        Iterator<Map.Entry<String, String>> iterator = Data.entrySet().iterator();
        while (iterator.hasNext())
        {
            ix++;
            Map.Entry<String, String> pairs = iterator.next();
            if (ix == pos)
                return pairs.getValue();
        }
        return "";
    }
}
