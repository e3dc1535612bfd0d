/*
 * Checks two rules of expansions. Usage builds and parses usage ids of the form
 * "<uid>_v<version>", and PSGNExpansion.fillFromJSON requires certain fields and reads their
 * numbers.
 */
package com.quabelia.psgn.expansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpansionRulesTest {

    @Test
    public void usageIdStringsBothWays() {
        // 12 and 3 give "12_v3", which parses back to {12, 3}. A string without "_v" throws a
        // RuntimeException.
        assertEquals("12_v3", Usage.getUIDandVersionString(12, 3));
        assertArrayEquals(new int[] {12, 3}, Usage.parseUIDandVersionString("12_v3"));
        try {
            Usage.parseUIDandVersionString("12");
            throw new AssertionError("no _v");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void fillFromJsonTakesNumbersAsTextOrNumbers() throws Exception {
        // The id and size are given as text and the other numbers as numbers; fillFromJSON accepts
        // both.
        JSONObject json = new JSONObject("{id:'42',metaId:7,type:'maps',name:'m',label:'M',description:'d',"
                + "developer:'q',expansionUrl:'http://h/x.zip',version:2,size:'100',lastUpdated:1500}");
        PSGNExpansion exp = new PSGNExpansion(true);
        assertTrue(exp.fillFromJSON(json));
        assertEquals(42, exp.getExpansionID());
        assertEquals(7, exp.metaID);
        assertEquals(100, exp.getSize());
        // lastUpdated is multiplied by 1000, so 1500 becomes 1500000. A missing userData gives an
        // empty string.
        assertEquals(1500000L, exp.getLastUpdate());
        assertEquals("", exp.getUserData());

        json.remove("developer");
        // A missing developer field, or a size with a fraction such as 1.5, makes fillFromJSON
        // return false.
        assertFalse(new PSGNExpansion(true).fillFromJSON(json));
        json.put("developer", "q").put("size", 1.5);
        assertFalse(new PSGNExpansion(true).fillFromJSON(json));
    }
}
