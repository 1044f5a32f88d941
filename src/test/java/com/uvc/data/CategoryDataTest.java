// Tests of how an item's category string is turned back into categories.
package com.uvc.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class CategoryDataTest {

    private final CategoryData work = new CategoryData(1, "Work", Color.RED);
    private final CategoryData home = new CategoryData(2, "Home", Color.BLUE);
    private final CategoryData[] all = {work, home};

    @Test
    void namesAreMatchedInTheirOrderIgnoringCase() {
        assertArrayEquals(new CategoryData[] {home, work}, CategoryData.getCategoriesFromString(all, " home,WORK ", false));
    }

    @Test
    void unknownNamesAreDroppedOrKeptAsGray() {
        assertEquals(0, CategoryData.getCategoriesFromString(all, "Golf,", false).length);
        CategoryData[] kept = CategoryData.getCategoriesFromString(all, "Golf", true);
        assertEquals("Golf", kept[0].name);
        assertEquals(Color.GRAY, kept[0].color);
    }
}
