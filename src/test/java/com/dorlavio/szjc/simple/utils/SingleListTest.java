/*
 * Checks SingleList's history rules: stringToList splits the saved "-"-joined string, and
 * getSingleList keeps the last occurrence of each name, newest first, capped at five.
 */
package com.dorlavio.szjc.simple.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in screen's username history: "-"-joined, newest first, no repeats, at most 5. */
@RunWith(RobolectricTestRunner.class)
public class SingleListTest {

    @Test
    public void historyKeepsLastOccurrenceNewestFirstAndAtMostFive() {
        SingleList lists = SingleList.getInstance();
        List<String> saved = lists.stringToList("a-b-a-c-d-e-f-g");
        // Reversed, "a-b-a-c-d-e-f-g" gives g,f,e,d,c,a,b,a. Dropping repeats and capping at five
        // leaves g,f,e,d,c. Likewise "a-b-a-c" gives c,a,b.
        assertEquals(Arrays.asList("g", "f", "e", "d", "c"), lists.getSingleList(saved));
        assertEquals(Arrays.asList("c", "a", "b"), lists.getSingleList(lists.stringToList("a-b-a-c")));
    }
}
