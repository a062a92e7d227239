/*
 * View-holder helper for list adapters. It caches child views by id in a SparseArray kept as the
 * row view's tag, so findViewById runs once per id for each row view. The tag must be unset or
 * already such an array, or the cast fails. An id that is not found is cached as null and searched
 * for again on the next call.
 */
package net.ib.autalk.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T getCachedView(View convertView, int viewId) {
		SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			convertView.setTag(viewHolder);
		}
		View childView = viewHolder.get(viewId);
		if (childView == null) {
			childView = convertView.findViewById(viewId);
			viewHolder.put(viewId, childView);
		}
		return (T) childView;
	}
}
