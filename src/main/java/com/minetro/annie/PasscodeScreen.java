/*
 * Handles passcode entry on a four-key-mark display and a 0–9 keypad. data chooses the mode and
 * the first step. Digit buttons append to entered, and DEL removes the last digit. When four
 * digits are in, checkCode moves the step machine on. Step 0 checks cp_pc and either closes the
 * screen, turns the passcode off, or moves on to step 1. Step 1 keeps the first new code, and step
 * 2 compares it with the second entry and saves it. updateMarks shows the step's title and lights
 * one mark per digit after each change.
 */
package com.minetro.annie;

import android.view.View;
import android.view.ViewGroup;

/**
 * Asks for the passcode. With no data it is the lock; with 1 it turns the passcode off, with 2 it
 * sets a new one and with 3 it changes it. The code is kept in cp_pc, and cp_pa is the switch.
 */
public class PasscodeScreen extends OverlayScreen
{
    /**
     * Also the number of marks drawn and lit.
     */
    final static int CODE_LENGTH = 4;

    /**
     * 0 lock, 1 turn off, 2 set new, 3 change; set once in attach.
     */
    int mode;
    int step;
    /**
     * Digits typed so far; emptied at each check.
     */
    String entered = "";
    /**
     * Kept between step 1 and step 2 for the comparison.
     */
    String firstCode;

    // ============================================================
    //  Steps
    // ============================================================

    /**
     * Step 0 asks for the current code, 1 for a new one and 2 for it again.
     */
    String getStepTitle()
    {
        switch (step)
        {
            case 1:
                return resolveText("Enter New Passcode");
            case 2:
                return resolveText("Enter New Passcode Again");
            default:
                // Step 0 asks plainly in lock mode and for the current code in the other modes.
                return mode == 0 ? resolveText("Enter Passcode") : resolveText("Enter Current Passcode");
        }
    }

    void checkCode()
    {
        String code = entered;
        // Cleared before any branch, so every outcome, right or wrong, starts the next entry
        // empty.
        entered = "";

        switch (step)
        {
            case 0:
                if (!code.equals(ViewUtils.getStringPref("cp_pc")))
                {
                    // The screen stays at the same step; falling through to updateMarks turns the
                    // marks off again.
                    showMessage(0, resolveText("Wrong passcode."), resolveText("OK"), null);
                    break;
                }

                // Turning the passcode off removes both the code and the switch.
                if (mode == 1)
                {
                    ViewUtils.removePref("cp_pa");
                    ViewUtils.removePref("cp_pc");
                    popScreen(Transition.BOTTOM);
                    return;
                }

                if (mode == 0)
                {
                    popScreen(Transition.BOTTOM);
                    return;
                }

                // Any other mode, such as 3, goes on to ask for the new code.
                step = 1;
                break;

            case 1:
                firstCode = code;
                step = 2;
                break;

            case 2:
                if (!code.equals(firstCode))
                {
                    // On a mismatch both new entries are asked for again from step 1.
                    showMessage(0, resolveText("Passcodes do not match."), resolveText("OK"), null);
                    step = 1;
                    break;
                }

                ViewUtils.putStringPref("cp_pc", code);
                ViewUtils.putIntPref("cp_pa", 1);
                popScreen(Transition.BOTTOM);
                return;
        }

        // Reached only when the screen stays open.
        updateMarks();
    }

    void updateMarks()
    {
        ViewUtils.setTextById(layout, 50, getStepTitle(), 1);

        for (int i = 0; i < CODE_LENGTH; i++)
        {
            // Mark i is lit when i is below the digits typed: with "27", marks 0 and 1 show at 1
            // and marks 2 and 3 at 0.3.
            ViewUtils.setViewAlpha(layout, 100 + i, i < entered.length() ? 1f : 0.3f);
        }
    }

    // ============================================================
    //  Click feature
    // ============================================================

    @Override
    void onButtonClick(View view)
    {
        int id = view.getId();

        if (id >= 200 && id <= 209)
        {
            // String concatenation appends the digit itself: id 207 adds "7".
            entered += (id - 200);

            if (entered.length() >= CODE_LENGTH)
            {
                // checkCode clears entered and calls updateMarks itself, hence the return.
                checkCode();
                return;
            }
        }
        else if (id == 210 && entered.length() > 0)
        {
            entered = entered.substring(0, entered.length() - 1);
        }

        updateMarks();
    }

    @Override
    boolean consumesBack()
    {
        // The lock can't be passed with the back key.
        return mode == 0;
    }

    // ============================================================
    //  Attach feature
    // ============================================================

    @Override
    void attach()
    {
        super.attach();

        // A null data value means the lock; any other value must be an Integer.
        mode = data == null ? 0 : (Integer) data;
        // Setting a new code has no current one to check, so it starts at step 1.
        step = mode == 2 ? 1 : 0;

        int unit = AnniversaryManager.unitSize;
        int textSize = AnniversaryManager.textSize;

        layout.setBackgroundColor(themeColor(2));

        // Id 50 lets updateMarks replace the title.
        ViewUtils.addTextNoSize(layout, getStepTitle(), width / 2, height / 4 - unit, textSize, themeColor(4), 1).setId(50);

        int markSize = AnniversaryManager.smallSize;
        // Marks are markSize wide with a markSize gap, so four marks span seven sizes; width 1080
        // and size 30 give a start of (1080 − 210) / 2 = 435.
        float markX = (width - markSize * (CODE_LENGTH * 2 - 1)) / 2f;

        for (int i = 0; i < CODE_LENGTH; i++)
        {
            ViewUtils.addColorPanel(layout, markX + i * markSize * 2, height / 4, markSize, markSize, themeColor(5)).setId(100 + i);
        }

        // Keypad: 1 to 9, then 0 and delete
        int keyW = width / 3;
        // The key height is capped by mediumSize and by an eighth of the screen, so the four rows
        // fit in the lower half.
        int keyH = Math.min(AnniversaryManager.mediumSize, (height / 2) / 4);
        int top = height - keyH * 4;
        ViewGroup keypad = ViewUtils.addColorPanel(layout, 0, top, width, keyH * 4, blendedColor(1));

        for (int k = 0; k < 11; k++)
        {
            int digit = k < 9 ? k + 1 : 0;
            int id = k < 10 ? 200 + digit : 210;
            // Digits 1 to 9 fill slots 0 to 8, 0 takes slot 10 (bottom middle) and DEL takes slot
            // 11 (bottom right); slot 9 stays empty.
            int slot = k < 9 ? k : k + 1;
            float x = (slot % 3) * keyW;
            float y = (slot / 3) * keyH;
            String label = k < 10 ? "" + digit : resolveText("DEL");

            // The 1-pixel inset leaves gaps where the keypad color shows as grid lines.
            ViewUtils.addButton(keypad, id, x + 1, y + 1, keyW - 2, keyH - 2, blendedColor(2), this, true);
            ViewUtils.addTextNoSize(keypad, label, x + keyW / 2, y + (keyH - textSize) / 2, textSize, themeColor(7), 1);
        }

        updateMarks();
    }
}
