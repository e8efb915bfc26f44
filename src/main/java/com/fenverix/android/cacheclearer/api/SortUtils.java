/*
 * Shifts each app left past the earlier ones the comparator ranks strictly greater. Equal apps are
 * never passed, so ties keep their input order.
 */
package com.fenverix.android.cacheclearer.api;

import com.fenverix.android.cacheclearer.bean.App;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders app lists in place with a stable insertion sort.
 */
public class SortUtils {

	public static void sort(ArrayList<App> apps, Comparator<? super App> comparator){
		for(int i=1; i<apps.size(); i++){
			App app=apps.get(i);
			int j=i;
			while(j>0 && comparator.compare(apps.get(j-1), app)>0){
				apps.set(j, apps.get(j-1));
				j--;
			}
			apps.set(j, app);
		}
	}
}
