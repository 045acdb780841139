/*
 * Shows the bundled legal text under a title bar that has a back button with id 10. attach reads
 * the raw resource line by line and replaces the year placeholder with the current year. The
 * result goes into a scrolling TextView that fills the space below the bar.
 */
package com.minetro.annie;

import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class LegalScreen extends OverlayScreen {
	
	@Override
	void onButtonClick(View src) {
		switch (src.getId()) {
		case 10:
			goBack();
			break;
		}
	}
	
	@Override
	void attach() {
		super.attach();
		int barHeight = AnniversaryManager.iconSize;
		int txOffset = barHeight / 2;
		layout.setBackgroundColor(blendedColor(3.0f));
		ViewUtils.addColorPanel(layout, 0, 0, width, AnniversaryManager.iconSize, themeColor(2));
		ViewUtils.addTextNoSize(layout, resolveText("LEGAL"), width / 2, (barHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(4), 1);
		ViewUtils.addTintedImage(layout, R.drawable.back, txOffset * 0.75f, txOffset, txOffset, themeColor(3));
		ViewUtils.addButton(layout, 10, 0, 0, barHeight, barHeight, 0, this, false);
		String legalText = "";
		
		// Any read failure is ignored, so the view may show only the lines read before the
		// failure, or nothing.
		try {
			InputStream inStream = Main.instance.getResources().openRawResource(R.raw.legal);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String line;
			
			// readLine drops line endings, so each line gets "\n" added back.
			while ((line = reader.readLine()) != null) {
				legalText += line + "\n";
			}
			
			reader.close();
			inStream.close();
		} catch (Exception ignore) {
		}
		
		legalText = legalText.replace("##YEAR##", "" + ViewUtils.getNowCalendar().get(Calendar.YEAR));
		TextView textView = new TextView(activity);
		textView.setY(barHeight);
		textView.setText(legalText);
		textView.setLineSpacing(0, 1.2f);
		textView.setTextScaleX(AnniversaryManager.lineSpacing);
		textView.setTextColor(themeColor(7));
		textView.setPadding(AnniversaryManager.microSize, 0, AnniversaryManager.microSize, 0);
		// The size is in pixels, scaled by fontScale; ScrollingMovementMethod lets the
		// fixed-height view scroll.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnniversaryManager.smallTextSize * AnniversaryManager.fontScale);
		textView.setMovementMethod(new ScrollingMovementMethod());
		layout.addView(textView, width, height - barHeight);
	}
}
