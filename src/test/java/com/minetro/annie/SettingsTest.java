/*
 * Walks the settings: the free rows with the About and Legal screens, the passcode lock, the
 * in-app upgrade and the premium options it unlocks, and a lunar event on a leap month.
 * openSettings sets IabHelper's test store before Main launches. Because setTestStore empties and
 * refills one shared static store, ownership and purchase outcome are fixed for each test. Started
 * intents are read back from Robolectric's queue one at a time.
 */
package com.minetro.annie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

import com.billing.inapp.iab.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * The product id listed in the test store, and also held there when owned.
     */
    static final String SKU = "com.minetro.annie.premium1";

    /** Starts with an event saved and opens the settings; the store as the test set it. */
    static void openSettings(boolean owned, boolean purchaseSucceeds)
    {
        Driver.host(null);
        // The store is set before launch, so anything the app reads from it at startup already
        // sees this price and ownership.
        IabHelper.setTestStore(SKU, "$1.99", owned, purchaseSucceeds);
        Driver.launch(Main.class, null);
        Driver.addEvent("WE MET");
        Driver.tap(30);
    }

    /**
     * Taps one digit's key the given number of times; enter(1, 4) keys 1111, and a new passcode
     * takes eight presses, the code and then its confirmation.
     */
    static void enter(int digit, int times)
    {
        for (int i = 0; i < times; i++)
            Driver.tap(200 + digit);
    }

    static String startedData()
    {
        // getNextStartedActivity removes the intent it returns, so successive calls give started
        // activities in order; with none started it returns null and this throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void settingsShowFreeRowsAndLeadToAboutAndLegal()
    {
        openSettings(false, false);
        // Without premium the additional-features row shows but the status bar counter does not.
        assertTrue(Driver.texts().containsAll(List.of("PASSCODE LOCK", "OFF", "ADDITIONAL FEATURES")));
        assertFalse(Driver.texts().contains("STATUS BAR COUNTER"));

        Driver.tap(200);
        assertEquals(AboutScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().containsAll(List.of("Annie", "Version 1.0", "Rate this app")));
        Driver.tap(20);
        // Rating and contact each start a view intent, read back as action and data.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.minetro.annie", startedData());
        Driver.tap(40);
        assertEquals(Intent.ACTION_VIEW + " mailto:contact@app.example", startedData());

        Driver.tap(50);
        assertEquals(LegalScreen.class, Driver.top().getClass());
        String year = "" + Calendar.getInstance().get(Calendar.YEAR);
        // The legal text names the current year.
        assertTrue(String.join(" ", Driver.texts()).contains("Copyright © " + year));
    }

    @Test
    public void passcodeLocksTheAppUntilTheRightCode()
    {
        openSettings(false, false);
        Driver.tap(120);
        Driver.choose("Set New Passcode");
        // Two differing codes are refused; after one more tap, 1111 entered twice sets the
        // passcode and the row reads ON.
        enter(1, 4);
        enter(2, 4);
        assertTrue(Driver.texts().contains("Passcodes do not match."));
        Driver.tap(100);
        enter(1, 8);
        assertEquals(SettingsScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().contains("ON"));

        // Stopping and resuming the activity, as when leaving and returning to the app, must bring
        // up PasscodeScreen, and back must not get past it.
        Driver.controller.pause().stop();
        Driver.controller.start().resume();
        Driver.settle();
        assertEquals(PasscodeScreen.class, Driver.top().getClass());
        Driver.back();
        assertEquals(PasscodeScreen.class, Driver.top().getClass());
        // A wrong code shows an error; after one more tap the right code returns to the settings.
        enter(2, 4);
        assertTrue(Driver.texts().contains("Wrong passcode."));
        Driver.tap(100);
        enter(1, 4);
        assertEquals(SettingsScreen.class, Driver.top().getClass());

        Driver.tap(120);
        Driver.choose("Change Passcode");
        // Changing needs the old 1111 and then 0000 twice.
        enter(1, 4);
        enter(0, 8);
        Driver.tap(120);
        Driver.choose("Turn Passcode Off");
        // Turning the lock off with 1111 is refused now that the code is 0000; entering 0000 turns
        // it off and stores 0 under cp_pa.
        enter(1, 4);
        assertEquals(PasscodeScreen.class, Driver.top().getClass());
        Driver.tap(100);
        enter(0, 4);
        assertEquals(SettingsScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().contains("OFF"));
        assertEquals(0, ViewUtils.getIntPref("cp_pa"));
    }

    @Test
    public void upgradeFailsWithTheUnpaidStore()
    {
        Driver.host(null);
        Driver.launch(Main.class, null);
        Driver.addEvent("WE MET");
        Driver.tap(30);
        // With no setTestStore call here, buying from the upgrade screen is expected to fail with
        // a message while premium stays off.
        Driver.tap(190);
        assertEquals(UpgradeScreen.class, Driver.top().getClass());
        Driver.tap(20);
        assertTrue(Driver.texts().contains("Failed to upgrade. Please try again later."));
        assertFalse(AnniversaryManager.isPremium());
    }

    @Test
    public void upgradeSucceedsAndPremiumSettingsApply()
    {
        // Not owned yet, but the purchase will succeed.
        openSettings(false, true);
        Driver.tap(190);
        // The upgrade button shows the price listed in the test store.
        assertTrue(Driver.texts().contains("UPGRADE ($1.99)"));
        Driver.tap(20);
        assertTrue(Driver.texts().contains("Successfully Upgraded!"));
        Driver.tap(100);
        // After the purchase the premium rows appear in the settings.
        assertTrue(Driver.texts().containsAll(List.of("STATUS BAR COUNTER", "LUNAR CALENDAR", "FONT", "THEME")));

        // Lunar dates for all events put a bracketed lunar date on the main screen's cards,
        // checked at the end.
        Driver.tap(130);
        Driver.choose("For All Events");
        assertTrue(Driver.texts().contains("FOR ALL EVENTS"));
        Driver.tap(150);
        Driver.choose("Ocean");
        Driver.tap(140);
        Driver.choose("Serif");
        assertTrue(Driver.texts().containsAll(List.of("OCEAN", "SERIF")));
        // Choosing Serif sets the shared typeface at once.
        assertEquals(Typeface.SERIF, AnniversaryManager.typeface);

        Driver.back();
        PassLockScreen main = (PassLockScreen) Driver.top();
        // The main screen's background must equal getThemeColor(11), which under Ocean is the
        // fixed value asserted next.
        assertEquals(AnniversaryManager.getThemeColor(11), ((ColorDrawable) main.layout.getBackground()).getColor());
        assertEquals(0xFF0F2A38, AnniversaryManager.getThemeColor(11));
        // Lunar dates in brackets on every card.
        assertTrue(Driver.texts().stream().filter(t -> t.matches(".* \\(\\d+\\+?\\.\\d+\\)")).count() > 1);
    }

    @Test
    public void lunarEventRepeatsOnItsLunarDateWithLeapMonths()
    {
        // Owned from the start, so the premium rows are there without buying.
        openSettings(true, false);
        Driver.tap(130);
        Driver.choose("For Lunar Events");
        Driver.back();
        Driver.tap(20);
        Driver.tap(20);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The editor opens on the current year; each tap lowers it, stopping at 2025, the year
        // with a leap sixth month.
        for (int i = 2025; i < thisYear; i++)
            Driver.tap(201);
        // The month taps end on 6+, the leap sixth month, checked just below.
        for (int i = 0; i < 12; i++)
            Driver.tap(211);
        for (int i = 0; i < 6; i++)
            Driver.tap(210);
        EventEditor editor = (EventEditor) Driver.top();
        assertTrue(Driver.texts().contains("6+"));
        // The editor's day is kept to look up the saved entries.
        int day = editor.day;
        Driver.addEvent("LUNAR DAY");

        Map namedDay = (Map) AnniversaryManager.namedDays.get(1);
        // The saved named day keeps month 6 with both its "u" and "p" fields true.
        assertEquals(List.of(6, true, true), List.of(namedDay.get("m"), namedDay.get("u"), namedDay.get("p")));
        // Entries exist for the leap date in 2025 and for the plain sixth month's date in 2030.
        assertTrue(hasEntry(LunarCalendar.toDate(2025, 6, day, true)));
        assertTrue(hasEntry(LunarCalendar.toDate(2030, 6, day, false)));

        // Editing shows the leap month as saved and keeps it, with no reset question.
        Driver.tap(10);
        Driver.tapRow("LUNAR DAY", 340);
        Driver.choose("Edit Event");
        // Reopened for editing, the month shows as 6+ again.
        assertTrue(Driver.texts().contains("6+"));
        Driver.addEvent("LEAP SIX");
        // Saving a new title with the date untouched returns straight to the list without the
        // reset question, and the month and leap flag stay.
        assertEquals(EventListScreen.class, Driver.top().getClass());
        namedDay = (Map) AnniversaryManager.namedDays.get(1);
        assertEquals(List.of("LEAP SIX", 6, true), List.of(namedDay.get("i"), namedDay.get("m"), namedDay.get("p")));
    }

    /**
     * True when the second event, id 101, has an entry on the solar date from a toDate result; "e"
     * holds that time plus 2000 ms.
     */
    static boolean hasEntry(Object[] lunar)
    {
        long time = ((Date) lunar[0]).getTime() + 2000L;
        for (Object entry : AnniversaryManager.dataDays)
            if (((Integer) ((Map) entry).get("a")) == 101 && ((Long) ((Map) entry).get("e")) == time)
                return true;
        return false;
    }
}
