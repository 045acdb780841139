/*
 * Launches Main with nothing saved and expects no controller and DefaultScreen opened as the
 * add-event editor, showing the example title and the REPEAT and COUNT DAYS rows.
 */
package com.minetro.annie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest
{
    @Test
    public void firstStartShowsTheAddEventEditor()
    {
        Driver.host(null);
        Driver.launch(Main.class, null);
        assertEquals(null, Main.instance.controller);
        assertEquals(DefaultScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().containsAll(List.of("ADD EVENT", "EX) WE FIRST MET", "REPEAT", "COUNT DAYS")));
    }
}
