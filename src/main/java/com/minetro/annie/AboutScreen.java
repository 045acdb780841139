package com.minetro.annie;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

public class AboutScreen extends OverlayScreen {
		
	/**
	 * Adds a pill row 13 text sizes wide and 2 tall, centered horizontally at topY, with a faint
	 * accent background (alpha 0.05), centered accent text and a full-size button. It returns the
	 * background so the caller can stack from its bottom; with textSize 40 and width 1080 the row
	 * is 520 by 80 at x 280.
	 */
	View addLinkRow(int buttonID, String text, int topY) {
		int rowW = AnniversaryManager.textSize * 13;
		int rowX = (width - rowW) / 2;
		int rowH = AnniversaryManager.textSize * 2;
		
		ViewGroup rowBG = ViewUtils.addColorPanel(layout, rowX, topY, rowW, rowH, 0);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(accentColor);
		bg.setCornerRadius(AnniversaryManager.textSize);
		rowBG.setBackground(bg);
		rowBG.setAlpha(0.05f);
		
		ViewUtils.addTextNoSize(layout, text, width / 2, AnniversaryManager.textSize * 0.5f + topY, AnniversaryManager.textSize, accentColor, 1);
		ViewUtils.addButton(layout, buttonID, rowX, topY, rowW, rowH, 0, this, false);
		return rowBG;
	}
	
	@Override
	void onButtonClick(View src) {
		
		switch (src.getId()) {
		case 10:
			goBack();
			break;
		case 20:
			AnniversaryManager.openStorePage();
			break;
		case 30:
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://app.example/l/3?" + AnniversaryManager.language));
				activity.startActivity(i);
				break;
			}
		case 40:
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("mailto:contact@app.example"));
				activity.startActivity(i);
				break;
			}
		case 50:
			pushScreen(LegalScreen.class, Transition.RIGHT, null);
			break;
		}
	}
	
	@Override
	void attach() {
		super.attach();
		int barH = AnniversaryManager.iconSize;
		int iconSize = barH / 2;
		// blockH is an estimate of the stack's height, used only to center it vertically; blockY
		// then serves as the running top.
		int blockH = AnniversaryManager.textSize * 23;
		int blockY = (height - blockH) / 2;
		int centerX = width / 2;
		int yPad = (int) (AnniversaryManager.textSize * 1.7f);
		
		layout.setBackgroundColor(blendedColor(3.0f));
		// accentColor must be set before the addLinkRow calls below, because each row reads it.
		accentColor = themeColor(7);
		
		ViewUtils.addTintedImage(layout, R.drawable.cancel, width - iconSize, iconSize, iconSize, accentColor);
		ViewUtils.addButton(layout, 10, width - barH, 0, barH, barH, 0, this, false);
		
		View annieTitleView = ViewUtils.addTextFull(layout, "Annie", centerX, blockY, 0, AnniversaryManager.textSize * 2, 1f, accentColor, 1);
		blockY = getBottom(annieTitleView) + yPad;
		
		View versionView = ViewUtils.addTextFull(layout, ("Version " + ViewUtils.getAppVersion()) + (AnniversaryManager.isPremium() ? " Premium" : ""), centerX, blockY, 0, AnniversaryManager.smallTextSize, 1f, accentColor, 1);
		blockY = getBottom(versionView) + yPad;
		
		View rateButton = addLinkRow(20, resolveText("Rate this app"), blockY);
		blockY = getBottom(rateButton) + yPad;
		
		View feedbackView = ViewUtils.addTextNoSize(layout, resolveText("Your feedbacks and ratings help us keep|\"Focusing on Relevance\""), centerX, blockY, AnniversaryManager.smallTextSize, accentColor, 1);
		blockY = getBottom(feedbackView) + yPad - AnniversaryManager.textSize / 2;
		
		View webLinkView = addLinkRow(30, resolveText("www.minetro.com"), blockY);
		blockY = getBottom(webLinkView) + (int) (yPad * 0.75f);
		
		View emailLinkView = addLinkRow(40, resolveText("annie@minetro.com"), blockY);
		blockY = getBottom(emailLinkView) + yPad;
		
		View copyrightView = ViewUtils.addTextFull(layout, "© " + ViewUtils.getNowCalendar().get(Calendar.YEAR) + " Example Apps Co. ", centerX, blockY, 0, AnniversaryManager.smallTextSize, 1f, accentColor, 1);
		View legalBtnView = ViewUtils.addTextFull(layout, "Legal", centerX, blockY, 0, AnniversaryManager.smallTextSize, 1f, accentColor, 1);
		
		copyrightView.setX(copyrightView.getX() - measureWidth(legalBtnView) / 2);
		legalBtnView.setX(getRight(copyrightView));
		// A one-pixel accent panel underlines Legal, and its button reaches microSize above and
		// left of the text and is smallSize wider and taller.
		ViewUtils.addColorPanel(layout, legalBtnView.getX(), getBottom(legalBtnView), measureWidth(legalBtnView), 1, accentColor);
		ViewUtils.addButton(layout, 50, legalBtnView.getX() - AnniversaryManager.microSize, legalBtnView.getY() - AnniversaryManager.microSize, measureWidth(legalBtnView) + AnniversaryManager.smallSize, measureHeight(legalBtnView) + AnniversaryManager.smallSize, 0, this, false);
	}
	
	int accentColor;
}
