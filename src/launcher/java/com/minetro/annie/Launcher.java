/*
 * Runs the app once inside Robolectric as a command-line launcher, driven by system properties.
 * The start test points Driver at the gallery folder, copies saved app data into the app's data
 * directory, and launches Main or the widget configuration screen. It then applies the steps,
 * saves a PNG of the screen and prints the screen class and texts. Finally it copies the data back
 * out. Each start appends its data directory to .places, so the next start can link those old
 * absolute paths to its own new directory.
 */
package com.minetro.annie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app the way a device would, with Robolectric as its host: the gallery on the folder
 * -Dgallery names, Main (or Main_Widget configuring a placed widget with -Dwidget=true), the app's
 * data kept in -Ddata between starts, and the user's -Dsteps ("id" taps, "id=text" types) applied.
 * Writes the screen to -Dshot and prints the texts on it. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String gallery = System.getProperty("gallery", "");
        String data = System.getProperty("data", "");
        // An empty or missing gallery property passes null, which Driver.host treats as an empty
        // gallery.
        Driver.host(gallery.isEmpty() ? null : new File(gallery));
        Path dataDir = app.getDataDir().toPath();
        // .places lives inside the data folder; when no data property is given it is never read or
        // written, since both uses sit behind the data checks.
        Path places = new File(data, ".places").toPath();
        if (!data.isEmpty())
        {
            // Saved files go into the fresh data directory before launch, so the app finds them as
            // its own.
            copy(new File(data).toPath(), dataDir);
            // The app keeps files by their full path, which moves with every start: the earlier
            // places lead to this one.
            List<String> earlier = Files.exists(places) ? Files.readAllLines(places) : new ArrayList<String>();
            for (String place : earlier)
            {
                Path link = Paths.get(place);
                // A link left by an earlier start is dropped and made again toward this start's
                // directory; a real directory at that path stays, because Files.exists is then
                // still true.
                if (Files.isSymbolicLink(link))
                    Files.delete(link);
                if (!Files.exists(link))
                {
                    // The old path's parent directories may no longer exist.
                    Files.createDirectories(link.getParent());
                    Files.createSymbolicLink(link, dataDir);
                }
            }
        }

        // Boolean.parseBoolean gives false for a missing property, so Main is the default.
        if (Boolean.parseBoolean(System.getProperty("widget")))
        {
            // The shadow places a widget and returns its id, which the configure intent carries as
            // the system's would.
            int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Main_Widget.class);
            Driver.launch(Main_Widget.class, intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
        else
            Driver.launch(Main.class, null);

        // Steps are comma-separated: "12" taps view 12, "30=hi" types "hi" into field 30. The
        // split limit of 2 keeps any further '=' in the text. An empty property yields one empty
        // part, which is skipped.
        for (String step : System.getProperty("steps", "").split(","))
        {
            String[] parts = step.trim().split("=", 2);
            if (parts[0].isEmpty())
                continue;
            if (parts.length > 1)
                Driver.type(Integer.parseInt(parts[0]), parts[1]);
            else
                Driver.tap(Integer.parseInt(parts[0]));
        }
        // Work started by the last step finishes before the screen is drawn.
        Driver.settle();

        View screen = Driver.controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", "screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(shot))
        {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shot);
        System.out.println("Screen class: " + Driver.top().getClass().getSimpleName());
        System.out.println("Texts: " + Driver.texts());

        if (!data.isEmpty())
        {
            // Data is saved back only after the steps, so the next start sees this run's changes.
            copy(dataDir, new File(data).toPath());
            // APPEND keeps every earlier path, so each of them gets a link on the next start.
            Files.write(places, List.of(dataDir.toString()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /**
     * Copies a directory tree, overwriting existing files and leaving files only in the target
     * alone; a missing source returns quietly. Files.walk gives each directory before its
     * contents, so the target directories exist before files are copied into them.
     */
    static void copy(Path from, Path to) throws Exception
    {
        if (!Files.isDirectory(from))
            return;
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
