/*
 * Drives the app under Robolectric from a fresh launch of Main. It checks adding, listing, editing
 * and deleting events by the screens and texts shown and by the entries kept in
 * AnniversaryManager.dataDays. As the asserts on getDefaultNamedDay and countEntries show, the
 * first event saved gets id 100 and the second gets 101.
 */
package com.minetro.annie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventsTest
{
    @Before
    public void start()
    {
        Driver.host(null);
        Driver.launch(Main.class, null);
    }

    /**
     * Counts expanded day entries whose "a" field equals the given event id; an entry without "a"
     * would throw when it is unboxed for the comparison.
     */
    static int countEntries(int anniversary)
    {
        int count = 0;
        for (Object day : AnniversaryManager.dataDays)
            if (((Integer) ((Map) day).get("a")) == anniversary)
                count++;
        return count;
    }

    @Test
    public void addEventRefusesTheExampleTitleThenSavesItsDays()
    {
        // Saving while the example title is still in place must be refused with a message before
        // anything is saved.
        Driver.tap(10);
        assertTrue(Driver.texts().contains("Title must be modified."));
        Driver.tap(100);

        // A held arrow repeats.
        EventEditor editor = (EventEditor) Driver.top();
        int year = editor.year;
        View yearUp = Driver.find(200);
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and lie 800 ms apart, matching the pause, so the arrow
        // counts as held rather than tapped.
        yearUp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Driver.pause(800);
        Driver.settle();
        yearUp.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 1, 1, 0));
        // At least two steps prove repetition, since a plain tap gives one.
        assertTrue(editor.year >= year + 2);
        // The loop relies on each tap lowering the year, so the event is saved on the editor's
        // starting year.
        while (editor.year > year)
            Driver.tap(201);

        Driver.tap(25);
        Driver.choose("Every Year & 100 Days");
        Driver.addEvent("WE MET");
        // Saving lands on PassLockScreen, where an event dated today shows D-0.
        assertEquals(PassLockScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().containsAll(List.of("WE MET", "D-0")));
        // Every year to 2100, and the 100-day marks besides.
        int years = 2100 - Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Each year yields one anniversary plus about 3.65 hundred-day marks, so more than four
        // entries per counted year; years includes both this year and 2100.
        assertTrue(countEntries(100) > years * 4);
    }

    @Test
    public void mainScreenLeadsToEachScreen()
    {
        Driver.addEvent("WE MET");
        Driver.tap(10);
        assertEquals(EventListScreen.class, Driver.top().getClass());
        Driver.back();
        Driver.tap(20);
        assertEquals(DefaultScreen.class, Driver.top().getClass());
        Driver.back();
        Driver.tap(30);
        assertEquals(SettingsScreen.class, Driver.top().getClass());
        Driver.back();
        Driver.tapRow("WE MET", 310);
        assertEquals(AlbumScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().contains("WE MET"));
    }

    @Test
    public void eventListSetsTheMainEventAndDeletes()
    {
        Driver.addEvent("WE MET");
        Driver.tap(20);
        Driver.tap(211);
        Driver.addEvent("BIRTHDAY");
        Driver.tap(10);
        assertTrue(Driver.texts().containsAll(List.of("WE MET", "1st DAY", "BIRTHDAY")));
        assertEquals(2, Driver.texts().stream().filter(t -> t.matches("\\d+(st|nd|rd|th) DAY")).count());

        // After the row's menu sets it as the main event, the default named day is the first
        // event's id.
        Driver.tapRow("WE MET", 340);
        Driver.choose("Set As Main Event");
        assertEquals(100, AnniversaryManager.getDefaultNamedDay());

        Driver.tapRow("WE MET", 340);
        Driver.choose("Delete Event");
        // After the delete choice and one more tap, the event leaves the list, every entry with id
        // 100 is removed, and the main screen no longer shows it.
        Driver.tap(100);
        assertFalse(Driver.texts().contains("WE MET"));
        assertEquals(0, countEntries(100));
        Driver.back();
        assertFalse(Driver.texts().contains("WE MET"));
    }

    @Test
    public void editEventAsksBeforeMovingTheDateAndDeletesFromTheAlbum()
    {
        Driver.addEvent("WE MET");
        Driver.tap(10);
        Driver.tapRow("WE MET", 340);
        Driver.choose("Edit Event");
        // Editing opens on AlternateScreen, prefilled with the title and the saved year, which is
        // the current one.
        assertEquals(AlternateScreen.class, Driver.top().getClass());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(Driver.texts().containsAll(List.of("WE MET", "" + year)));

        // Moving the year and saving must first warn that albums and covers will be reset; going
        // on stores the year one lower.
        Driver.tap(201);
        Driver.tap(10);
        assertTrue(Driver.texts().contains("Date configuration has been changed. Albums and covers related to this event will be reset. Are you sure you want to continue?"));
        Driver.tap(100);
        assertEquals(EventListScreen.class, Driver.top().getClass());
        assertEquals(year - 1, ((Map) AnniversaryManager.namedDays.get(0)).get("y"));

        Driver.back();
        Driver.tap(20);
        Driver.addEvent("BIRTHDAY");
        Driver.tapRow("BIRTHDAY", 310);
        Driver.tap(20);
        // The delete bar lies below the rows, not over COUNT DAYS.
        View countDays = (View) Driver.find(45).getParent();
        assertTrue(((View) Driver.find(40).getParent()).getY() >= countDays.getY() + countDays.getLayoutParams().height);
        Driver.tap(40);
        assertTrue(Driver.texts().containsAll(List.of("Delete This Day Only", "Delete All The Same Events")));
        // Deleting all days of the second event removes every entry with id 101 but leaves the
        // first event's entries.
        Driver.choose("Delete All The Same Events");
        assertEquals(PassLockScreen.class, Driver.top().getClass());
        assertEquals(0, countEntries(101));
        assertTrue(countEntries(100) > 0);
    }

    @Test
    public void backKeyClosesPopupsThenScreens()
    {
        Driver.addEvent("WE MET");
        Driver.tap(10);
        Driver.tapRow("WE MET", 340);
        // Back must first close the menu held in OverlayScreen.choiceDialog and clear that field;
        // only a second back leaves the list.
        assertNotNull(OverlayScreen.choiceDialog);
        Driver.back();
        assertEquals(null, OverlayScreen.choiceDialog);
        assertEquals(EventListScreen.class, Driver.top().getClass());
        Driver.back();
        assertEquals(PassLockScreen.class, Driver.top().getClass());
    }

    @Test
    public void restartKeepsEventsAndSettings()
    {
        Driver.addEvent("WE MET");
        // The entry count must survive the restart, so the expanded days are kept, not only the
        // title.
        int entries = AnniversaryManager.dataDays.size();
        Driver.restart();
        assertEquals(PassLockScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().contains("WE MET"));
        assertEquals(entries, AnniversaryManager.dataDays.size());
        // A preference saved before the restart still reads 1 after it.
        assertEquals(1, ViewUtils.getIntPref("cp_ld"));
    }
}
