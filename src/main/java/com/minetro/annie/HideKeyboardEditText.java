/*
 * Hides the soft keyboard every time the field loses focus, and drops focus itself when Back or
 * Enter is released, so either key closes the keyboard.
 */
package com.minetro.annie;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class HideKeyboardEditText extends EditText
{
	public HideKeyboardEditText(Context context)
	{
		super(context);
	}  
	
	@Override
	public void clearFocus()
	{
		super.clearFocus();
		InputMethodManager inputManager = (InputMethodManager) Main.instance
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the app's root view token rather than this field's own.
		inputManager.hideSoftInputFromWindow(Main.instance.rootView.getWindowToken(), 0);        
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Catches Back before the input method does, and returning true consumes it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
			&& (event.getAction() == KeyEvent.ACTION_UP))
		{
			clearFocus();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_ENTER)
			&& (event.getAction() == KeyEvent.ACTION_UP))
		{
			clearFocus();
			return true;
		}
		return false;
	}
}
