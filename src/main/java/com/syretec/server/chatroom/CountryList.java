package com.syretec.server.chatroom;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Countries offered for the server's directory entry: [i][0] the English name, [i][1] the ISO
 * 3166 code that is stored in jwd.country. Sorted by name.
 */
public class CountryList
{
    public static final String[][] COUNTRIES;

    static
    {
        String[] codes = Locale.getISOCountries();
        COUNTRIES = new String[codes.length][];
        for (int i = 0; i < codes.length; i++)
            COUNTRIES[i] = new String[] { new Locale("", codes[i]).getDisplayCountry(Locale.ENGLISH), codes[i] };
        Arrays.sort(COUNTRIES, new Comparator() {
            public int compare(Object a, Object b)
            {
                return ((String[]) a)[0].compareTo(((String[]) b)[0]);
            }
        });
    }
}
