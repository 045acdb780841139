package com.minetro.annie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest
{
    @Test
    public void firstStartShowsTheAddEventEditor()
    {
        Driver.host(null);
        Driver.launch(Main.class, null);
        assertEquals(DefaultScreen.class, Driver.top().getClass());
        System.out.println(Driver.texts());
        assertTrue(Driver.texts().contains("ADD EVENT"));
    }
}
