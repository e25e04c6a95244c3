/*
 * Returns the current velocity of a scroller passed as Object after casting it to OverScroller.
 */
package jp.co.brivetor.widget;

import android.widget.OverScroller;

class ScrollerCompatIcs {
    public static float getCurrVelocity(Object scroller) {
        return ((OverScroller) scroller).getCurrVelocity();
    }
}
