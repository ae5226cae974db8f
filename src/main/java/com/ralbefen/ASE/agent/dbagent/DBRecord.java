/*
 * Holds one row in a Hashtable whose keys are upper-cased column labels, as filled by
 * DBRecordSet.getRecord. Values come back as strings, with "" for a missing key; get and getString
 * behave alike, and the other getters apply URL encoding or the configured encryption to that
 * string.
 */
package com.ralbefen.ASE.agent.dbagent;

import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.mts.Config;

import java.net.URLEncoder;
import java.util.Hashtable;

public class DBRecord {
    private Hashtable table;

    public DBRecord() {
        this.table = new Hashtable();
    }

    /**
     * Keeps a reference to the given table rather than a copy.
     */
    public DBRecord(Hashtable table) {
        this.table = table;
    }

    /**
     * Stores the key as given, while get and getString upper-case theirs, so a key put in lower
     * case is never found by them.
     */
    public void put(Object key, Object value) {
        table.put(key,value);
    }

    /**upper 관련 소스***/
    public Object get(Object key) {
        // The key must be a String, and so must the stored value: a byte[] value, which
        // DBRecordSet caches for LONGVARBINARY columns, makes the cast throw ClassCastException.
        String newKey = (String)key;
        newKey = newKey.toUpperCase();
        Object obj = table.get(newKey);
        if(obj == null) {
            obj="";
        }
        return (String)obj;
    }

    public String getEncryptedString(String name)  {
        BASE64Encoder enc = new BASE64Encoder();

        // The prefix marks the algorithm: "mnwisesa" for aria, "ralbefen64" for Base64 of the
        // default-charset bytes.
        if(Config.getEncryptedAlgorithm().equals("aria"))
            return "mnwisesa"+Aria.wiseuEncrypt((String)getString(name)).trim();
        else
            return "ralbefen64"+enc.encodeBuffer(((String)getString(name)).getBytes()).trim();
    }

    /**upper 관련 소스***/
    public Object getString(Object key) {
        String newKey = (String)key;
        newKey = newKey.toUpperCase();
        Object obj = table.get(newKey);
        if(obj == null) obj="";
        return (String)obj;
    }

    /**
     * URLEncoder.encode(String) encodes with the platform default charset; spaces become "+".
     */
    public String getURLEncodedString(String name) {
        return URLEncoder.encode((String)getString(name));
    }

    public String getURLEncoded(String name) {
        return URLEncoder.encode((String)get(name));
    }
}
