/*
 * Shows every named day that has no "x" entry as a date-sorted list, under a header with today's
 * date, and highlights the main event. Tapping a row stores its position in selectedIndex and
 * opens a choice dialog. onResult then sets the main event, opens the editor, or asks to confirm a
 * delete, and onConfirm runs the delete behind a waiter. After each change, refreshList rebuilds
 * events from AnniversaryManager.namedDays, redraws the adapter and asks PassLockScreen to reload
 * its rows. The adapter, click handlers and bindItem all read the shared events list, so it must
 * be loaded before the list view is created.
 */
package com.minetro.annie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventListScreen extends OverlayScreen
{
    /**
     * The map from events that is drawn with the highlight colour; bindItem compares it by
     * identity, so it must be the same object that events holds.
     */
    Map mainEvent;
    ListView listView;
    List events;
    /**
     * Whole days from AnniversaryManager.baseTime to now, set in attach; every row's day count is
     * measured against it.
     */
    long todayDay;
    /**
     * Lunar mode read on attach; the value 2 forces lunar dates on every row.
     */
    int userMode;
    /**
     * Position in the sorted events list, not in namedDays, of the row last tapped; onResult and
     * deleteEvent read it later, so events must still hold the same order by then.
     */
    int selectedIndex;

    // ============================================================
    //  Delete event
    // ============================================================

    void deleteEvent()
    {
        // Runs inside the waiter started by confirmDelete; the list reload is handed to
        // dismissWaiter as its callback.
        AnniversaryManager.deleteNamedDay((Map) events.get(selectedIndex));
        dismissWaiter(new Runnable() { @Override public void run() { reloadAfterDelete(); } });
    }

    void reloadAfterDelete()
    {
        refreshList();
    }

    // ============================================================
    //  Events load
    // ============================================================

    void loadEvents()
    {
        // The stored default is a namedDays index offset by 100, e.g. 103 marks namedDays entry 3;
        // it is compared with the unfiltered index i, not with the position in events.
        int defaultID = AnniversaryManager.getDefaultNamedDay() - 100;
        events = new ArrayList();
        ViewUtils.getGmtCalendar().clear();
        int count = AnniversaryManager.namedDays.size();

        for (int i = 0; i < count; i++)
        {
            Map ev = (Map) AnniversaryManager.namedDays.get(i);

            // Entries carrying any "x" value are left out and can't become mainEvent; mainEvent is
            // only assigned on a match, so with no match it keeps what it held before.
            if (ev.get("x") == null)
            {
                if (i == defaultID)
                {
                    mainEvent = ev;
                }

                events.add(ev);
            }
        }

        // Sorting happens after filtering, so row positions and selectedIndex index this sorted
        // list.
        AnniversaryManager.sortByDate(events);
    }

    // ============================================================
    //  Result feature
    // ============================================================

    @Override
    void onResult(int requestCode, String selection)
    {
        switch (requestCode)
        {
            // Reply to the choice dialog opened by a row tap; the selection is matched against the
            // same translated labels that built the dialog.
            case 1000:
                Map selected = (Map) events.get(selectedIndex);
                if (selection.equals(resolveText("Set As Main Event")))
                {
                    mainEvent = selected;
                    AnniversaryManager.setDefaultNamedDay(selected);
                    refreshList();
                }
                else if (selection.equals(resolveText("Delete Event")))
                {
                    // Nothing is deleted yet: a second dialog with request code 1010 must be
                    // confirmed, and onConfirm picks it up; the event's "i" text fills the %s.
                    showMessage(1010, String.format(resolveText("\"%s\"|All related albums will be deleted as well."), selected.get("i")), resolveText("Delete"), resolveText("Cancel"));
                }
                else if (selection.equals(resolveText("Edit Event")))
                {
                    // The event map itself is handed to the editor screen.
                    pushScreen(AlternateScreen.class, Transition.RIGHT, selected);
                }

                break;
        }
    }

    // ============================================================
    //  Confirm feature
    // ============================================================

    @Override
    void onConfirm(int requestCode, boolean ok)
    {
        // Cancelled dialogs are ignored; only code 1010 with ok starts a delete.
        if (ok)
        {
            switch (requestCode)
            {
                case 1010:
                    confirmDelete();
                    break;
            }
        }
    }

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
                // The button sits directly in the row, whose id is its adapter position plus
                // 1000000, so row id 1000004 gives index 4.
                selectedIndex = ((View) view.getParent()).getId() - 1000000;

                // With zero or one event, "Set As Main Event" is not offered.
                if (events.size() < 2)
                {
                    showChoice(1000, new String[] { resolveText("Edit Event"), resolveText("Delete Event") }, resolveText("Cancel"));
                }
                else
                {
                    showChoice(1000, new String[] { resolveText("Set As Main Event"), resolveText("Edit Event"), resolveText("Delete Event") }, resolveText("Cancel"));
                }

                break;
        }
    }

    // ============================================================
    //  List
    // ============================================================

    void bindItem(final ViewGroup view, final int i)
    {
        // Rows are recycled, so each child view is created only when its id is missing and reused
        // otherwise, while colours and texts are reset on every bind.
        Map ev = (Map) events.get(i);
        int btnHeight = (int) (AnniversaryManager.cardHeight * 0.7f);
        View btn;

        if (view.findViewById(300) == null)
        {
            // A black panel 2 units taller than the button, added before it so the button covers
            // all but a strip at the bottom; that strip separates rows, since the list divider is
            // off.
            View panel = ViewUtils.addColorPanel(view, 0, 0, width, btnHeight + 2, 0xFF000000);
            panel.setId(300);
        }

        btn = view.findViewById(340);

        if (btn == null)
        {
            btn = ViewUtils.addButton(view, 340, 0, 0, width, btnHeight, 0, this, false);
        }

        // Set on every bind, because a recycled row may have shown the main event before.
        btn.setBackgroundColor(ev == mainEvent ? blendedColor(1f) : themeColor(12));
        String text = (String) ev.get("i");

        // setTextById returns null when the row has no view with that id yet, which is the signal
        // to create it.
        if (ViewUtils.setTextById(view, 330, text, 0) == null)
        {
            TextView label = ViewUtils.addTextFull(view, text, AnniversaryManager.smallSize, (btnHeight - AnniversaryManager.labelSize) / 2, width * 0.75f, AnniversaryManager.labelSize, 1.5f, themeColor(7), 0);
            label.setHeight((int) (AnniversaryManager.labelSize * AnniversaryManager.fontScale * 1.5f));
            label.setId(330);
        }

        // Mode 2 forces lunar formatting; otherwise the event's own "u" flag decides, and a
        // missing flag means not lunar.
        Boolean showLunar = (userMode == 2) ? Boolean.TRUE : (Boolean) ev.get("u");
        text = AnniversaryManager.formatDate((Long) ev.get("e"), true, showLunar != null && showLunar);

        if (ViewUtils.setTextById(view, 350, text, 0) == null)
        {
            View showTime = ViewUtils.addTextNoSize(view, text, AnniversaryManager.smallSize, (btnHeight - (AnniversaryManager.textSize * 3.8f)) / 2, AnniversaryManager.smallTextSize, themeColor(8), 0);
            showTime.setId(350);
        }

        // The cast binds first, so the event's "e" millis become whole days that are subtracted
        // from todayDay, e.g. todayDay 100 and an "e" of 90 days gives 10, and a future date gives
        // a negative count. Each event needs a Long under "e" and a Boolean under "c", or the
        // unboxing throws.
        int diffDays = (int) (todayDay - ((Long) ev.get("e")) / 86400000L); 

        // When "c" is false, a count of zero or more is raised by one, so 10 becomes 11 and the
        // start day itself reads 1 instead of 0; negative counts stay as they are.
        if (diffDays >= 0 && ((Boolean) ev.get("c")) == false) diffDays ++;
        text = String.format(resolveText("%d%s DAY"), diffDays, ViewUtils.ordinalSuffix(diffDays));

        if (ViewUtils.setTextById(view, 320, text, 2) == null)
        {
            View diffDate = ViewUtils.addTextNoSize(view, text, width - AnniversaryManager.smallSize, (btnHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(8), 2);
            diffDate.setId(320);
        }
    }

    void refreshList()
    {
        // events is rebuilt before notifying, because getCount and getView read the field
        // directly.
        loadEvents();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

        // Posted so that PassLockScreen reloads its rows after the current UI work. The findScreen
        // result is used without a null check.
        layout.post(new Runnable() {
            @Override
            public void run() {
                PassLockScreen mainScreen = (PassLockScreen) findScreen(PassLockScreen.class);
                mainScreen.loadRows();
            }
        });
    }

    void confirmDelete()
    {
        // showWaiter runs deleteEvent, which in turn dismisses the waiter and triggers the reload.
        showWaiter(new Runnable() { @Override public void run() { deleteEvent(); } });
    }

    // ============================================================
    //  Attach feature
    // ============================================================

    @Override
    void attach()
    {
        // Base setup runs before any views are added to layout.
        super.attach();

        userMode = AnniversaryManager.getLunarMode();
        // Day number of now relative to baseTime, truncated to whole days; the header below turns
        // it back into millis at a day boundary.
        todayDay = (ViewUtils.getNowCalendar().getTimeInMillis() - AnniversaryManager.baseTime) / 86400000L;

        int btnHeight = AnniversaryManager.iconSize;
        int btnSpace = btnHeight / 2;

        layout.setBackgroundColor(themeColor(11));

        ViewUtils.addColorPanel(layout, 0, 0, width, AnniversaryManager.iconSize, themeColor(2));
        // The header uses lunar format for any nonzero mode, while rows force it only for mode 2.
        String dateText = AnniversaryManager.formatDate(todayDay * 86400000L, true, AnniversaryManager.getLunarMode() != 0);
        View today = ViewUtils.addTextNoSize(layout, dateText, width / 2, (AnniversaryManager.iconSize - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(4), 1);
        today.setId(200);

        // Back button
        ViewUtils.addTintedImage(layout, R.drawable.back, btnSpace * 0.75f, btnSpace, btnSpace, themeColor(3));
        ViewUtils.addButton(layout, 100, 0, 0, AnniversaryManager.iconSize, AnniversaryManager.iconSize, 0, this, false);

        // Today Label
        ViewGroup tlabel = ViewUtils.addColorPanel(layout, 0, AnniversaryManager.iconSize, width, AnniversaryManager.cardHeight - AnniversaryManager.iconSize, themeColor(2));
        TextView tlText = ViewUtils.addTextFull(tlabel, resolveText("TODAY IS..."), (width + AnniversaryManager.textSize) / 2, (AnniversaryManager.cardHeight - AnniversaryManager.iconSize - AnniversaryManager.labelSize * 2.5f) / 2, 0, AnniversaryManager.labelSize * 1.2f, 1.2f, themeColor(5), 1);
        tlText.setId(210);

        // Load events
        loadEvents();

        // List view
        listView = new ListView(activity);
        listView.setVerticalScrollBarEnabled(false);
        // The adapter reads events at once, which is why loadEvents has to run above.
        listView.setAdapter(new EventListAdapter());
        listView.setDivider(null);
        // The header and today panel are together cardHeight tall, so the list starts just below
        // them and fills the rest of the height.
        listView.setY(AnniversaryManager.cardHeight);

        layout.addView(listView, width, height - AnniversaryManager.cardHeight);
    }

    /**
     * Only getCount and getView carry data; getItem and getItemId return fixed values, and rows
     * are addressed by view id instead.
     */
    class EventListAdapter extends BaseAdapter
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

            // Reassigned on every call because a recycled row may have held another position;
            // onButtonClick decodes it back.
            row.setId(i + 1000000);
            bindItem(row, i);

            return row;
        }
    }
}
