/*
 * Checks that ChinaPost.getCityFromZip names a region from a postcode's leading digits and gives
 * null for an unknown prefix; 10000 and 100000 both read "10" as text but give different regions.
 */
package com.jalrivia.android.parceltracker.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ChinaPostTest {

    @Test
    public void namesTheRegionOfTheFirstTwoDigits() {
        assertEquals("Inner Mongolia", ChinaPost.getCityFromZip(10000));
        assertEquals("Shaanxi", ChinaPost.getCityFromZip(710000));
        assertEquals("Shaanxi", ChinaPost.getCityFromZip(720000));
        assertEquals("Beijing", ChinaPost.getCityFromZip(100000));
    }

    @Test
    public void unknownPrefixGivesNull() {
        assertNull(ChinaPost.getCityFromZip(900000));
    }
}
