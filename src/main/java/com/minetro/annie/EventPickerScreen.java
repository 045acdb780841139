/*
 * Lets the user pick one named day from a date-sorted list so that DayPhotoScreen can open for it.
 * attach builds the header, loads every namedDays entry without an "x" value into events, and sets
 * up the list, whose rows bindItem fills. A row tap maps the row back to that entry's index in the
 * unfiltered namedDays, stores it in the static selectedPosition and pushes DayPhotoScreen. While
 * the list scrolls, ScrollTintListener recolours each visible row's button by its vertical
 * position.
 */
package com.minetro.annie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventPickerScreen extends OverlayScreen
{
    ListView listView;
    List events;
    long todayDay;
    /**
     * Index into AnniversaryManager.namedDays, not into events; as a static field it is shared
     * class-wide and stays set after this screen is gone. It equals namedDays.size() when no entry
     * matched.
     */
    static int selectedPosition;

    // ============================================================
    //  Click feature
    // ============================================================

    @Override
    void onButtonClick(View view)
    {
        switch (view.getId())
        {
            case 100: // Back
                goBack();
                break;

            case 340: // Event selection
                // Row id minus 1000000 is the row's position in the sorted events list.
                int i = ((View) view.getParent()).getId() - 1000000;
                int count = AnniversaryManager.namedDays.size();
                int pos;
                
                // Find the position of the selected event in the full list
                for (pos = 0; pos < count; pos++)
                {
                    // Matched by identity, since events holds the same map objects as namedDays;
                    // if nothing matches, pos ends at count.
                    if (AnniversaryManager.namedDays.get(pos) == events.get(i)) break;
                }
                
                selectedPosition = pos;
                // The chosen event reaches the next screen only through selectedPosition; the
                // argument array holds three nulls.
                pushScreen(DayPhotoScreen.class, Transition.BOTTOM, new Object[] { null, null, null });
                break;
        }
    }

    // ============================================================
    //  List
    // ============================================================

    void bindItem(ViewGroup view, int i)
    {
        Map ev = (Map) events.get(i);    
        // Rows here use the smaller card height and show only the name and the day count, with no
        // date line.
        int btnHeight = (int) (AnniversaryManager.cardSmallHeight * 0.7f);

        View btn = view.findViewById(340);

        if (btn == null)
        {
            btn = ViewUtils.addButton(view, 340, 0, 0, width, btnHeight, 0, this, false);
        }

        // Reset to the plain colour on each bind; ScrollTintListener overwrites it when the list
        // scrolls.
        btn.setBackgroundColor(themeColor(12));
        String text = (String) ev.get("i");

        if (ViewUtils.setTextById(view, 330, text, 1) == null)
        {
            TextView label = ViewUtils.addTextFull(view, text, AnniversaryManager.smallSize, (btnHeight - AnniversaryManager.labelSize) / 2, width * 0.75f, AnniversaryManager.labelSize, 1.5f, themeColor(7), 0);
            label.setHeight((int) (AnniversaryManager.labelSize * 1.5f * AnniversaryManager.fontScale));
            label.setId(330);
        }
        
        // Same count as in the event list: todayDay 100 and an "e" of 90 days gives 10, raised to
        // 11 when "c" is false and the count isn't negative.
        int diffDays = (int) (todayDay - ((Long) ev.get("e")) / 86400000L); 

        if (diffDays >= 0 && ((Boolean) ev.get("c")) == false) diffDays ++;
        text = String.format(resolveText("%d%s DAY"), diffDays, ViewUtils.ordinalSuffix(diffDays));

        if (ViewUtils.setTextById(view, 320, text, 1) == null)
        {
            View diffDate = ViewUtils.addTextNoSize(view, text, width - AnniversaryManager.smallSize, (btnHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(8), 2);
            diffDate.setId(320);
        }
    }

    // ============================================================
    //  Attach feature
    // ============================================================

    @Override
    void attach()
    {
        super.attach();

        // Whole days from baseTime to now, computed once per attach.
        todayDay = (ViewUtils.getNowCalendar().getTimeInMillis() - AnniversaryManager.baseTime) / 86400000L;
        int btnHeight = AnniversaryManager.iconSmallSize;
        layout.setBackgroundColor(themeColor(11));

        ViewUtils.addColorPanel(layout, 0, 0, width, AnniversaryManager.iconSmallSize, themeColor(2));
        View today = ViewUtils.addTextNoSize(layout, resolveText("SELECT AN EVENT"), width / 2, (btnHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(4), 1);
        today.setId(200);

        // Load events
        events = new ArrayList();
        ViewUtils.getGmtCalendar().clear();
        int count = AnniversaryManager.namedDays.size();

        for (int i = 0; i < count; i++)
        {
            Map ev = (Map) AnniversaryManager.namedDays.get(i);

            // Entries with an "x" value are skipped, the same filter that EventListScreen uses.
            if (ev.get("x") != null) continue;

            events.add(ev);
        }

        // Sorted after filtering, so row positions index this sorted list, not namedDays.
        AnniversaryManager.sortByDate(events);

        // List view
        listView = new ListView(activity);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnScrollListener(new ScrollTintListener());
        listView.setAdapter(new EventPickerAdapter());
        listView.setDivider(null);
        // The list starts under the header, which is iconSmallSize tall.
        listView.setY(btnHeight);

        layout.addView(listView, width, height - btnHeight);
    }

    class ScrollTintListener implements AbsListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            for (int i = 0; i < visibleItemCount; i ++)
            {
                // Rows are found by the id the adapter gave them, position plus 1000000; a visible
                // position whose row can't be found is skipped.
                View row = layout.findViewById(1000000 + firstVisibleItem + i);

                if (row == null) continue;

                View btn = row.findViewById(340);

                if (btn == null) continue;

                // The colour factor grows with the row's offset, e.g. with height 1000 and
                // cardSmallHeight 100, a row at y 0 gets 100*5/1200 ≈ 0.42 and a row at y 900 gets
                // 1000*5/1200 ≈ 4.17.
                btn.setBackgroundColor(blendedColor((row.getY() + AnniversaryManager.cardSmallHeight) * 5f / (height + AnniversaryManager.cardSmallHeight * 2)));
            }
        }
    }

    class EventPickerAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return events.size();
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

            if (view != null) row = (RelativeLayout) view;
            else row = new RelativeLayout(activity);

            // Reset on each call since recycled rows change position; onButtonClick and
            // ScrollTintListener both rely on it.
            row.setId(i + 1000000);
            bindItem(row, i);

            return row;
        }
    }
}
