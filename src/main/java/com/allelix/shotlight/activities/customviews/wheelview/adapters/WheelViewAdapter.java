package com.allelix.shotlight.activities.customviews.wheelview.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter interface for wheel view.
 */
public interface WheelViewAdapter {
	
	/**
	 * Gets items count
	 * 
	 * @return the count of wheel items
	 */
	int getItemsCount();
	
	/**
	 * Get a View that displays an item at specified position in the data set.
	 *
	 * @param index the item index
	 * @param recycled the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the wheel item View.
	 */
	View getItem(int index, View recycled, ViewGroup parent);
	
	/**
	 * Get a View that displays the empty item to use if there no any values.
	 *
	 * @param recycled the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the empty item View.
	 */
	View getEmptyItem(View recycled, ViewGroup parent);
	
	/**
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 *
	 * @param observer the observer.
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
 	 * Unregister an observer that has previously been registered with this
 	 * adapter via {@link #registerDataSetObserver}.
	 * 
 	 * @param observer the object to unregister.
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
