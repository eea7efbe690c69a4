/*
 * Narrows a loosely typed list to the elements of one class, in their original order.
 */
package com.pv.twonkybeam.common;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /**
     * @return the elements of the list that are instances of the type, in their order.
     */
    public static <T> ArrayList<T> filterByType(Class<T> type, List<?> list) {
        ArrayList<T> result = new ArrayList<T>();
        // A null list gives an empty list, so the result is never null.
        if (list != null) {
            for (Object element : list) {
                // isInstance is false for null elements, so nulls are always left out.
                if (type.isInstance(element)) {
                    result.add(type.cast(element));
                }
            }
        }
        return result;
    }
}
