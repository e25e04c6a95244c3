/*
 * Callbacks a horizontal scroller sends its owner: scroll change, stop and touch-up with a centre
 * time, and next or previous page requests.
 */
package jp.co.brivetor.view;

public interface ICustomHorizontalScrollView {
	abstract void onHorizontalScrollChanged(ChildImageView child_img, long center_point);
	abstract void onHorizontalScrollStopped(ChildImageView child_img, long center_point);
	abstract void onHorizontalScrollTouchUp(ChildImageView child_img, long center_point);
	abstract boolean onReqNextPage(ChildImageView child_img);
	abstract boolean onReqPrevPage(ChildImageView child_img);
}
