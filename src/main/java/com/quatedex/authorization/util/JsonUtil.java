/*
 * Thin wrappers over json-lib that convert beans, collections and JSON text in both directions.
 * reflect rebuilds a parsed JSON tree from plain Java types: objects become HashMaps and arrays
 * become ArrayLists, recursively at every depth. Leaf values are copied exactly as json-lib
 * returns them.
 */
package com.quatedex.authorization.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JsonUtil {

    /**
     * Overload choice is made at compile time: a Collection whose static type is Object comes
     * here, not to toStr(Collection).
     */
    public static String toStr(Object obj) {
        return JSONObject.fromObject(obj).toString();
    }

    @SuppressWarnings("rawtypes")
	public static String toStr(Collection collection) {
        return JSONArray.fromObject(collection).toString();
    }

    /**
     * The caller must cast the returned bean to cls.
     */
    public static Object toObj(String json,Class<?> cls){
        JSONObject jsonObject = JSONObject.fromObject(json);
        return JSONObject.toBean(jsonObject, cls);
    }

    /**
     * Elements are converted to cls by JSONArray.toList and returned as a raw List.
     */
    public static List toList(String json,Class<?> cls){
        JSONArray jsonArray = JSONArray.fromObject(json);
        return JSONArray.toList(jsonArray,cls);
    }

    /**
     * Example: {"a":[1,{"b":2}]} becomes a map with a mapped to List[1, Map{b=2}].
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static HashMap reflect(JSONObject json) {
        HashMap map = new HashMap();
        Set keys = json.keySet();

        Iterator iter = keys.iterator();
        while (iter.hasNext()){
            Object itemKey = iter.next();
            Object itemVal = json.get(itemKey);
            if(itemVal instanceof JSONArray){
                map.put(itemKey,reflect((JSONArray) itemVal));
            }else if(itemVal instanceof JSONObject){
                map.put(itemKey,reflect((JSONObject) itemVal));
            }else{
                map.put(itemKey,itemVal);
            }
        }

        return map;
    }

    /**
     * Declared as Object, but the result is always an ArrayList built from the array's elements in
     * order.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object reflect(JSONArray json){
        List list = new ArrayList();
        Iterator iter = json.iterator();

        while (iter.hasNext()){
            Object next = iter.next();
            if(next instanceof JSONArray){
                list.add(reflect((JSONArray) next));
            }else if(next instanceof JSONObject){
                list.add(reflect((JSONObject) next));
            }else{
                list.add(next);
            }
        }

        return list;
    }


}
