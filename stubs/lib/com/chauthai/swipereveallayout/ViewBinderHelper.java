// Stand-in for com.chauthai.swipereveallayout:swipe-reveal-layout's ViewBinderHelper (not served to
// this build). The app only creates one and reads or replaces its map of row states (row id to
// open/close state), which the library keeps in a private field of the same name.
package com.chauthai.swipereveallayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {

    public Map<String, Integer> mapStates = Collections.synchronizedMap(new HashMap<String, Integer>());
}
