/*
 * Holds resource ids for the six slots of a tablet storage row, with one array per kind of view,
 * indexed by slot 0 to 5. getTabletView reads the same index from every array, so an entry's
 * position must match its slot across all arrays. Each array needs as many entries as the widest
 * row layout has slots.
 */
package com.dravatix.library.windowmanager.adapter;

import com.dravatix.hanlife.phone.R;

public class StorageItemView {
	public static int [] cover_group = {
		R.id.layout1main,
		R.id.layout2main,
		R.id.layout3main,
		R.id.layout4main,
		R.id.layout5main,
		R.id.layout6main,
	};
	
	public static int [] sb_group = {
		R.id.layout1sb,
		R.id.layout2sb,
		R.id.layout3sb,
		R.id.layout4sb,
		R.id.layout5sb,
		R.id.layout6sb,
	};
	
	public static int [] percentageText_group = {
		R.id.layout1percentageText,
		R.id.layout2percentageText,
		R.id.layout3percentageText,
		R.id.layout4percentageText,
		R.id.layout5percentageText,
		R.id.layout6percentageText,
	};
	
	public static int [] pb_group = {
		R.id.layout1pb,
		R.id.layout2pb,
		R.id.layout3pb,
		R.id.layout4pb,
		R.id.layout5pb,
		R.id.layout6pb,
	};
	
	public static int [] redownload_group = {
		R.id.layout1redownload,
		R.id.layout2redownload,
		R.id.layout3redownload,
		R.id.layout4redownload,
		R.id.layout5redownload,
		R.id.layout6redownload,
	};
	
	public static int [] delete_group = {
		R.id.layout_all_delete_1,
		R.id.layout_all_delete_2,
		R.id.layout_all_delete_3,
		R.id.layout_all_delete_4,
		R.id.layout_all_delete_5,
		R.id.layout_all_delete_6,
	};
	
	public static int [] installingText_group = {
		R.id.layout1installingText,
		R.id.layout2installingText,
		R.id.layout3installingText,
		R.id.layout4installingText,
		R.id.layout5installingText,
		R.id.layout6installingText,
	};
	
	/**
	 * Background layouts that getTabletView clears for slots that have no issue.
	 */
	public static int [] default_cover_group = {
		R.id.defaultview1,
		R.id.defaultview2,
		R.id.defaultview3,
		R.id.defaultview4,
		R.id.defaultview5,
		R.id.defaultview6,
	};
}
