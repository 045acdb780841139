/*
 * Shows a list of photo albums on an overlay screen, with one row for each distinct album key in
 * AnniversaryManager.mediaImages, sorted by key. attach builds the album list and the views,
 * AlbumAdapter fills rows from that list, and onButtonClick maps a tapped row back to its album
 * and opens DayPhotoScreen for it. In each media entry, index 2 holds the album key and index 0
 * the thumbnail image path.
 */
package com.minetro.annie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AlbumListScreen extends OverlayScreen
{
	ListView listView;
	/**
	 * Holds one media entry per album, the first one found for each key. attach fills it, and the
	 * adapter and click handler read it by position.
	 */
	List<Object[]> albums;

	/**
	 * Id 10 is the close button in the title bar and id 100 is the full-width button in each row;
	 * other ids are ignored.
	 */
	@Override
	void onButtonClick(View v)
	{
		switch(v.getId())
		{
		case 10:
			goBack();
			break;
		case 100:
			// Row views carry 1000000 + position as their id
			int position = ((View) v.getParent()).getId() - 1000000;
			// The screen's own argument array is changed in place, so the album key in slot 1
			// reaches DayPhotoScreen along with the caller's other slots.
			Object[] screenArgs = (Object[]) data;
			screenArgs[1] = albums.get(position)[2];
			pushScreen(DayPhotoScreen.class, Transition.RIGHT, screenArgs);
			break;
		}
	}
	
	@Override
	void attach()
	{
		super.attach();
		
		// Keeping the first entry for each key means the thumbnail is that album's first image in
		// mediaImages order.
		albums = new ArrayList<Object[]>();
		HashSet<String> uniqueAlbums = new HashSet<String>();
		int size = AnniversaryManager.mediaImages.size();
		for (int i = 0; i < size; i++) {
			Object[] obj = AnniversaryManager.mediaImages.get(i);
			String key = (String) obj[2];
			if (!uniqueAlbums.contains(key)) {
				uniqueAlbums.add(key);
				albums.add(obj);
			}
		}
		
		Collections.sort(albums, new Comparator<Object[]>() {
		    public int compare(Object[] a, Object[] b) {
		        return ((String) a[2]).compareTo((String) b[2]);
		    }
		});

		int padding = AnniversaryManager.iconSize / 2;

		layout.setBackgroundColor(themeColor(0xd));
		
		// ---------- Title panel
		ViewUtils.addColorPanel(layout, 0, 0, width, AnniversaryManager.iconSize, themeColor(2));
		ViewUtils.addTextNoSize(layout, resolveText("ALBUMS"), width / 2, (AnniversaryManager.iconSize - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(4), 1);
		ViewUtils.addTintedImage(layout, R.drawable.cancel, padding, padding, padding, themeColor(3));
		ViewUtils.addButton(layout, 10, 0, 0, AnniversaryManager.iconSize, AnniversaryManager.iconSize, 0, this, false);
		
		// ---------- List
		listView = new ListView(activity);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(new AlbumAdapter());
		listView.setDivider(null);
		listView.setY(AnniversaryManager.iconSize);
		layout.addView(listView, width, height - AnniversaryManager.iconSize);
	}
	
	class AlbumAdapter extends BaseAdapter {
		
		@Override
	    public int getCount() {
	        return albums.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	RelativeLayout view = (convertView != null) ? (RelativeLayout) convertView : new RelativeLayout(activity);

	    	float h = AnniversaryManager.iconSize * 1.3f;

	    	// A recycled row already has its children, so they are built only when button 100 is
	    	// missing, which happens only for a new row.
	    	if (view.findViewById(100) == null) {
	    		ViewUtils.addColorPanel(view, 0, 0, width, h, themeColor(0xe));
	    		ImageView icon = ViewUtils.addPathImage(view, null, 0, 0, h, h);
	    		icon.setId(110);
	    		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		ViewUtils.addTextNoSize(view, "", h + AnniversaryManager.smallSize, (h - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(0xf), 0).setId(120);

	    		ViewUtils.addButton(view, 100, 0, 0, width, h + 1, 0, AlbumListScreen.this, false);
	    	}

	    	// This is set on every call because a recycled row may have shown another position,
	    	// and onButtonClick reads it back.
	    	view.setId(1000000 + position);
	    	Object[] item = albums.get(position);
	    	
			ViewUtils.setTextById(view, 120, (String) item[2], 0);
			
			ImageView icon = (ImageView) view.findViewById(110);
			// The thumbnail is requested at half the row height. For example, iconSize 100 gives h
			// 130 and a 65 by 65 request.
			ImageLoader.display(icon, (String) item[0], (int) h / 2, (int) h / 2, 1);
	
	        return view;
	    }
	}
	
	@Override
	void refresh()
	{
		// Refreshing closes this screen instead of rebuilding the list.
		closeScreen(AlbumListScreen.class);
	}
}
