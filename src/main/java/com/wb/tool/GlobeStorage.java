/*
 * Process-wide static map of named HashMaps; the outer map is concurrent, the inner maps are not.
 */
package com.wb.tool;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class GlobeStorage {
   public static ConcurrentHashMap<String,HashMap<String,Object>> globeStorage = new ConcurrentHashMap<String,HashMap<String,Object>>();
}
