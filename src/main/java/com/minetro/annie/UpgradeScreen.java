/*
 * Shows the premium upgrade offer: a header with a back button, a localized description read from
 * a raw text resource, and a bottom bar with the price that starts the in-app purchase. A tap on
 * the bar starts the purchase through AnniversaryManager. Its listener reports failure or success
 * in a message dialog and then ends the billing helper's async operation. Confirming the success
 * dialog (request 100) leaves the screen, while the failure dialog (request 110) keeps it open.
 */
package com.minetro.annie;

import android.view.View;
import android.view.ViewGroup;

import com.billing.inapp.iab.util.IabHelper;
import com.billing.inapp.iab.util.IabResult;
import com.billing.inapp.iab.util.Purchase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpgradeScreen extends OverlayScreen
{
    // ============================================================
    //  Show upgrade failed
    // ============================================================

    void showUpgradeFailed()
    {
        // Request code 110 has no case in onConfirm, so closing this dialog leaves the user on
        // this screen.
        showMessage(110, resolveText("Failed to upgrade. Please try again later."), resolveText("OK"), null);
    }

    // ============================================================
    //  Confirm feature
    // ============================================================

    @Override
    void onConfirm(int requestCode, boolean ok)
    {
        switch (requestCode)
        {
            // Code 100 is the success dialog; the screen closes whichever button was pressed,
            // since ok isn't checked.
            case 100:
                goBack();
                break;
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
            case 10: // back
                goBack();
                break;
                
            case 20: // upgrade
                // active is cleared here and set back to true by the post below after 1000 ms.
                active = false;

                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        active = true;
                    }
                }, 1000);

                // A false return means the purchase could not be started, which is handled below
                // with the same failure message.
                boolean result = AnniversaryManager.purchasePremium(new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info)
                    {
                        // A failure shows the retry message; a success is acted on only for the
                        // premium1 SKU, and any other SKU gets no dialog.
                        if (result.isFailure())
                        {
                            showUpgradeFailed();
                        }
                        else if (info.getSku().equals("com.minetro.annie.premium1"))
                        {
                            showMessage(100, resolveText("Successfully Upgraded!"), resolveText("OK"), null );

                            // For the Korean language setting, the "cp_lu" preference is also set
                            // to 1.
                            if ("ko".contains(AnniversaryManager.language))
                            {
                                ViewUtils.putIntPref("cp_lu", 1);
                            }
                        }

                        // Reached on every path through the listener, so the billing helper's
                        // async operation is ended whatever the outcome.
                        AnniversaryManager.billingHelper.flagEndAsync();
                    }
                });

                if (result == false)
                {
                    showUpgradeFailed();
                }

                break;
        }
    }
    
    // ============================================================
    //  Attach feature
    // ============================================================

    @Override
    void attach()
    {
        super.attach();

        int btnHeight = AnniversaryManager.iconSize;
        int btnSpace = btnHeight / 2;

        layout.setBackgroundColor(blendedColor(3));

        ViewGroup fpanel = ViewUtils.addColorPanel(layout, 0, 0, width, AnniversaryManager.iconSize, themeColor(2));
        String message = resolveText("PREMIUM UPGRADE");
        ViewUtils.addTextNoSize(fpanel, message, width / 2, (btnHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(4), 1);

        ViewUtils.addTintedImage(layout, R.drawable.back, btnSpace * 0.75f, btnSpace, btnSpace, themeColor(3));
        ViewUtils.addButton(layout, 10, 0, 0, AnniversaryManager.iconSize, AnniversaryManager.iconSize, 0, this, false);

        // Korean and Japanese get their own text resource; any other language uses the default
        // one.
        int messageID = R.raw.upgrade;

        if (AnniversaryManager.language.equals("ko"))
        {
            messageID = R.raw.upgrade_ko;
        }
        else if (AnniversaryManager.language.equals("ja"))
        {
            messageID = R.raw.upgrade_ja;
        }

        InputStream inputStream = Main.instance.getResources().openRawResource(messageID);
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

        String text = "";

        try
        {
            // Lines are joined with "\n" and get no trailing newline; a read error is swallowed
            // and leaves whatever was read so far, which may be empty.
            String line = in.readLine();

            if (line != null) text += line;

            while ((line = in.readLine()) != null)
            {
                text += "\n" + line;
            }
        }
        catch (Exception ex)
        {
        }

        View contentText = ViewUtils.addTextFull(layout, text, width / 2, 0, width, AnniversaryManager.textSize, 1.0f, themeColor(7), 1);
        // Centres the text between the header (btnHeight) and the bottom bar (mediumSize), e.g.
        // height 1000, header 100, bar 150 and text 350 give y = (1000-150-100-350)/2+100 = 300,
        // leaving 200 above and 200 below.
        contentText.setY((height - AnniversaryManager.mediumSize - btnHeight - measureHeight(contentText)) / 2 + btnHeight);

        // From here on btnHeight holds the bottom bar's height.
        btnHeight = AnniversaryManager.mediumSize;
        ViewGroup panel = ViewUtils.addColorPanel(layout, 0, height - btnHeight, width, btnHeight, blendedColor(4));

        message = resolveText("UPGRADE") + " (" + AnniversaryManager.premiumPrice + ")";
        ViewUtils.addTextNoSize(panel, message, width / 2, (btnHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 1);
        // The button covers the whole bar, so a tap anywhere on it reaches case 20.
        ViewUtils.addButton(panel, 20, 0, 0, width, btnHeight, 0, this, true);
    }
}
