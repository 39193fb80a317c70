/*
 * Keeps two lookup tables between charset names and MIBenum numbers, both filled once by the
 * static block from one list of name-number pairs. check only reads the number-to-name table and
 * changes neither table.
 */
package app.mms4;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * The charsets MMS text may name, by lowercase name and by IANA MIBenum.
 */
public final class IntCharsetChecker
{
    public static final HashMap<String , Integer> mibenumByName = new HashMap<>();
    public static final HashMap<Integer , String> nameByMibenum = new HashMap<>();

    static
    {
        final Object[] table = {
                "us-ascii", 3, "iso-8859-1", 4, "iso-8859-2", 5, "iso-8859-3", 6, "iso-8859-4", 7,
                "iso-8859-5", 8, "iso-8859-6", 9, "iso-8859-7", 10, "iso-8859-8", 11, "iso-8859-9", 12,
                "shift_jis", 17, "euc-kr", 38, "iso-2022-jp", 39, "utf-8", 106, "iso-10646-ucs-2", 1000,
                "utf-16be", 1013, "utf-16le", 1014, "utf-16", 1015, "gb2312", 2025, "big5", 2026,
                "windows-1252", 2252,
        };
        // Even indexes hold names and odd ones their numbers, so the list must keep an even
        // length.
        for ( int i = 0; i < table.length; i += 2 )
        {
            mibenumByName.put( (String) table[i] , (Integer) table[i + 1] );
            nameByMibenum.put( (Integer) table[i + 1] , (String) table[i] );
        }
        // The aliases go only into the name table, so check(106) still returns "utf-8", while both
        // "utf8" and "utf-8" look up to 106.
        mibenumByName.put( "ascii" , 3 );
        mibenumByName.put( "latin1" , 4 );
        mibenumByName.put( "utf8" , 106 );
        mibenumByName.put( "ucs-2" , 1000 );
    }

    /**
     * The charset name of a MIBenum; an unknown one throws UnsupportedEncodingException.
     */
    public static String check( int mibenum ) throws UnsupportedEncodingException
    {
        final String name = nameByMibenum.get( mibenum );
        if ( name == null ) throw new UnsupportedEncodingException( "Unknown MIBenum: " + mibenum );
        return name;
    }
}
