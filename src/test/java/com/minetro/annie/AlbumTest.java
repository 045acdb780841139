/*
 * Tests the album screens through Driver against a temporary gallery holding three PNGs: a.png and
 * b.png in Camera, dated now and a second later, and c.png in Trip, dated five days earlier. Each
 * test starts from the main screen with the event WE MET added. The tests select photos for
 * deleting, add photos from other days, set and clear covers, survive a restart and a return from
 * the background, and open a gallery album on its own.
 */
package com.minetro.annie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception
    {
        File gallery = folder.newFolder("gallery");
        long now = System.currentTimeMillis();
        Driver.photo(new File(gallery, "Camera"), "a.png", now);
        Driver.photo(new File(gallery, "Camera"), "b.png", now + 1000);
        // Five days back puts c.png on a different day from a.png and b.png.
        Driver.photo(new File(gallery, "Trip"), "c.png", now - 5 * 86400000L);
        Driver.host(gallery);
        Driver.launch(Main.class, null);
        Driver.addEvent("WE MET");
    }

    static List<String> photoNames()
    {
        List<String> names = new ArrayList<String>();
        // Each entry of photos is an array whose first element is a file path.
        for (Object[] photo : ((AlbumScreen) Driver.top()).photos)
            names.add(new File((String) photo[0]).getName());
        return names;
    }

    @Test
    public void albumAddsDeletesAndCoversAndSurvivesARestart()
    {
        Driver.tapRow("WE MET", 310);
        // c.png is not in the album at first.
        assertEquals(List.of("a.png", "b.png"), photoNames());
        ImageView thumb = (ImageView) ((AlbumScreen) Driver.top()).grid.getChildAt(0).findViewById(300);
        // Image alpha 255 and view alpha 1 mean the thumbnail is drawn fully opaque.
        assertEquals(List.of(255, 1f), List.of(thumb.getImageAlpha(), thumb.getAlpha()));
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

        // 50 enters delete mode, 310 selects the first thumbnail so the button reads DELETE (1),
        // and 50 again deletes it.
        Driver.tap(50);
        Driver.tap(310);
        assertTrue(Driver.texts().contains("DELETE (1)"));
        Driver.tap(50);
        assertEquals(List.of("b.png"), photoNames());

        // 30 opens the day photos and 330 picks c.png; adding puts it ahead of b.png.
        Driver.tap(30);
        assertEquals(DayPhotoScreen.class, Driver.top().getClass());
        Driver.tap(330);
        assertTrue(Driver.texts().contains("ADD (1)"));
        Driver.tap(50);
        assertEquals(List.of("c.png", "b.png"), photoNames());

        // The entry map is held so its cover, "o", can be checked after the popups close.
        Map event = ((AlbumScreen) Driver.top()).albumData;
        // 40 then 310 opens the cover actions on the first thumbnail, and 40 there sets the cover
        // file.
        Driver.tap(40);
        Driver.tap(310);
        assertEquals(ActionPopup.class, Driver.top().getClass());
        assertTrue(Driver.texts().contains("MOVE AND SCALE"));
        Driver.tap(40);
        String cover = (String) event.get("o");
        assertTrue(new File(cover).exists());

        // The second 40 and 50 clear the cover, leaving an empty path.
        Driver.tap(40);
        Driver.tap(50);
        assertEquals("", event.get("o"));
        // The main screen shows the cleared cover as soon as it is back.
        Driver.back();
        // The title's parent is the card row, which holds the cover image under id 300.
        View card = (View) Driver.findText(Driver.front(), "WE MET").getParent();
        assertEquals(null, ((ImageView) card.findViewById(300)).getDrawable());
        Driver.tapRow("WE MET", 310);

        // Outside delete mode, a thumbnail tap opens a ChoicePopup, and back closes only the
        // popup.
        Driver.tap(310);
        assertEquals(ChoicePopup.class, Driver.top().getClass());
        Driver.back();
        assertEquals(AlbumScreen.class, Driver.top().getClass());

        // The added and deleted photos must still hold after a fresh launch.
        Driver.restart();
        Driver.tapRow("WE MET", 310);
        assertEquals(List.of("c.png", "b.png"), photoNames());
    }

    @Test
    public void backLeavesSelectModeAndAReturnReloadsTheGallery() throws Exception
    {
        Driver.tapRow("WE MET", 310);
        Driver.tap(50);
        assertTrue(Driver.texts().contains("SELECT PHOTOS TO DELETE"));
        Driver.back();
        assertEquals(AlbumScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().contains("DEL PHOTOS"));

        // The app goes to the background while d.png, dated two seconds later, arrives; resuming
        // must show it.
        Driver.controller.pause().stop();
        Driver.photo(new File(folder.getRoot(), "gallery/Camera"), "d.png", System.currentTimeMillis() + 2000);
        Driver.controller.start().resume();
        Driver.settle();
        assertEquals(List.of("a.png", "b.png", "d.png"), photoNames());
    }

    @Test
    public void galleryAlbumsOpenOnlyTheirPhotos()
    {
        // CHRISTMAS comes with the app, not from start; 30 then 10 lead to the gallery's folder
        // list.
        Driver.tapRow("CHRISTMAS", 310);
        Driver.tap(30);
        Driver.tap(10);
        assertEquals(AlbumListScreen.class, Driver.top().getClass());
        assertTrue(Driver.texts().containsAll(List.of("Camera", "Trip")));

        Driver.tapRow("Trip", 100);
        DayPhotoScreen photos = (DayPhotoScreen) Driver.top();
        assertTrue(Driver.texts().contains("\"Trip\""));
        assertEquals(1, photos.dayGroups.size());
        // The only day group holds Trip's photo, with the album name at index 2 of the group's
        // second entry.
        assertEquals("Trip", photos.dayGroups.get(0).get(1)[2]);
    }
}
