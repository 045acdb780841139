/*
 * Shows the images in AnniversaryManager.mediaImages as a scrolling list grouped by day, with a
 * date label row above rows of three photos. The user either marks several photos to hand to an
 * AlbumScreen or, when Main.instance.isWidgetLaunch() is true, picks a single photo as a
 * background. attach() reads the launch arguments, then filters and groups the images into
 * dayGroups and stores each group's row range in its header entry. It also builds the fixed bars
 * and creates the ListView, which onShow() later inserts into the layout. The adapter and the
 * click handler both turn a list position back into a group and photo index through findGroupAt(),
 * and share the selection in selectedPhotos.
 */
package com.minetro.annie;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DayPhotoScreen extends OverlayScreen {
    
    /**
     * Passed to formatDate for the day labels; true only when the cp_lu preference equals 2.
     */
    boolean allEvents;
    String albumFilter;
    /**
     * Day number counted from AnniversaryManager.baseTime; scrollToSelectedDay() scrolls to the
     * first group on or after it.
     */
    long selectedDay;
    /**
     * Holds photo arrays taken from mediaImages; Object[] keeps identity equals and hashCode, so
     * membership means the very same array instance.
     */
    Set<Object[]> selectedPhotos;
    /**
     * Photos matched by AnniversaryManager.isSameKey against this list are left out of every
     * group.
     */
    List<Object[]> excludedPhotos;
    /**
     * Each inner list starts with a header {day, photo count, first row, end row} followed by that
     * day's photos; row ranges are half-open, so one group's end row is the next group's first
     * row.
     */
    List<List<Object[]>> dayGroups;
    /**
     * True when one background is picked instead of a selection built up; it removes the bottom
     * bar and changes what a photo tap does.
     */
    boolean pickBackground;
    ListView listView;
    int cellSize;
    int thumbSize;
    int gap;
    int checkSize;
    
    class PhotoGridAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            // the last day group's end index is the total row count
            return (Integer) dayGroups.get(dayGroups.size() - 1).get(0)[3];
        }
        
        @Override
        public Object getItem(int index) {
            return null;
        }
        
        @Override
        public long getItemId(int index) {
            return 0;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RelativeLayout row;
            List<Object[]> dayGroup = null;
            int groupPosition = 0;
            
            if (view != null) {
                row = (RelativeLayout) view;
            } else {
                row = new RelativeLayout(activity);
            }
            Object[] group = findGroupAt(position);
            
            if (group != null) {
                dayGroup = (List<Object[]>) group[0];
                groupPosition = (Integer) group[1];
            }
            // Encodes the list position in the row id so onButtonClick can recover it from a
            // tapped button's parent.
            row.setId(1000000 + position);
            
            if (groupPosition == 0) {
                // day label
                if (row.findViewById(300) == null) {
                    ViewGroup c;
                    
                    row.removeAllViews();
                    // This panel spans one pixel more than the colored header and carries the id
                    // 300 marker tested above.
                    c = ViewUtils.addColorPanel(row, 0, 0, width, AnniversaryManager.iconSize + 1, 0);
                    c.setId(300);
                    c = ViewUtils.addColorPanel(row, 0, 0, width, AnniversaryManager.iconSize, themeColor(14));
                    ViewUtils.addTextNoSize(row, "", AnniversaryManager.microSize,
                            (AnniversaryManager.iconSize - AnniversaryManager.textSize) / 2,
                            AnniversaryManager.textSize, themeColor(15), 0).setId(310);
                }
                // The header's day number times 86400000 ms per day gives the millisecond value
                // handed to formatDate.
                ViewUtils.setTextById(row, 310, AnniversaryManager.formatDate(
                    ((Long) dayGroup.get(0)[0]) * 86400000L, true, allEvents), 0);
                
            } else {
                // photo grid
                if (row.findViewById(320) == null) {
                    ViewGroup c;
                    ImageView image;
                    
                    row.removeAllViews();
                    c = ViewUtils.addColorPanel(row, 0, 0, width, cellSize + 1, 0);
                    c.setId(320);
                    
                    for (int i = 0; i < 3; i++) {
                        // Columns sit one pixel apart: with cellSize 360 they start at 0, 361 and
                        // 722.
                        float x1 = (cellSize + 1) * i;
                        
                        image = new ImageView(activity);
                        image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        image.setId(340 + i);
                        image.setX(x1);
                        row.addView(image, cellSize, cellSize);
                        // Each column stacks the image (340+i), a tap target (330+i) and a dimming
                        // overlay with a check mark (350+i) whose alpha shows selection.
                        ViewUtils.addButton(row, 330 + i, x1, 0, cellSize, cellSize, 0, DayPhotoScreen.this, false);
                        c = ViewUtils.addColorPanel(row, x1, 0, cellSize, cellSize, 0x80000000);
                        ViewUtils.addResourceImage(c, R.drawable.check, checkSize, checkSize, gap);
                        c.setId(350 + i);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    String uri;
                    Object[] photo = null;
                    ImageView image;
                    
                    // A group's last row may hold fewer than three photos; the missing cells get a
                    // null photo and a null uri.
                    if (groupPosition + i < dayGroup.size()) {
                        photo = dayGroup.get(groupPosition + i);
                    }
                    image = (ImageView) row.findViewById(340 + i);
                    // Alpha is reset on every bind, empty cells included, before the loader is
                    // called.
                    image.setAlpha(0f);
                    uri = (photo != null) ? (String) photo[0] : null;
                    ImageLoader.display(image, uri, thumbSize, thumbSize, 1);
                    // contains(null) is false for a HashSet, so empty cells never show the check.
                    ViewUtils.setViewAlpha(row, 350 + i, selectedPhotos.contains(photo) ? 1 : 0);
                }
            }
            return row;
        }
    }
    
    /**
     * Shows the selection count as "ADD (n)" and dims the label to half alpha while nothing is
     * marked; view 140 exists only outside background-pick mode, hence the null check.
     */
    void updateAddButton() {
        int count = selectedPhotos.size();
        View text = ViewUtils.setTextById(layout, 140, resolveText("ADD") +
                ((count > 0) ? " (" + count + ")" : ""), 2);
        
        if (text != null) {
            text.setAlpha((count > 0) ? 1f : 0.5f);
        }
    }
    
    @Override
    void onButtonClick(View view) {
        int id = view.getId();
        
        switch (id) {
        case 30:
            popScreen(Transition.BOTTOM);
            break;
        case 50:
            {
                // Hands the whole selection to the AlbumScreen found on the stack before closing.
                AlbumScreen screen = (AlbumScreen) findScreen(AlbumScreen.class);
                
                screen.addPhotos(selectedPhotos);
            }
            popScreen(Transition.BOTTOM);
            break;
        case 10:
            replaceScreen(AlbumListScreen.class, Transition.BOTTOM, data);
            popScreen(Transition.RIGHT);
            break;
        default:
            if (id >= 330 && id <= 332)
                {
                    Object[] photo;
                    // Buttons 330 to 332 are the three columns; the parent row's id minus 1000000
                    // is its list position, e.g. row id 1000005 with button 331 means position 5,
                    // column 1.
                    int offset = id - 330;
                    ViewGroup row = (ViewGroup) view.getParent();
                    Object[] group = findGroupAt(row.getId() - 1000000);
                    
                    if (group != null) {
                        List<Object[]> dayGroup = (List<Object[]>) group[0];
                        int index = (Integer) group[1] + offset;
                        
                        // A tap on an empty cell of a short last row does nothing.
                        if (index >= dayGroup.size()) {
                            break;
                        }
                        photo = dayGroup.get(index);
                        if (pickBackground) {
                            Object[] data;
                            float[] rect;
                            ImageView image = (ImageView) row.findViewById(340 + offset);
                            
                            // The thumbnail's bounds relative to the layout go to ConfirmPopup
                            // together with the group and photo index; without bounds nothing
                            // opens.
                            rect = ViewUtils.relativeBounds(image, layout, null);
                            if (rect != null) {
                                data = new Object[] { dayGroup, index, rect, null };
                                pushScreen(ConfirmPopup.class, Transition.CUSTOM, data);
                            }
                        } else {
                            if (selectedPhotos.contains(photo)) {
                                selectedPhotos.remove(photo);
                            } else {
                                selectedPhotos.add(photo);
                            }
                            // Refreshes both the cell's check overlay and the count on the add
                            // label.
                            updateCheck(row, offset, photo);
                        }
                    }
                    break;
                }
        }
    }
    
    void updateCheck(ViewGroup row, int index, Object[] photo) {
        ViewUtils.setViewAlpha(row, 350 + index,
            (selectedPhotos.contains(photo) ? 1 : 0));
        updateAddButton();
    }
    
    /**
     * Selects the label row of the first group, in list order, whose day is on or after
     * selectedDay. Example: groups for day 5 (rows 0 to 2) and day 8 (rows 3 to 4) with
     * selectedDay 7 give row 3; with selectedDay 10 no group qualifies and position ends at the
     * last end row, 5.
     */
    void scrollToSelectedDay() {
        if (listView != null) {
            int groupCount = dayGroups.size();
            int position = 0;
            
            for (int index = 0; index < groupCount; index++) {
                List<Object[]> dayGroup = dayGroups.get(index);
                Object[] group = dayGroup.get(0);
                
                position = (Integer) group[2];
                if ((Long) group[0] >= selectedDay) {
                    break;
                } else {
                    position = (Integer) group[3];
                }
            }
            listView.setSelection(position);
        }
    }
    
    @Override
    void onShow() {
        // Adds the list only once, below the top bar, and leaves room for the bottom bar unless a
        // background is being picked.
        if (listView != null && listView.getParent() != layout) {
            layout.addView(listView, width, height - AnniversaryManager.iconSize -
                    (pickBackground ? 0 : AnniversaryManager.iconSize));
        }
    }
    
    @Override
    void refresh() {
    }
    
    /**
     * Scans for the group whose half-open row range holds the position and returns {group, list
     * index}, or null past the last row. Index 0 stands for the label row; a photo row at offset k
     * gives (k-1)*3+1, the list index of its first photo, so offset 2 gives 4 and covers photos 4
     * to 6.
     */
    Object[] findGroupAt(int index) {
        List<Object[]> dayGroup = null;
        int groupIndex = 0;
        int found = 0;
        Object[] info = null;
        
        for (int i = 0, size = dayGroups.size(); i < size; i++) {
            dayGroup = dayGroups.get(i);
            info = dayGroup.get(0);
            if (index >= (Integer) info[2] && index < (Integer) info[3]) {
                int offset = index - (Integer) info[2];
                
                if (offset > 0) {
                    groupIndex = (offset - 1) * 3 + 1;
                }
                found = 1;
                break;
            }
        }
        if (found != 0) {
            return new Object[] { dayGroup, groupIndex };
        } else {
            return null;
        }
    }
    
    @Override
    boolean consumesBack() {
        popScreen(Transition.BOTTOM);
        return true;
    }
    
    @Override
    void attach() {
        super.attach();
        pickBackground = Main.instance.isWidgetLaunch();
        allEvents = ViewUtils.getIntPref("cp_lu") == 2;
        // Grid sizes: with width 1080, cellSize is 360, thumbnails load at 180, gap is 60 and the
        // check mark is 360 - 20 - 30 = 310.
        cellSize = width / 3;
        thumbSize = cellSize / 2;
        gap = cellSize / 6;
        checkSize = cellSize - gap / 3 - gap / 2;
        // args holds {excluded photos, album name or null, day number}; a null entry keeps that
        // setting's default.
        Object[] args = (Object[]) data;
        
        try {
            if (args[0] != null) {
                excludedPhotos = (List<Object[]>) args[0];
            }
            albumFilter = (String) args[1];
            if (args[2] != null) {
                selectedDay = (Long) args[2];
            } else {
                // Without a day argument, the current day counted from baseTime is used.
                selectedDay = (ViewUtils.getNowCalendar().getTimeInMillis() -
                        AnniversaryManager.baseTime) / 86400000L;
            }
        } catch (Exception e) {
            // missing arguments keep their defaults
        }
        
        selectedPhotos = new HashSet<>();
        dayGroups = new ArrayList<>();
        // Starting value for the previous-day comparison; a kept photo whose day differs from it
        // opens a new group.
        long lastTime = -299792458L;
        
        for (int i = 0, size = AnniversaryManager.mediaImages.size(); i < size; i++) {
            Object[] photo = AnniversaryManager.mediaImages.get(i);
            
            // photo[2] is matched against the album name, photo[1] is the time in milliseconds and
            // photo[0] the uri loaded by the adapter.
            if (albumFilter == null || albumFilter.equals(photo[2])) {
                boolean excluded = false;
                
                if (excludedPhotos != null) {
                    for (int j = 0, size2 = excludedPhotos.size(); j < size2; j++) {
                        if (AnniversaryManager.isSameKey(excludedPhotos.get(j), photo)) {
                            excluded = true;
                            break;
                        }
                    }
                }
                if (!excluded) {
                    long time = ((Long) photo[1] - AnniversaryManager.baseTime) /
                        86400000L;
                    
                    // Only consecutive photos with the same day share a group, so grouping follows
                    // the order of mediaImages.
                    if (time == lastTime) {
                        dayGroups.get(dayGroups.size() - 1).add(photo);
                    } else {
                        List<Object[]> dayGroup = new ArrayList<>();
                        
                        // Header entry; the count and row range are filled in by the next loop.
                        dayGroup.add(new Object[] { time, null, null, null });
                        dayGroup.add(photo);
                        dayGroups.add(dayGroup);
                        lastTime = time;
                    }
                }
            }
        }
        
        int groupCount = dayGroups.size();
        int groupBase = 0;
        
        for (int index = 0; index < groupCount; index++) {
            List<Object[]> dayGroup = dayGroups.get(index);
            Object[] info = dayGroup.get(0);
            int itemCount = dayGroup.size() - 1;
            
            info[1] = itemCount;
            info[2] = groupBase;
            // Each group takes one label row plus ceil(n/3) photo rows: 7 photos give (7-1)/3+1 =
            // 3 photo rows, so a group starting at row 0 ends at row 4.
            groupBase += (itemCount - 1) / 3 + 1 + 1;
            info[3] = groupBase;
        }
        
        int iconSize = AnniversaryManager.iconSize;
        int textSize = AnniversaryManager.textSize;
        int border = iconSize / 2;
        int vGap = AnniversaryManager.smallSize;
        String title;
        
        layout.setBackgroundColor(themeColor(13));
        // status bar colored panel
        ViewUtils.addColorPanel(layout, 0, 0, width, AnniversaryManager.iconSize, themeColor(2));
        // back image
        ViewUtils.addTintedImage(layout, R.drawable.back, border * 0.75f, border, border, themeColor(3));
        // back button
        ViewUtils.addButton(layout, 10, 0, 0, pickBackground ? iconSize : (width / 2), iconSize, 0, this, false);
        // "ALBUMS"
        ViewUtils.addTextNoSize(layout, resolveText("ALBUMS"), border * 1.3f, (iconSize - textSize) / 2 -
            textSize * 0.05f, textSize, themeColor(4), 0);
        // title
        title = pickBackground ? resolveText("SELECT A BACKGROUND") : "\"" +
            ((albumFilter == null) ? "All" : albumFilter) + "\"";
        // The title names the album in quotes, "All" without a filter, or asks for a background in
        // pick mode.
        ViewUtils.addTextNoSize(layout, title, width - vGap, (iconSize - textSize) / 2, textSize,
                themeColor(3), 2);
        // list view
        if (dayGroups.size() > 0) {
            // getCount reads the last group, so the list is only created when at least one group
            // exists; onShow adds it to the layout.
            listView = new ListView(activity);
            listView.setVerticalScrollBarEnabled(false);
            listView.setSelector(new ColorDrawable(0));
            listView.setAdapter(new PhotoGridAdapter());
            listView.setDivider(null);
            listView.setY(iconSize);
        } else {
            ViewUtils.addTextNoSize(layout, resolveText("NO NEW PHOTOS FOR THIS DAY."), width / 2,
                    (height - textSize) / 2, textSize, themeColor(16), 1);
        }
        
        // The bottom bar with Cancel (30), Add (50) and the add label (140) exists only when
        // photos are being collected.
        if (!pickBackground) {
            ViewGroup c;
            
            // bottom colored panel
            c = ViewUtils.addColorPanel(layout, 0, height - iconSize, width, iconSize, themeColor(10));
            // "CANCEL"
            ViewUtils.addTextNoSize(c, resolveText("CANCEL"), vGap, (iconSize - textSize) / 2,
                    textSize, themeColor(7), 0);
            // "ADD"
            ViewUtils.addTextNoSize(c, "", width - vGap, (iconSize - textSize) / 2,
                    textSize, themeColor(7), 2).setId(140);
            // cancel button
            ViewUtils.addButton(c, 30, 0, 0, width / 3, iconSize, 0, this, false);
            // add button
            ViewUtils.addButton(c, 50, width * 2 / 3, 0, width / 3, iconSize, 0, this, false);
        }
        // Runs after the bar is built so the label gets its text; the scroll does nothing when no
        // list was created.
        updateAddButton();
        scrollToSelectedDay();
    }
}
