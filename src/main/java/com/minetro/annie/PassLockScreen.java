/*
 * Shows a scrolling list of cards for the day entries in AnniversaryManager.dataDays, opened at
 * the first entry not in the past, above a three-button bottom bar. rebuild works out todayDay,
 * builds the ListView with CardAdapter and draws the bar. getView gives each row the id 1000000
 * plus its position, and bindItem fills the row. A tap on a card's button reads that position back
 * from the row id to open AlbumScreen with the row's entry. rows is a copy taken by loadRows, so
 * changes to dataDays show only after loadRows or reload.
 */
package com.minetro.annie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a card for every day entry, opened at today, over a bar leading to the event
 * list, the ADD EVENT editor and the settings.
 */
public class PassLockScreen extends OverlayScreen
{
    ListView listView;
    /**
     * Entries are Maps; "e" holds a time in milliseconds, compared in whole days of 86400000 ms
     * against todayDay.
     */
    List rows;
    /**
     * Whole days from AnniversaryManager.baseTime to now, set on each rebuild.
     */
    long todayDay;

    // ============================================================
    //  Rows
    // ============================================================

    void loadRows()
    {
        // A copy, so later changes to dataDays reach the list only through another loadRows.
        rows = new ArrayList(AnniversaryManager.dataDays);

        // rebuild calls loadRows before it makes the new list, so on the first build there is no
        // adapter to notify yet.
        if (listView != null)
        {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    void reload()
    {
        loadRows();
        // After reloading, the list jumps back to today's card.
        listView.setSelection(findTodayRow());
    }

    void notifyDataChanged()
    {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The first entry not before today, or the last one when all are past.
     */
    int findTodayRow()
    {
        int count = rows.size();

        // Example: entries on days 10, 20 and 30 give 1 for todayDay 20 and 2 for todayDay 35. An
        // empty list gives 0.
        for (int i = 0; i < count; i++)
        {
            // An entry dated today counts, as the test is >=.
            if (((Long) ((Map) rows.get(i)).get("e")) / 86400000L >= todayDay)
            {
                return i;
            }
        }

        return Math.max(0, count - 1);
    }

    // ============================================================
    //  Click feature
    // ============================================================

    @Override
    void onButtonClick(View view)
    {
        // Ids 10, 20 and 30 are the bar buttons made in rebuild; 310 is the cover button that
        // bindItem adds to each card.
        switch (view.getId())
        {
            case 10:
                pushScreen(EventListScreen.class, Transition.RIGHT, null);
                break;

            case 20:
                pushScreen(DefaultScreen.class, Transition.RIGHT, null);
                break;

            case 30:
                pushScreen(SettingsScreen.class, Transition.RIGHT, null);
                break;

            case 310: // Card selection
                // The button's parent is the row, whose id getView set to 1000000 plus its
                // position; a row id of 1000003 opens rows.get(3).
                int index = ((View) view.getParent()).getId() - 1000000;
                pushScreen(AlbumScreen.class, Transition.RIGHT, rows.get(index));
                break;
        }
    }

    // ============================================================
    //  List
    // ============================================================

    void bindItem(ViewGroup view, int i)
    {
        Map event = (Map) rows.get(i);
        int cardHeight = AnniversaryManager.cardHeight;

        // Recycled rows keep their cover and button, so these are added only the first time a row
        // is bound; id 300 marks them.
        if (view.findViewById(300) == null)
        {
            ImageView cover = ViewUtils.addPathImage(view, null, 0, 0, width, cardHeight);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setId(300);
            ViewUtils.addButton(view, 310, 0, 0, width, cardHeight, 0, this, false);
        }

        // Even positions get blended color 1 and odd positions color 2.
        view.setBackgroundColor(blendedColor(1 + i % 2));
        ImageView cover = (ImageView) view.findViewById(300);
        // Cleared first, so a recycled row, or an entry with no cover, does not keep the previous
        // card's cover.
        cover.setImageDrawable(null);
        ImageLoader.display(cover, (String) event.get("o"), width, cardHeight, 1);

        // Lunar dates are used when the lunar mode is 2 or when the entry itself is a lunar named
        // day.
        boolean useLunar = AnniversaryManager.getLunarMode() == 2 || AnniversaryManager.isLunarNamedDay(event);
        AnniversaryManager.drawEventCard(view, event, todayDay, width, useLunar, true);
    }

    // ============================================================
    //  Attach feature
    // ============================================================

    @Override
    void attach()
    {
        super.attach();

        // All the views are built in rebuild, which also runs on its own to start the screen over.
        rebuild();
    }

    /**
     * Back in front: the shown cards are bound again, as their covers or the lunar setting may
     * have changed above, and the list stays where it is.
     */
    @Override
    void onShow()
    {
        // Only the cards currently attached to the list are rebound; each card's id gives back its
        // row position.
        for (int i = 0; i < listView.getChildCount(); i++)
        {
            View card = listView.getChildAt(i);
            bindItem((ViewGroup) card, card.getId() - 1000000);
        }
    }

    @Override
    void rebuild()
    {
        int barHeight = AnniversaryManager.iconSize;
        // Centers the label text in the bar; a bar of 150 with text of 48 gives 51.
        int textY = (barHeight - AnniversaryManager.textSize) / 2;

        todayDay = (ViewUtils.getNowCalendar().getTimeInMillis() - AnniversaryManager.baseTime) / 86400000L;

        // Everything is removed first, so rebuild can run again without stacking views.
        layout.removeAllViews();
        layout.setBackgroundColor(themeColor(11));

        // List view
        loadRows();
        listView = new ListView(activity);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(new CardAdapter());
        listView.setDivider(null);
        listView.setSelection(findTodayRow());
        // The list fills the height above the bar.
        layout.addView(listView, width, height - barHeight);

        // Bottom bar
        ViewGroup menuView = ViewUtils.addColorPanel(layout, 0, height - barHeight, width, barHeight, themeColor(10));
        ViewUtils.addTextNoSize(menuView, resolveText("EVENTS"), AnniversaryManager.smallSize, textY, AnniversaryManager.textSize, themeColor(7), 0);
        ViewUtils.addTextNoSize(menuView, resolveText("ADD EVENT"), width / 2, textY, AnniversaryManager.textSize, themeColor(7), 1);
        ViewUtils.addTextNoSize(menuView, resolveText("SETTINGS"), width - AnniversaryManager.smallSize, textY, AnniversaryManager.textSize, themeColor(7), 2);
        // Three equal touch areas lie over the labels at the left, middle and right; with a width
        // of 1080 each is 360 wide, starting at 0, 360 and 720.
        ViewUtils.addButton(menuView, 10, 0, 0, width / 3, barHeight, 0, this, false);
        ViewUtils.addButton(menuView, 20, width / 3, 0, width / 3, barHeight, 0, this, false);
        ViewUtils.addButton(menuView, 30, (width * 2) / 3, 0, width / 3, barHeight, 0, this, false);
    }

    class CardAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The count follows the rows snapshot, not dataDays.
            return rows.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent)
        {
            RelativeLayout row;

            // A recycled row is reused whole; its id and contents are set again below.
            if (view != null) row = (RelativeLayout) view;
            else row = new RelativeLayout(activity);

            row.setId(i + 1000000);
            bindItem(row, i);

            return row;
        }
    }
}
