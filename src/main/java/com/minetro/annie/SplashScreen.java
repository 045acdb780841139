/*
 * Shows a splash icon while the app initializes, then pushes the first real screen beneath it and
 * fades the splash out. Manager, screen and image cache setup run before super.attach; after a 100
 * ms delay the data is reloaded and the next screen chosen.
 */
package com.minetro.annie;

public class SplashScreen extends OverlayScreen {
	
	@Override
	public void attach(){
		AnniversaryManager.initialize();
		init();
		ImageLoader.initCache();
		super.attach();
		
		ViewUtils.addColorPanel(layout, 0, 0, width, height, themeColor(2));
		
		float iconSize = 50 * AnniversaryManager.density;	
		ViewUtils.addResourceImage(layout, R.drawable.main, width / 2, height / 2, iconSize);
		layout.postDelayed(new Runnable(){
			public void run(){
				AnniversaryManager.reloadAll();
				
				// Otherwise PassLockScreen opens when "cp_da" is non-zero, else DefaultScreen,
				// with PasscodeScreen on top when "cp_pa" is set; the fade then starts after 300
				// ms.
				if(activity.isWidgetLaunch()){
					pushScreen(EventPickerScreen.class, Transition.NONE, null);
					layout.bringToFront();
					layout.animate().alpha(0).setListener(new ActionListener(OverlayScreen.EndAction.START));
				} else {
					boolean hasDays = ViewUtils.getIntPref("cp_da") != 0;
					pushScreen(hasDays?PassLockScreen.class:DefaultScreen.class, Transition.NONE, null);
					int lockMode = ViewUtils.getIntPref("cp_pa");
					if(lockMode != 0)
						pushScreen(PasscodeScreen.class, Transition.BOTTOM, null);
					WidgetService.refresh(activity, true);
					layout.bringToFront();
					layout.animate().alpha(0).setListener(new ActionListener(OverlayScreen.EndAction.START)).setStartDelay(300);
				}
			}
		}, 100);
	}
}
