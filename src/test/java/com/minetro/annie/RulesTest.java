/*
 * Checks the rules under the screens: LunarCalendar conversion in both directions and its leap
 * months, and how AnniversaryManager expands a named day into dated entries by repeat and count
 * mode. It also covers where entries stop and merge, ordinal suffixes, date formats in English and
 * Korean, and the delete choices. expand replaces dataDays before adding, so each call sees only
 * its own entries, and entryOn picks one of them by its day.
 */
package com.minetro.annie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Before
    public void start()
    {
        Driver.host(null);
        Driver.launch(Main.class, null);
    }

    /**
     * Gives midnight GMT of the day in epoch milliseconds; clear() zeroes the time fields, and m
     * is lowered by one because Calendar months start at 0.
     */
    static long utc(int y, int m, int d)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(y, m - 1, d);
        return calendar.getTimeInMillis();
    }

    /**
     * The lunar date must map to the solar time, and that time must map back to the same year,
     * month, day and leap flag; only the first four slots of toLunar's array are compared.
     */
    static void assertLunar(int y, int m, int d, boolean leap, long solar)
    {
        assertEquals(solar, ((Date) LunarCalendar.toDate(y, m, d, leap)[0]).getTime());
        Object[] lunar = LunarCalendar.toLunar(solar);
        assertArrayEquals(new Object[] { y, m, d, leap }, new Object[] { lunar[0], lunar[1], lunar[2], lunar[3] });
    }

    @Test
    public void lunarCalendarConvertsBothWays()
    {
        assertLunar(2024, 1, 1, false, utc(2024, 2, 10));
        assertLunar(2024, 8, 15, false, utc(2024, 9, 17));
        // The last day of lunar 2023 falls on the day before lunar new year 2024.
        assertLunar(2023, 12, 30, false, utc(2024, 2, 9));
        assertLunar(1990, 1, 1, false, utc(1990, 1, 27));
        // 2023 has a leap second month, 2020 a leap fourth and 2025 a leap sixth, and the plain
        // seventh month of 2025 begins after it.
        assertLunar(2023, 2, 1, true, utc(2023, 3, 22));
        assertLunar(2020, 4, 1, true, utc(2020, 5, 23));
        assertLunar(2025, 6, 1, true, utc(2025, 7, 25));
        assertLunar(2025, 7, 1, false, utc(2025, 8, 23));
        // Slot 1 of leapInfo holds the leap month: 6 for 2025, matching the date above, and 0 for
        // 2024.
        assertEquals(6, LunarCalendar.leapInfo(2025)[1]);
        assertEquals(0, LunarCalendar.leapInfo(2024)[1]);
    }

    /** Adds a named day on 2020-01-01 and returns its entries. */
    static List<Map> expand(int repeat, boolean fromZero)
    {
        // The list returned is the one the manager keeps, so removals made in place later show
        // through it.
        AnniversaryManager.dataDays = new ArrayList();
        AnniversaryManager.addNamedDay("DAY", 2020, 1, 1, repeat, fromZero, false, false);
        return AnniversaryManager.dataDays;
    }

    static Map entryOn(List<Map> entries, long time)
    {
        for (Map entry : entries)
            if ((Long) entry.get("e") == time + 2000L)
                return entry;
        return null;
    }

    @Test
    public void namedDaysExpandByRepeatAndCountMode()
    {
        assertEquals(1, expand(EventEditor.rrNO, false).size());

        List<Map> yearly = expand(EventEditor.rrY1, false);
        // Yearly repeat gives one entry for each year from 2020 through 2100, 81 in all, and 2100
        // is the 80th anniversary.
        assertEquals(2100 - 2020 + 1, yearly.size());
        assertEquals("1st ANNIVERSARY", AnniversaryManager.getEventLabels(entryOn(yearly, utc(2021, 1, 1)))[1]);
        assertEquals("80th ANNIVERSARY", AnniversaryManager.getEventLabels(entryOn(yearly, utc(2100, 1, 1)))[1]);

        List<Map> fromOne = expand(EventEditor.rrN1, false);
        // Counting from one makes 1 January day 1, and leap 2020 has 91 days through March, so day
        // 100 is 9 April and 10 April has no entry; counting from zero moves it to 10 April.
        assertEquals("100th DAY", AnniversaryManager.getEventLabels(entryOn(fromOne, utc(2020, 4, 9)))[1]);
        assertEquals(null, entryOn(fromOne, utc(2020, 4, 10)));
        List<Map> fromZero = expand(EventEditor.rrN1, true);
        assertEquals("100th DAY", AnniversaryManager.getEventLabels(entryOn(fromZero, utc(2020, 4, 10)))[1]);

        List<Map> noCount = expand(EventEditor.rrNC, false);
        assertEquals(2100 - 2020 + 1, noCount.size());
        // The no-count mode still repeats yearly but leaves the count label empty.
        assertEquals("", AnniversaryManager.getEventLabels(entryOn(noCount, utc(2021, 1, 1)))[1]);
    }

    @Test
    public void entriesStopAfter2100AndMergeOnTheSameDay()
    {
        List entries = new ArrayList();
        Calendar calendar = ViewUtils.getGmtCalendar();
        // The last day of 2100 is accepted; December 32 lies past it and is refused with false.
        assertTrue(AnniversaryManager.addEntry(entries, 1, 100, 2100, 12, 31, 0, 0, 2000L, calendar));
        assertFalse(AnniversaryManager.addEntry(entries, 1, 100, 2100, 12, 32, 0, 0, 2000L, calendar));
        // A second add on the same day returns true but merges into the existing entry, leaving
        // one entry whose "h" field is 2 << 8, which is 512.
        assertTrue(AnniversaryManager.addEntry(entries, 1, 100, 2100, 12, 31, 3, 200, 2000L, calendar));
        assertEquals(1, entries.size());
        assertEquals(2 << 8, ((Map) entries.get(0)).get("h"));
    }

    @Test
    public void ordinalSuffixesHandleTheTeens()
    {
        // Pairs by index: 11 to 13 and 111 to 113 take th, while 21, 101 and 122 follow their last
        // digit.
        String[] expected = { "st", "nd", "rd", "th", "th", "th", "th", "st", "st", "th", "th", "th", "nd" };
        int[] numbers = { 1, 2, 3, 4, 11, 12, 13, 21, 101, 111, 112, 113, 122 };
        for (int i = 0; i < numbers.length; i++)
            assertEquals("" + numbers[i], expected[i], ViewUtils.ordinalSuffix(numbers[i]));
    }

    @Test
    public void datesFormatInEnglish()
    {
        // The solar year appears only when the first flag is true; the bracketed lunar date adds
        // its year only where it differs, as 12.30.2023 against 2024.
        assertEquals("SAT 2.10.2024 (1.1)", AnniversaryManager.formatDate(utc(2024, 2, 10), true, true));
        assertEquals("FRI 2.9 (12.30.2023)", AnniversaryManager.formatDate(utc(2024, 2, 9), false, true));
        // The leap second month of 2023 starts on 3.22, so 3.25 is its fourth day, written 2+.4.
        assertEquals("SAT 3.25.2023 (2+.4)", AnniversaryManager.formatDate(utc(2023, 3, 25), true, true));
    }

    @Test
    @Config(qualifiers = "ko")
    public void datesFormatInKoreanWithTranslatedWeekdays()
    {
        // In Korean the year leads the solar date and the translated weekday comes last.
        assertEquals("2024.2.10 (1.1) 토", AnniversaryManager.formatDate(utc(2024, 2, 10), true, true));
        assertEquals("2.9 (2023.12.30) 금", AnniversaryManager.formatDate(utc(2024, 2, 9), false, true));
    }

    @Test
    public void deleteChoicesRemoveTheDayOrAllItsDays()
    {
        // Builds 81 yearly entries and marks the second with an album through its "l" field.
        List<Map> days = expand(EventEditor.rrY1, false);
        days.get(1).put("l", "album");
        // Deleting only that day leaves 80; Cancel removes nothing and returns false.
        assertTrue(AnniversaryManager.handleDeleteChoice("Delete This Day Only", 0));
        assertEquals(80, days.size());
        assertFalse(AnniversaryManager.handleDeleteChoice("Cancel", 0));
        // Deleting all but the entries with albums keeps only the marked one; deleting all then
        // removes it too.
        assertTrue(AnniversaryManager.handleDeleteChoice("Delete All The Same Events Without Albums", 0));
        assertEquals(1, days.size());
        assertTrue(AnniversaryManager.handleDeleteChoice("Delete All The Same Events", 0));
        assertEquals(0, days.size());
        // The named day that expand added stays in namedDays, with its "x" field set to true.
        assertEquals(true, ((Map) AnniversaryManager.namedDays.get(AnniversaryManager.namedDays.size() - 1)).get("x"));
    }
}
