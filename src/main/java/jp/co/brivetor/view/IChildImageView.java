package jp.co.brivetor.view;

public interface IChildImageView
{
	/**
	 * Both views store org as the new start time and repaint.
	 */
	void reDraw(long org);

	/**
	 * 該当位置のタイムスタンプ(時)を返す
	 * 横方向の絶対座標をタイムスタンプに変換する
	 * @param x
	 * @return
	 */
	long getTime_origine(int x);

	long getTime_touchpoint(int x);

	/**
	 * タイムスタンプ(時)の方向のスクロール位置を返す
	 * タイムスタンプを横方向の絶対座標に変換する
	 * @param base_point
	 * @return
	 */
	int getScrollX(long base_point);

	/**
	 * 描画範囲の横幅を取得する
	 * @return
	 */
	int getScrollWidth();
}
