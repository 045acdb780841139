/*
 * Builds the preferences screen and turns each row tap into a choice dialog whose answer returns
 * to onResult() under a mode number: 1000 passcode, 1100 lunar calendar, 1200 font, 1300 theme,
 * 1400 status bar counter. onResult() compares the chosen label with the same localized strings
 * onButtonClick() offered. It then either pushes PasscodeScreen or stores the matching preference
 * and redraws. Font and theme redraw only after the screen is dimmed, 250 ms pass, and the new
 * font or theme is loaded through refreshScreens().
 */
package com.minetro.annie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Locale;

/**
 * Settings list; rows depend on premium status and the whole view is rebuilt by rebuild() after
 * each change.
 */
public class SettingsScreen extends OverlayScreen {
    
    @Override
    void onResult(int mode, String buttonName) {
        int choice;
        
        if (buttonName.equals(resolveText("Cancel"))) {
            return;
        }
        switch (mode) {
        case 1000:
            // 1 is left for "Turn Passcode Off", the only other label offered; 2 means set and 3
            // means change, and the number is passed to PasscodeScreen.
            choice = 1;
            if (buttonName.equals(resolveText("Set New Passcode"))) {
                choice = 2;
            } else if (buttonName.equals(resolveText("Change Passcode"))) {
                choice = 3;
            }
            pushScreen(PasscodeScreen.class, Transition.BOTTOM, choice);
            break;
        case 1100:
            // Stores 1 for lunar events and 2 for all events; Off removes cp_lu entirely, and
            // DayPhotoScreen treats only 2 as all events.
            if (buttonName.equals(resolveText("For Lunar Events"))) {
                ViewUtils.putIntPref("cp_lu", 1);
            } else if (buttonName.equals(resolveText("For All Events"))) {
                ViewUtils.putIntPref("cp_lu", 2);
            } else {
                ViewUtils.removePref("cp_lu");
            }
            rebuild();
            break;
        case 1200:
            // The chosen font name itself is stored; the dim covers the 250 ms before the font
            // loads and refreshScreens() removes it.
            showDim();
            ViewUtils.putStringPref("cp_fo", buttonName);
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onFontChanged();
                }
            }, 250);
            break;
        case 1300:
            // Same sequence as the font case, with the theme name stored under cp_th.
            showDim();
            ViewUtils.putStringPref("cp_th", buttonName);
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onThemeChanged();
                }
            }, 250);
            break;
        case 1400:
            // Stored values: 0 off, 1 on, 2 icon only, matching the labels shown by rebuild().
            choice = 0;
            if (buttonName.equals(resolveText("On"))) {
                choice = 1;
            } else if (!buttonName.equals(resolveText("Icon Only"))) {
                choice = 0;
            } else {
                choice = 2;
            }
            ViewUtils.putIntPref("cp_st", choice);
            // The widget service is refreshed after the new mode is stored so it reads the new
            // value.
            WidgetService.refresh(activity, true);
            rebuild();
            if (choice == 1) {
                showMessage(0, resolveText("Day counter for the main event will appear on " +
                        "the status bar. If the number is over 1,000, only lower 3 digits " +
                        "will show."), resolveText("OK"), null);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Rebuilds the PassLockScreen found on the stack, if any, then this screen, and only then
     * hides the dim shown in onResult().
     */
    void refreshScreens() {
        // The main screen, if stacked, is rebuilt too so it picks up the new font or theme.
        OverlayScreen screen = findScreen(PassLockScreen.class);
        
        if (screen != null) {
            screen.rebuild();
        }
        rebuild();
        hideDim();
    }
    
    void onThemeChanged() {
        AnniversaryManager.loadTheme();
        refreshScreens();
    }
    
    void onFontChanged() {
        AnniversaryManager.loadFont();
        refreshScreens();
    }
    
    @Override
    void onShow() {
        rebuild();
    }
    
    @Override
    void onButtonClick(View view) {
        int id = view.getId();
        String[] choices;
        
        switch (id) {
        case 10:
            goBack();
            break;
        case 130:
            showChoice(1100, new String[] {
                resolveText("For Lunar Events"),
                resolveText("For All Events"),
                resolveText("Off"),
            }, resolveText("Cancel"));
            break;
        case 140:
            // Font names from AnniversaryManager become the choices, and onResult stores the
            // picked name unchanged.
            choices = AnniversaryManager.getFontNames();
            showChoice(1200, choices, resolveText("Cancel"));
            break;
        case 150:
            choices = AnniversaryManager.getThemeNames();
            showChoice(1300, choices, resolveText("Cancel"));
            break;
        case 160:
            showChoice(1400, new String[] {
                resolveText("On"),
                resolveText("Icon Only"),
                resolveText("Off"),
            }, resolveText("Cancel"));
            break;
        case 200:
            pushScreen(AboutScreen.class, Transition.BOTTOM, null);
            break;
        case 120:
            // Offers change or turn off when cp_pa is nonzero, otherwise only set new; onResult
            // maps these labels to PasscodeScreen modes.
            if (ViewUtils.getIntPref("cp_pa") != 0) {
                choices = new String[] {
                    resolveText("Change Passcode"),
                    resolveText("Turn Passcode Off"),
                };
            } else {
                choices = new String[] {
                    resolveText("Set New Passcode"),
                };
            }
            showChoice(1000, choices, resolveText("Cancel"));
            break;
        case 190:
            pushScreen(UpgradeScreen.class, Transition.RIGHT, null);
            break;
        }
    }
    
    @Override
    void rebuild() {
        
        // The view is rebuilt from nothing: a fixed header of height iconSize, then a scrolling
        // column of rows stacked by moving y to each panel's bottom.
        int y = 0;
        int rowIndex;
        int mediumSize = AnniversaryManager.mediumSize;
        int textLeft = AnniversaryManager.smallSize;
        int textY = (mediumSize - AnniversaryManager.textSize) / 2;
        int h = AnniversaryManager.iconSize;
        
        // Every child is removed first because rebuild runs on each show and after each change.
        layout.removeAllViews();
        layout.setBackgroundColor(themeColor(2));
        // "PREFERENCES"
        ViewUtils.addTextNoSize(layout, resolveText("PREFERENCES"), width / 2, (h - AnniversaryManager.textSize) / 2,
                AnniversaryManager.textSize, themeColor(4), 1);
        // "OK" image
        ViewUtils.addTintedImage(layout, R.drawable.ok, width - h / 2, h / 2, h / 2, themeColor(3));
        // "OK" button
        ViewUtils.addButton(layout, 10, width - h, 0, h, h, 0, this, false);
        
        // Rows go into this layout so they scroll beneath the fixed header.
        RelativeLayout content = new RelativeLayout(activity);
        ViewGroup c;
        
        // passcode
        c = ViewUtils.addColorPanel(content, 0, y, width, mediumSize, blendedColor(1));
        // "PASSCODE LOCK"
        ViewUtils.addTextNoSize(c, resolveText("PASSCODE LOCK").toString(), textLeft, textY,
                AnniversaryManager.textSize, themeColor(7), 0);
        // "PASSCODE ON/OFF"
        ViewUtils.addTextNoSize(c, ((ViewUtils.getIntPref("cp_pa") == 0) ? resolveText("OFF") :
                resolveText("ON")), width - textLeft, textY,
                AnniversaryManager.textSize, themeColor(8), 2);
        // passcode button
        ViewUtils.addButton(c, 120, 0, 0, width, measureHeight(c), 0, this, true);
        // getBottom(c) gives the next row's top.
        y = getBottom(c);
        // Non-premium users see only an upgrade row; the status bar, lunar, font and theme rows
        // appear only for premium users. The status and lunar rows index three-label arrays with
        // getStatusBarMode() and getLunarMode(), which must return 0 to 2.
        if (!AnniversaryManager.isPremium()) {
            // upgrade view
            c = ViewUtils.addColorPanel(content, 0, y, width, mediumSize, blendedColor(2));
            // "ADDITIONAL FEATURES"
            ViewUtils.addTextNoSize(c, resolveText("ADDITIONAL FEATURES"), textLeft, textY,
                    AnniversaryManager.textSize, themeColor(7), 0);
            // arrow image
            ViewUtils.addTintedImage(c, R.drawable.arrowr, width - textLeft, mediumSize / 2,
                    AnniversaryManager.unitSize / 2, themeColor(7));
            // upgrade button
            ViewUtils.addButton(c, 190, 0, 0, width, measureHeight(c), 0, this, true);
            // rowIndex is the about panel's blendedColor index, one past the last row above it, so
            // shades follow row order.
            rowIndex = 3;
        } else {
            // status bar counter
            c = ViewUtils.addColorPanel(content, 0, y, width, mediumSize, blendedColor(2));
            // "STATUS BAR COUNTER"
            ViewUtils.addTextNoSize(c, resolveText("STATUS BAR COUNTER"), textLeft, textY,
                    AnniversaryManager.textSize, themeColor(7), 0);
            // status bar counter setting value
            ViewUtils.addTextNoSize(c, new String[] {
                resolveText("OFF"),
                resolveText("ON"),
                resolveText("ICON"),
            }[AnniversaryManager.getStatusBarMode()], width - textLeft, textY,
                AnniversaryManager.textSize, themeColor(8), 2);
            // button
            ViewUtils.addButton(c, 160, 0, 0, width, measureHeight(c), 0, this, true);
            y = getBottom(c);
            // lunar calendar
            c = ViewUtils.addColorPanel(content, 0, y, width, mediumSize, blendedColor(3));
            // "LUNAR CALENDAR"
            ViewUtils.addTextNoSize(c, resolveText("LUNAR CALENDAR"), textLeft, textY,
                    AnniversaryManager.textSize, themeColor(7), 0);
            // lunar events setting
            ViewUtils.addTextNoSize(c, new String[] {
                resolveText("OFF"),
                resolveText("FOR LUNAR EVENTS"),
                resolveText("FOR ALL EVENTS"),
            }[AnniversaryManager.getLunarMode()], width - textLeft, textY,
                AnniversaryManager.textSize, themeColor(8), 2);
            // lunar events button
            ViewUtils.addButton(c, 130, 0, 0, width, measureHeight(c), 0, this, true);
            y = getBottom(c);
            // font
            c = ViewUtils.addColorPanel(content, 0, y, width, mediumSize, blendedColor(4));
            // "FONT"
            ViewUtils.addTextNoSize(c, resolveText("FONT"), textLeft, textY,
                    AnniversaryManager.textSize, themeColor(7), 0);
            // font name
            ViewUtils.addTextNoSize(c, AnniversaryManager.fontName.toUpperCase(Locale.ENGLISH), width - textLeft,
                    textY, AnniversaryManager.textSize, themeColor(8), 2);
            // change font button
            ViewUtils.addButton(c, 140, 0, 0, width, measureHeight(c), 0, this, true);
            y = getBottom(c);
            // theme
            c = ViewUtils.addColorPanel(content, 0, y, width, mediumSize, blendedColor(5));
            // "THEME"
            ViewUtils.addTextNoSize(c, resolveText("THEME"), textLeft, textY,
                    AnniversaryManager.textSize, themeColor(7), 0);
            // theme name
            ViewUtils.addTextNoSize(c, AnniversaryManager.themeName.toUpperCase(Locale.ENGLISH), width - textLeft,
                    textY, AnniversaryManager.textSize, themeColor(8), 2);
            // change theme button
            ViewUtils.addButton(c, 150, 0, 0, width, measureHeight(c), 0, this, true);
            rowIndex = 6;
        }
        y = getBottom(c);
        // The about panel fills the height the rows leave in the scroll area, but never less than
        // mediumSize. With height 1920, iconSize 150 and rows ending at 750, it gets 1920 - 150 -
        // 750 = 1020, and the content exactly fits; taller rows force scrolling.
        int buttonHeight = height - AnniversaryManager.iconSize - y;
        float aboutHeight = Math.max(buttonHeight, AnniversaryManager.mediumSize);
        // about
        c = ViewUtils.addColorPanel(content, 0, y, width, aboutHeight, blendedColor(rowIndex));
        // main image
        ViewUtils.addTintedImage(c, R.drawable.main, width / 2,
                measureHeight(c) - AnniversaryManager.iconSize / 2,
                AnniversaryManager.iconSize / 2, themeColor(7));
        // about button
        ViewUtils.addButton(c, 200, 0, measureHeight(c) - AnniversaryManager.mediumSize, width,
                AnniversaryManager.mediumSize, 0, this, false);
        
        // scroll view
        ScrollView scroll = new ScrollView(activity);
        scroll.setY(h);
        // The content's height is the about panel's bottom, placed in a scroll view that sits
        // below the header and is height - h tall.
        scroll.addView(content, width, getBottom(c));
        layout.addView(scroll, width, height - h);
    }
}
