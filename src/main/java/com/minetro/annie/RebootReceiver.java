/*
 * Refreshes the widgets on every broadcast it receives, passing true to
 * WidgetService.updateWidgets.
 */
package com.minetro.annie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	WidgetService.updateWidgets(context, true);
    }
}
