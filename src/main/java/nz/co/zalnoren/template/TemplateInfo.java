/*
 * Resolves chained, optionally indexed names against a Dictionary of template data by reflection,
 * and returns the result as a boolean, a string or a raw value. Each lookup handles one Name link
 * at a time. It finds a value on the current object, picks an element if the link has an index,
 * then recurses into that value with the next link. One static Hashtable is shared by all
 * instances, and each constructor places it into that instance's dictionary.
 */
package nz.co.zalnoren.template;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

class TemplateInfo {
    protected Dictionary dic;    
    /**
     * Static, so entries added through addData reach every instance, including ones built earlier,
     * because each dictionary holds a reference to this same table.
     */
    protected static Dictionary staticData = new Hashtable();    
    
    TemplateInfo (Dictionary dic){
        this.dic = dic;
        // Runs on each construction, so a caller entry under the strings[3] key is replaced by the
        // shared table.
        dic.put( strings[3], staticData);
    }
    
    /**
     * A missing or null value gives false, a Boolean gives its own value, and any other found
     * value counts as true, even an empty string or zero.
     */
    boolean contains( Name name) {
        Object o = lookup( dic, name);
        return (o==null)?false
                :(o instanceof Boolean)?((Boolean)o)
                :true;
    }
    
    String getString( Name name) {
        Object o = lookup( dic, name);
        try {
            // Only Object[] and Vector are narrowed to their first element; a primitive array is
            // passed on and printed by its toString.
            if( o instanceof Object[])
                o = ((Object[])o)[0];
            else if (o instanceof Vector)
                o = ((Vector)o).elementAt(0);
        } catch( Exception e) {
            // an empty array or vector prints nothing
            o = null;
        }
        
        return o!=null?o.toString():"";
    }
    
    Object getValue( Name name) {
        return lookup( dic, name);
    }
    
    /**
     * Each probe runs only while res is still null, and every failure is swallowed, including a
     * missing or inaccessible method. A probe that returns null falls through to the next one.
     * getDeclaredMethod sees only methods declared on the object's own runtime class.
     */
    private Object lookup( Object o, Name name) {
        String key = name.identifier();
        int index = name.index();
        
        Object res = null;
            
        if( res==null) {
            try {
                res = o.getClass().getDeclaredMethod( strings[0], new Class[] {Object.class}).invoke( o, new String[] {key});
            } catch( Exception e) {}        
        }   
    
        if( res==null) {
            try {                
                res = o.getClass().getDeclaredMethod( strings[2], new Class[] {String.class}).invoke( o, new String[] {key});
            } catch( Exception e) {}        
        }
        
        if( res==null) {
            try {        
                res = o.getClass().getDeclaredMethod( strings[1], new Class[] {String.class}).invoke( o, new String[] {key});
            } catch( Exception e) {}        
        }   
        
        if( res==null) {
            try {        
                // The method name is strings[2] plus the key with its first letter upper-cased; an
                // empty key throws from charAt, which is caught.
                res = o.getClass().getDeclaredMethod( strings[2]+Character.toUpperCase( key.charAt( 0))+key.substring( 1, key.length()), new Class[] {}).invoke( o, new Object[0]);
            } catch( Exception e) {}
        }

        if( res==null) {
            try {        
                res = o.getClass().getDeclaredField( key).get( o);
            } catch( Exception e) {}
        }
                    
        // An index of -1 means none. An index past the end yields null, and an index on a value
        // that is neither Object[] nor Vector is ignored.
        if( index!=-1) {
            if( res instanceof Object[]) {
                try {
                    res = ((Object[])res)[index];
                } catch( ArrayIndexOutOfBoundsException e) {
                    res = null;
                }
            }
            else if( res instanceof Vector) {
                try {
                    res = ((Vector)res).elementAt( index);
                } catch( ArrayIndexOutOfBoundsException e) {
                    res = null;
                }
            }
        }
        
        if( res==null)
            return null;
        
        // A null at any link ends the whole lookup with null.
        return  (name.next()!=null)?lookup( res, name.next()):res;
    }
    
    void put( String name, Object o) {
        dic.put( name, o);
    }
    
    void remove( String name) {
        dic.remove( name);
    }

    static void addData( String key, Object data) {
        staticData.put( key, data);
    }    
    
    // strings are kept XOR-encoded as length-prefixed chunks spread over two literals
    private static String[] decodeStrings( int count, String first, int firstLength, String second, int secondLength, int[] key) {
        // The first chunk's length comes from the parameter, and each later chunk is preceded by
        // one character whose code is its length. The XOR key index restarts at zero for each
        // chunk. Results fill in order across both literals, so count must equal the total number
        // of chunks.
        String[] result = new String[count];
        int n = 0;
        String[] parts = {first, second};
        int[] lengths = {firstLength, secondLength};
        for( int p = 0; p < parts.length; p++) {
            String s = parts[p];
            int len = lengths[p];
            int pos = 0;
            while( true) {
                char[] cs = s.substring( pos, pos + len).toCharArray();
                for( int i = 0; i < cs.length; i++)
                    cs[i] = (char) (cs[i] ^ key[i % key.length]);
                result[n++] = new String( cs).intern();
                pos += len;
                if( pos >= s.length())
                    break;
                len = s.charAt( pos);
                pos++;
            }
        }
        return result;
    }
    
    /**
     * Built at class initialisation; lookup uses entries 0 to 2 as method names, and the
     * constructor uses entry 3 as a key.
     */
    private static final String strings[] = decodeStrings( 4, "?<r\014?<r.Y\025T1;s\033H", 3, "?<r\0039)v", 3, new int[] {88, 89, 6, 111, 45, 97, 38});
}
