/*
 * Small working replacement for SwipeMenuListView (com.baoyz.swipemenulistview), which is not served here.
 * Only the members this app calls.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
