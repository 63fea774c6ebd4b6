/*
 * Loads line-based word lists from asset files and hands out their lines one at a time, either at
 * random or cycling in order. Each Entries object reads its file on the first initEntries call,
 * optionally keeping only the lines a filter accepts. It keeps a cursor that getItemByRandom and
 * getItemByOrder move. initEntries must succeed before either getter returns anything but null,
 * and clearEntries returns the object to that unloaded state.
 */
package com.youku.shamigui.ui.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class RIContainer {
	
	
	public final static int TYPE_UNKNOWN = -1;
	public final static int TYPE_ASSERTS = 0;
	public final static int TYPE_RESOURCES = 1;
	
	/**
	 * Static instances, one per asset file, so their loaded lines and cursors are shared by every
	 * caller until clearEntries.
	 */
	public static Entries sEntriesEdit = new Entries(TYPE_ASSERTS, "entries_edit");
	public static Entries sEntriesActors = new Entries(TYPE_ASSERTS, "entries_produce_actors");
	public static Entries sEntriesOthers = new Entries(TYPE_ASSERTS, "entries_produce_others");

	
    public interface IEntriesFilter {
        boolean onFilter(String item);
    }
    
	public static class Entries {
		private String[] sEntries = null;
		private int sEntriesLength = 0;
		private int sEntriesLastItem = -1;

		private int mType = TYPE_UNKNOWN;
		private String mFileName = null;
		
		/**
		 * @param type
		 * 		TYPE_ASSERTS, TYPE_RESOURCES
		 * @param name
		 * 		string resource name or asset filename
		 */
		public Entries(int type, String name) {
			mType = type;
			mFileName = name;
		}

		public boolean initEntries(Context context, IEntriesFilter filter) {
			boolean rt = false;
			switch (mType) {
			case TYPE_ASSERTS:
				rt = initEntriesFromAsserts(context, mFileName, filter);
				break;
				
			case TYPE_RESOURCES:
				rt = initEntriesFromResoures(context, mFileName, filter);
				break;
				
			case TYPE_UNKNOWN:
			default:
					
				break;
				
			}
			return rt;
		}

		public boolean initEntries(Context context) {
			return initEntries(context, null);
		}
		
		public boolean initEntriesFromResoures(Context context, String name, IEntriesFilter filter) {
			return false;
		}
		
		/**
		 * Reads the file only while nothing is loaded. A later call keeps the cached lines and
		 * just moves the cursor to the last index, so the next getItemByOrder starts again at
		 * index 0.
		 */
		public boolean initEntriesFromAsserts(Context context, String name, IEntriesFilter filter) {
			boolean rt = false;
			if (sEntries == null) {
				try {
					AssetManager assets = context.getAssets();
					InputStream inputStream = assets.open(name);
					sEntries = getStringList(inputStream);
					if (filter != null) {
						List<String> result = new LinkedList<String>();
						for (String title : sEntries) {
							if (filter.onFilter(title)) {
								result.add(title);
							}
						}
						// If the filter rejects every line the list is dropped, so the method
						// reports false, the same as for an empty file.
						if (result.size() > 0) {
							sEntries = result.toArray(new String[result.size()]);
							sEntriesLength = result.size();
						} else {
							sEntries = null;
							sEntriesLength = 0;
						}
						
					}
					
					// Places the cursor on the last line, replacing any start set in
					// getStringList; for a 5-line file this gives 4, and the first getItemByOrder
					// wraps to 0.
					sEntriesLastItem = sEntriesLength - 1;
					rt = true;
				} catch (Exception e) {
				}
				// An exception from opening or reading leaves rt false. An empty file leaves rt
				// true only until this check finds no lines.
				rt = rt && (sEntries != null);
				
			} else {
				sEntriesLastItem = sEntriesLength - 1;
				rt = true;
			}
			return rt;
		}

		private String[] getStringList(InputStream inputStream) {
			String line; // 用来保存每行读取的内容
			String[] strings = null;
			BufferedReader reader = null;
			try {
				List<String> sl = new LinkedList<String>();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				// 存入
				while ((line = reader.readLine()) != null) {
					sl.add(line);
				}
				// Sets the length field as a side effect, which the caller depends on when no
				// filter is given.
				sEntriesLength = sl.size();
				
				if (sEntriesLength > 0) {
					strings = sl.toArray(new String[sEntriesLength]);
					sEntriesLastItem = (int) ((Math.random() * sEntriesLength));
				}
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			return strings;
		}

		public void clearEntries() {
			sEntries = null;
			sEntriesLength = 0;
			sEntriesLastItem = -1;
			
		}
		
		public String getItemByRandom() {
			String rt = null;
			// A cursor of -1 after clearEntries makes both getters return null until initEntries
			// runs again.
			if (sEntries != null && sEntriesLength > 0 && sEntriesLastItem >=0) {
				// Math.random is below 1, so the product stays under the length; the clamp only
				// guards the boundary.
				sEntriesLastItem = (int) ((Math.random() * sEntriesLength));
				if (sEntriesLastItem >= sEntriesLength) {
					sEntriesLastItem = sEntriesLength - 1;
				}
				rt = sEntries[sEntriesLastItem];
			} 
			return rt;
		}
		
		public String getItemByOrder() {
			String rt = null;
			if (sEntries != null && sEntriesLength > 0 && sEntriesLastItem >=0) {
				sEntriesLastItem++;
				// Wraps past the end: with 3 lines and the cursor on 2, the next item is index 0.
				if (sEntriesLastItem >= sEntriesLength) {
					sEntriesLastItem = 0;
				}
				rt = sEntries[sEntriesLastItem];
			} 
			return rt;
		}
	}
}
