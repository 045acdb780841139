/*
 * Shows the photos of one dated entry in a three-column grid and lets the user add photos, delete
 * them or choose a cover. The photos list holds the media images from the entry's day, plus the
 * photos in newPhotos, minus the ones in savedPhotos; the entry map keeps the path of the file
 * that stores both lists under "l". mode decides what each bottom button does (0 browse, 1 select
 * photos to delete, 2 pick a cover), and setMode rewrites the labels, where alpha 0.5 marks a
 * disabled button. attach builds the views and loads the photos, and onShow then fills the labels
 * and adds the grid.
 */
package com.minetro.annie;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumScreen extends OverlayScreen {
	
	/**
	 * In modes 1 and 2, back returns to browse mode and counts as handled; in mode 0 it returns
	 * false so the caller handles it.
	 */
	@Override
	boolean consumesBack() {
		switch (mode) {
		case 1:
		case 2:
			
			setMode(0);
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns 0 unless the entry's "t" value is 1; then 2 when its "a" value is at least 100, else
	 * 1. Action 0 leaves the top-right action blank, 1 offers delete, 2 offers edit.
	 */
	int getEditAction() {
		if ((((Integer) albumData.get("t")).intValue() == 1)) {
			return (((Integer) albumData.get("a")).intValue() >= 100) ? 2 : 1;
		}
		
		return 0;
	}
	
	/**
	 * A photo that the album added is dropped from newPhotos, while a photo that came from the
	 * day's images is recorded in savedPhotos so that loadAlbum leaves it out. Every lookup runs
	 * before removeIndices changes photos. When the last photo goes and a cover exists, the cover
	 * image is deleted as well.
	 */
	void deleteSelected() {
		int numSelected = selectedIndexes.size();
		
		if (numSelected == 0) {
			return;
		}
		
		for (int i = 0; (i < numSelected); i++) {
			Object photoData[] = photos.get(selectedIndexes.get(i).intValue());
			int index = AnniversaryManager.indexOfKey(photoData, newPhotos);
			
			if (index >= 0) {
				newPhotos.remove(index);
			} else if (AnniversaryManager.indexOfKey(photoData, savedPhotos) < 0) {
				savedPhotos.add(photoData);
			}
		}
		
		ViewUtils.removeIndices(photos, selectedIndexes);
		
		if (photos.size() < 1 && albumData.get("o") != null) {
			AnniversaryManager.deleteBackgroundImage(albumData, false);
		}
		
		saveAlbum();
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		setMode(0);
	}
	
	// Writes the album's added and excluded photos to its file, or removes the file when both lists are empty
	void saveAlbum() {
		if (newPhotos.size() > 0 || savedPhotos.size() > 0) {
			String path = (String) albumData.get("l");
			
			// On the first save a new unique file under Albums is created, and its path is stored
			// under "l" after the write.
			if (path == null) {
				path = AnniversaryManager.createUniqueFile("Albums", "A");
			}
			
			Map saveData = new HashMap();
			saveData.put("n", newPhotos);
			saveData.put("s", savedPhotos);
			ViewUtils.saveObjectFile(saveData, path);
			albumData.put("l", path);
			
		} else {
			String path = (String) albumData.get("l");
			
			if (path != null) {
				new File(path).delete();
				albumData.remove("l");
			}
			
		}
		
		// Runs on both branches, because "l" may have been added to or removed from the entry map.
		AnniversaryManager.saveDataDaysAsync();
	}
	
	void closeAfterDelete() {
		((PassLockScreen) findScreen(PassLockScreen.class)).notifyDataChanged();
		goBack();
	}
	
	/**
	 * Rebuilds photos from scratch. It takes every media image whose day matches albumDay, appends
	 * the newPhotos entries whose files still exist, and then removes the first photo with the
	 * same key as each existing savedPhotos entry. If no stored file exists, both lists start
	 * empty.
	 */
	void loadAlbum() {
		photos = new ArrayList<Object[]>();
		
		for (int i = 0, n = AnniversaryManager.mediaImages.size(); (i < n); i++) {
			Object photoData[] = AnniversaryManager.mediaImages.get(i);
			long timestamp = ((Long) photoData[1]).longValue();
			// Whole days since baseTime; for example, a timestamp 90,000,000 ms after baseTime is
			// day 1.
			long photoDay = ((timestamp - AnniversaryManager.baseTime) / 86400000L);
			
			if (photoDay == albumDay) {
				photos.add(photoData);
			}
		}
		
		Map importData = null;
		String path = (String) albumData.get("l");
		
		if (path != null) {
			importData = (Map) ViewUtils.loadObject(path);
		}
		
		List deletes = new ArrayList();
		
		if (importData != null) {
			newPhotos = (List) importData.get("n");
			savedPhotos = (List) importData.get("s");
			
			for (int i = 0, n = newPhotos.size(); (i < n); i++) {
				Object photoData[] = newPhotos.get(i);
				
				if (ViewUtils.fileExists((String) photoData[0])) {
					photos.add(newPhotos.get(i));
				} else {
					deletes.add(photoData);
				}
			}
			
			for (int i = 0, n = savedPhotos.size(); (i < n); i++) {
				Object photoData[] = savedPhotos.get(i);
				
				if (ViewUtils.fileExists((String) photoData[0])) {
					
					for (int j = 0, jn = photos.size(); (j < jn); j++) {
						
						if (AnniversaryManager.isSameKey(photoData, photos.get(j))) {
							photos.remove(j);
							break;
						}
					}
					
				} else {
					deletes.add(photoData);
				}
			}
			
			// Sorting happens only when a file was loaded; otherwise the day's images keep their
			// mediaImages order.
			sortPhotos();
			
			// Entries whose files are gone are purged after both loops, so neither list changes
			// while it is being iterated, and the trimmed lists are saved again.
			if (deletes.size() > 0) {
				newPhotos.removeAll(deletes);
				savedPhotos.removeAll(deletes);
				saveAlbum();
			}
			
		} else {
			newPhotos = new ArrayList<Object[]>();
			savedPhotos = new ArrayList<Object[]>();
		}
	}
	
	// Mode 0 browses the album, 1 selects photos to delete, 2 picks a cover photo
	void setMode(int newMode) {
		mode = newMode;
		
		switch (mode) {
		case 0:
			{
				// In this branch numSelected holds the total photo count. COVER is enabled when
				// photos exist or a cover is already set, and DEL PHOTOS only when photos exist.
				int numSelected = photos.size();
				int editAction = getEditAction();
				String coverPath = (String) albumData.get("o");
				ViewUtils.setTextById(layout, 100, AnniversaryManager.formatDate(Long.valueOf(albumTime), true, premium), 1);
				ViewUtils.setTextById(layout, 110, ((editAction == 0) ? "" : ((editAction == 1) ? resolveText("DELETE") : resolveText("EDIT"))), 2);
				ViewUtils.setTextById(layout, 120, resolveText("ADD PHOTOS"), 0);
				ViewUtils.setTextById(layout, 130, resolveText("COVER"), 1).setAlpha((numSelected <= 0 && (coverPath == null || coverPath.length() <= 0)) ? 0.5f : 1);
				ViewUtils.setTextById(layout, 140, resolveText("DEL PHOTOS"), 2).setAlpha((numSelected > 0) ? 1 : 0.5f);
				ViewUtils.setViewAlpha(layout, 200, 1);
				// With the selection empty, updateCell hides the check overlay and restores full
				// thumbnail opacity on each existing grid child.
				selectedIndexes.clear();
				
				for (int i = 0, n = photos.size(); (i < n); i++) {
					ViewGroup view = (ViewGroup) (grid.getChildAt(i));
					
					if (view != null) {
						updateCell(view, i);
					}
					
				}
				
				return;
			}
		case 1:
			ViewUtils.setTextById(layout, 100, resolveText("SELECT PHOTOS TO DELETE"), 1);
			ViewUtils.setTextById(layout, 110, "", 2);
			ViewUtils.setTextById(layout, 120, resolveText("CANCEL"), 0);
			ViewUtils.setTextById(layout, 130, "", 1);
			// DELETE starts dimmed; the mode 1 click does not check this alpha, but deleteSelected
			// returns early when nothing is selected.
			ViewUtils.setTextById(layout, 140, resolveText("DELETE"), 2).setAlpha(0.5f);
			// Hiding the back arrow also disables the back button, because onButtonClick checks
			// its alpha.
			ViewUtils.setViewAlpha(layout, 200, 0);
			return;
		case 2:
			{
				String coverPath = (String) albumData.get("o");
				ViewUtils.setTextById(layout, 100, resolveText("SELECT A COVER PHOTO"), 1);
				ViewUtils.setTextById(layout, 110, "", 2);
				ViewUtils.setTextById(layout, 120, resolveText("CANCEL"), 0);
				ViewUtils.setTextById(layout, 130, "", 1);
				ViewUtils.setTextById(layout, 140, resolveText("CLEAR COVER"), 2).setAlpha((coverPath == null || coverPath.length() <= 0) ? 0.5f : 1);
				ViewUtils.setViewAlpha(layout, 200, 0);
				return;
			}
		default:
			return;
		}
	}
	
	/**
	 * Id 500 is the delete dialog opened for edit action 1; any answer other than the localized
	 * Cancel goes to renameAlbum behind a waiting indicator.
	 */
	@Override
	void onResult(int i, final String str) {
		if (!str.equals(resolveText("Cancel"))) {
			
			switch (i) {
			case 500:
				showWaiter(new Runnable() {
					
					@Override
					public void run() {
						renameAlbum(str);
					}
				});
				break;
			}
		}
	}
	
	/**
	 * Ids 10 and 20 are the top-bar buttons, 30, 40 and 50 are the left, middle and right thirds
	 * of the bottom menu, and 310 is any grid cell. Menu actions check the alpha of their labels,
	 * so a label at 0.5 acts as disabled.
	 */
	@Override
	void onButtonClick(View src) {
		switch (src.getId()) {
		case 10:
			
			if (layout.findViewById(200).getAlpha() > 0) {
				goBack();
			}
			break;
		case 20:
			
			if (mode == 0) {
				switch (getEditAction()) {
				case 1:
					AnniversaryManager.showDeleteDialog(this, albumData, 500);
					break;
				case 2:
					pushScreen(AlternateScreen.class, Transition.RIGHT, albumData);
					break;
				}
			}
			break;
		case 30:
			
			switch (mode) {
			case 0:
				pushScreen(DayPhotoScreen.class, Transition.BOTTOM, new Object[] { photos, null, Long.valueOf(albumDay) });
				break;
			case 1:
			case 2:
				setMode(0);
				break;
			}
			break;
		case 40:
			
			switch (mode) {
			case 0:
				
				if (layout.findViewById(130).getAlpha() == 1) {
					setMode(2);
				}
				break;
			}
			break;
		case 50:
			
			switch (mode) {
			case 0:
				
				if (layout.findViewById(140).getAlpha() == 1) {
					setMode(1);
				}
				break;
			case 1:
				deleteSelected();
				break;
			case 2:
				
				if (layout.findViewById(140).getAlpha() == 1) {
					AnniversaryManager.deleteBackgroundImage(albumData, true);
					showMessage(0, resolveText("Cover Cleared"), null, null);
					setMode(0);
				}
				break;
			}
			break;
		case 310:
			
			{
				ViewGroup baseView = (ViewGroup) src.getParent();
				// The position comes from the parent cell's id, which GridAdapter sets.
				int index = baseView.getId() - 1000000;
				
				switch (mode) {
				case 0:
				case 2:
					
					{
						ImageView photoView = (ImageView) baseView.findViewById(300);
						float bounds[] = ViewUtils.relativeBounds(photoView, layout, null);
						
						if (bounds != null) {
							// Browse mode opens ChoicePopup and cover mode opens ActionPopup, each
							// with the list, the index, the thumbnail's bounds relative to the
							// layout and the entry; nothing opens if no bounds are returned.
							pushScreen((mode == 0) ? ChoicePopup.class : ActionPopup.class, Transition.CUSTOM, new Object[] { photos, Integer.valueOf(index), bounds, albumData });
						}
						break;
					}
				case 1:
					{
						
						if (selectedIndexes.contains(index)) {
							// remove needs an Integer object here, because remove(int) would
							// remove by list position instead of by value.
							selectedIndexes.remove(Integer.valueOf(index));
						} else {
							selectedIndexes.add(Integer.valueOf(index));
						}
						
						updateCell(baseView, index);
						int numSelected = selectedIndexes.size();
						// The label shows the count, for example DELETE (3), and is enabled only
						// while at least one photo is selected.
						ViewUtils.setTextById(layout, 140, resolveText("DELETE") + ((numSelected > 0) ? ((" (" + numSelected) + ")") : ""), 2).setAlpha((numSelected > 0) ? 1 : 0.5f);
						break;
					}
				}
				
				return;
			}
		default:
			break;
		}
	}
	
	void updateCell(ViewGroup rowView, int index) {
		boolean isSelected = selectedIndexes.contains(index);
		ViewUtils.setViewAlpha(rowView, 320, isSelected ? 1 : 0);
		ViewUtils.setViewAlpha(rowView, 300, isSelected ? 0.5f : 1);
	}
	
	/**
	 * Runs from the runnable passed to showWaiter. The lock screen's rows reload only when
	 * handleEntryChoice reports a change, and after the waiter is dismissed the lock screen is
	 * notified and this screen closes.
	 */
	void renameAlbum(String newName) {
		PassLockScreen lockScreen = (PassLockScreen) findScreen(PassLockScreen.class);
		boolean changed = AnniversaryManager.handleEntryChoice(newName, albumData);
		
		if (changed) {
			lockScreen.loadRows();
		}
		
		dismissWaiter(new Runnable() {
			
			@Override
			public void run() {
				closeAfterDelete();
			}
		});
	}
	
	/**
	 * A chosen photo that was excluded is removed from savedPhotos; otherwise it joins newPhotos
	 * unless already there. It is also added to photos when missing. After the oldest-first sort,
	 * if no cover exists or the album was empty before, the first photo's image becomes the cover.
	 */
	void addPhotos(Set chosen) {
		boolean noPhotos = (photos.size() < 1);
		List chosenList = new ArrayList(chosen);
		
		for (int i = 0, n = chosenList.size(); (i < n); i++) {
			Object photoData[] = (Object[]) chosenList.get(i);
			int index = AnniversaryManager.indexOfKey(photoData, savedPhotos);
			
			if (index >= 0) {
				savedPhotos.remove(index);
			} else if (AnniversaryManager.indexOfKey(photoData, newPhotos) < 0) {
				newPhotos.add(photoData);
			}
			
			index = AnniversaryManager.indexOfKey(photoData, photos);
			
			if (index < 0) {
				photos.add(photoData);
			}
		}
		
		sortPhotos();
		
		if (!(albumData.get("o") != null) || noPhotos) {
			albumData.put("o", AnniversaryManager.saveBitmapToFile((String) photos.get(0)[0], null));
		}
		
		saveAlbum();
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		setMode(0);
	}
	
	void reloadGrid() {
		loadAlbum();
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Orders photos oldest first by the Long timestamp at index 1; Collections.sort is stable, so
	 * equal timestamps keep their order.
	 */
	void sortPhotos() {
		Collections.sort(photos, new Comparator() {
			
			public int compareByDate(Object[] data1, Object[] data2) {
				return ((Long) data1[1]).compareTo((Long) data2[1]);
			}
			
			@Override
			public int compare(Object data1, Object data2) {
				return compareByDate((Object[]) data1, (Object[]) data2);
			}
		});
	}
	
	/**
	 * Fills the fields that the adapter and onShow rely on, so it must run first. For width 1080,
	 * cellSize is 360, thumbSize 180, checkSize 60 and checkOffset 360 - 20 - 30 = 310.
	 */
	@Override
	void attach() {
		super.attach();
		albumData = AnniversaryManager.findEntry((Map) data);
		selectedIndexes = new ArrayList<Integer>();
		todayDay = (((ViewUtils.getNowCalendar().getTimeInMillis() - AnniversaryManager.baseTime) / 86400000L));
		albumTime = ((Long) albumData.get("e")).longValue();
		albumDay = (albumTime / 86400000L);
		cellSize = (width / 3);
		thumbSize = (cellSize / 2);
		checkSize = (cellSize / 6);
		checkOffset = ((cellSize - checkSize / 3) - checkSize / 2);
		premium = (AnniversaryManager.getLunarMode() == 2 || AnniversaryManager.isLunarNamedDay(albumData));
		loadAlbum();
		int topHeight = AnniversaryManager.iconSize;
		int txOffset = topHeight / 2;
		float labelH1 = AnniversaryManager.labelSize * 1.2f;
		int bottomHeight = AnniversaryManager.iconSize;
		int smallGap = AnniversaryManager.smallSize;
		layout.setBackgroundColor(themeColor(11));
		ViewUtils.addColorPanel(layout, 0, 0, width, AnniversaryManager.iconSize, themeColor(2));
		ViewUtils.addTextNoSize(layout, "", width / 2, (topHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(4), 1).setId(100);
		ViewUtils.addTintedImage(layout, R.drawable.back, txOffset * 0.75f, txOffset, txOffset, themeColor(3)).setId(200);
		ViewUtils.addButton(layout, 10, 0, 0, topHeight, topHeight, 0, this, false);
		ViewUtils.addTextNoSize(layout, "", width - smallGap * 0.75f, (topHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(3), 2).setId(110);
		ViewUtils.addButton(layout, 20, width - topHeight * 2, 0, topHeight * 2, topHeight, 0, this, false);
		ViewGroup infoView = ViewUtils.addColorPanel(layout, 0, topHeight, width, (AnniversaryManager.cardHeight - topHeight), themeColor(2));
		TextView labelView1 = ViewUtils.addTextFull(infoView, "", width / 2, 0, width * 0.9f, labelH1, 1.5f, themeColor(5), 1);
		labelView1.setHeight((int)(labelH1 * AnniversaryManager.fontScale * 1.5f));
		labelView1.setId(150);
		ViewUtils.addTextNoSize(infoView, "", width / 2, 0, AnniversaryManager.smallTextSize, themeColor(6), 1).setId(160);
		grid = new GridView(activity);
		// Stretch mode 2 is GridView.STRETCH_COLUMN_WIDTH. The grid is only configured here and is
		// added to the layout in onShow.
		grid.setStretchMode(2);
		grid.setSelector(new ColorDrawable(0));
		grid.setColumnWidth(cellSize);
		grid.setHorizontalSpacing(1);
		grid.setAdapter(new GridAdapter());
		grid.setVerticalSpacing(1);
		grid.setY(AnniversaryManager.cardHeight);
		grid.setNumColumns(3);
		ViewGroup menuView = ViewUtils.addColorPanel(layout, 0, height - bottomHeight, width, bottomHeight, themeColor(10));
		ViewUtils.addTextNoSize(menuView, "", smallGap, (bottomHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 0).setId(120);
		ViewUtils.addTextNoSize(menuView, "", width / 2, (bottomHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 1).setId(130);
		ViewUtils.addTextNoSize(menuView, "", width - smallGap, (bottomHeight - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 2).setId(140);
		ViewUtils.addButton(menuView, 30, 0, 0, width / 3, bottomHeight, 0, this, false);
		ViewUtils.addButton(menuView, 40, width / 3, 0, width / 3, bottomHeight, 0, this, false);
		ViewUtils.addButton(menuView, 50, (width * 2) / 3, 0, width / 3, bottomHeight, 0, this, false);
		setMode(0);
	}
	
	/**
	 * The title is raised by 3.4 label sizes instead of 2.5 when a second label exists, and the
	 * second label sits at the middle of the card area. The grid is added only once. A return in
	 * cover mode falls back to browse mode.
	 */
	@Override
	void onShow() {
		String labels[] = AnniversaryManager.getEventLabels(albumData);
		View labelView1 = layout.findViewById(150);
		labelView1.setY(((AnniversaryManager.cardHeight - AnniversaryManager.iconSize) - ((labels[1].length() == 0) ? 2.5f : 3.4f) * AnniversaryManager.labelSize) / 2);
		layout.findViewById(160).setY((AnniversaryManager.cardHeight - AnniversaryManager.iconSize) / 2);
		ViewUtils.setTextById(layout, 150, labels[0], 1);
		ViewUtils.setTextById(layout, 160, labels[1], 1);
		
		if (grid.getParent() != layout) {
			layout.addView(grid, width, height - AnniversaryManager.iconSize - AnniversaryManager.cardHeight);
		}
		
		if (mode == 2) {
			setMode(0);
		}
	}
	
	@Override
	void refresh() {
	}
	/**
	 * Each square cell holds a cropped thumbnail (id 300), a full-cell button (310) and a
	 * half-transparent black overlay with a check mark (320) that shows for selected cells. A
	 * recycled cell keeps its views; only its id, its overlay and its image change.
	 */
	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return photos.size();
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
			View view = convertView;
			RelativeLayout baseView = (RelativeLayout) view;
			ImageView thumbView;
			
			if (baseView == null) {
				baseView = new RelativeLayout(activity);
				thumbView = new ImageView(activity);
				thumbView.setLayerType(2, null);
				thumbView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
				thumbView.setId(300);
				baseView.addView(thumbView, cellSize, cellSize);
				ViewUtils.addButton(baseView, 310, 0, 0, cellSize, cellSize, 0, AlbumScreen.this, false);
				ViewGroup overlayView = ViewUtils.addColorPanel(baseView, 0, 0, cellSize, cellSize, 0x80000000);
				ViewUtils.addResourceImage(overlayView, R.drawable.check, checkOffset, checkOffset, checkSize);
				overlayView.setId(320);
			}
			
			thumbView = (ImageView) baseView.findViewById(300);
			
			// Each cell's id is 1000000 plus its position; a changed id means the cell was recycled
			if (baseView.getId() != 1000000 + position) {
				// Hiding the thumbnail keeps the earlier photo from showing in a reused cell.
				thumbView.setAlpha(0f);
				baseView.setId(1000000 + position);
			}
			
			ViewUtils.setViewAlpha(baseView, 320, selectedIndexes.contains(Integer.valueOf(position)) ? 1 : 0);
			ImageLoader.display(thumbView, (String) photos.get(position)[0], thumbSize, thumbSize, 1);
			return baseView;
		}
	}
	/**
	 * Keys read from this map: "e" time, "l" album file path, "o" cover path, and "t" and "a" for
	 * the edit action.
	 */
	Map albumData;
	boolean premium;
	long todayDay;
	long albumTime;
	long albumDay;
	int mode;
	int cellSize;
	int thumbSize;
	int checkSize;
	int checkOffset;
	GridView grid;
	List<Object[]> photos;
	List<Object[]> newPhotos;
	List<Object[]> savedPhotos;
	/**
	 * Positions in photos chosen in mode 1; the list is cleared whenever browse mode is entered.
	 */
	List<Integer> selectedIndexes;
}
