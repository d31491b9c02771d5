// Stand-in for the swipe-menu list library's menu factory: a small working replacement written
// for this project (the module only names it as a field's type).
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
}
