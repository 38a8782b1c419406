/*
 * Sorts Map entries from Integer to DogMarkerTracker by the fields of their values. In both
 * directions, entries with markerMode 23 come before all others. When ascending, mode 1 comes
 * next, and the rest are ordered by sequence with the higher sequence first, ties broken by label
 * through AppUtils.compareSearchStrings. When descending, entries are ordered by markerMode, lower
 * first; modes 3 and 4 act as one group ordered by label, and any other pair with equal modes is
 * also ordered by label.
 */
package app.dialog;

import app.common.AppUtils;
import app.model.DogMarkerTracker;

import java.util.Comparator;
import java.util.Map;

public class RouteEntryComparator<E> implements Comparator {
	public boolean ascending;
	public RouteEntryComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		// Elements that are not Map.Entry objects with DogMarkerTracker values fail this cast with
		// a ClassCastException.
		Map.Entry<Integer, DogMarkerTracker> e1 = (Map.Entry<Integer, DogMarkerTracker>)obj1;
		Map.Entry<Integer, DogMarkerTracker> e2 = (Map.Entry<Integer, DogMarkerTracker>)obj2;
		if(ascending) {
			if(e1.getValue().markerMode == 23 && e2.getValue().markerMode != 23) {
				return -1;
			} else if(e2.getValue().markerMode == 23 && e1.getValue().markerMode != 23) {
				return 1;
			} else if (e1.getValue().markerMode == 1 && e2.getValue().markerMode != 1) {
				return -1;
			} else if (e2.getValue().markerMode == 1 && e1.getValue().markerMode != 1) {
				return 1;
			} else {
				// The result is -1 when e1's sequence is higher, 1 when it is lower, and the label
				// comparison when they are equal. For example, sequences 5 and 2 return -1, so 5
				// sorts first.
				int val = -1;
				if(e1.getValue().sequence <= e2.getValue().sequence) val = 0;
				if(e1.getValue().sequence < e2.getValue().sequence) val = 1;
				if(e1.getValue().sequence == e2.getValue().sequence) val = AppUtils.compareSearchStrings(e1.getValue().label, e2.getValue().label);
				return val;
			}
		} else {
			if(e1.getValue().markerMode == 23 && e2.getValue().markerMode != 23) {
				return -1;
			} else if(e2.getValue().markerMode == 23 && e1.getValue().markerMode != 23) {
				return 1;
			} else if (e1.getValue().markerMode == 3 || e1.getValue().markerMode == 4) {
				// Modes 3 and 4 are ordered among themselves by label, and by mode against others
				if (e2.getValue().markerMode == 3 || e2.getValue().markerMode == 4) {
					return AppUtils.compareSearchStrings(e1.getValue().label, e2.getValue().label);
				} else {
					// Equal modes cannot reach this line, because e2 is outside the 3/4 group. For
					// example, e1 mode 3 against e2 mode 5 returns -1.
					return e1.getValue().markerMode < e2.getValue().markerMode ? -1 : 1;
				}
			} else {
				// The lower mode sorts first and equal modes fall back to label. If e1 has the
				// higher mode, the result is 1.
				int val = 0;
				if(e1.getValue().markerMode == e2.getValue().markerMode) val = AppUtils.compareSearchStrings(e1.getValue().label, e2.getValue().label);
				if(e1.getValue().markerMode < e2.getValue().markerMode) val = -1;
				if(e1.getValue().markerMode > e2.getValue().markerMode) val = 1;
				return val;
			}
		}
	}
}
