package com.dordaren.msmconectado.api2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * Ordena los elementos de un JSONArray.
 */
public class JsonArraySorter {

    /**
     * Devuelve un JSONArray nuevo con los elementos de array ordenados por comparator.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray sort(JSONArray array, Comparator comparator) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        Collections.sort(list, comparator);
        return new JSONArray(list);
    }
}
