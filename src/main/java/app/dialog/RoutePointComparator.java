/*
 * Applies the same ordering as RouteEntryComparator directly to DogMarkerTracker objects, but with
 * no mode 23 rule. When ascending, mode 1 comes first, then the higher sequence, then the label
 * via AppUtils.compareSearchStrings. When descending, trackers are ordered by markerMode, with
 * modes 3 and 4 grouped and ordered by label.
 */
package app.dialog;

import app.common.AppUtils;
import app.model.DogMarkerTracker;

import java.util.Comparator;

public class RoutePointComparator<E> implements Comparator {
	public boolean ascending;

	public RoutePointComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		DogMarkerTracker e1 = (DogMarkerTracker)arg0;
		DogMarkerTracker e2 = (DogMarkerTracker)arg1;
		if(ascending) {
			if(e1.markerMode == 1 && e2.markerMode != 1) {
				return -1;
			} else if(e2.markerMode == 1 && e1.markerMode != 1) {
				return 1;
			} else {
				// A higher sequence on e1 returns -1, so for example sequence 7 sorts before 2.
				int val = -1;
				if(e1.sequence <= e2.sequence) val = 0;
				if(e1.sequence < e2.sequence) val = 1;
				if(e1.sequence == e2.sequence) val = AppUtils.compareSearchStrings(e1.label, e2.label);
				return val;
			}
		} else {
			if(e1.markerMode == 3 || e1.markerMode == 4) {
				// Modes 3 and 4 compare by label among themselves and by mode against others
				if (e2.markerMode == 3 || e2.markerMode == 4) {
					return AppUtils.compareSearchStrings(e1.label, e2.label);
				} else {
					// This never returns 0 here, because e2's mode is neither 3 nor 4.
					return Integer.compare(e1.markerMode, e2.markerMode);
				}
			} else {
				// The lower mode sorts first and equal modes compare by label.
				int val = 0;
				if(e1.markerMode == e2.markerMode) val = AppUtils.compareSearchStrings(e1.label, e2.label);
				if(e1.markerMode < e2.markerMode) val = -1;
				if(e1.markerMode > e2.markerMode) val = 1;
				return val;
			}
		}
	}
}
