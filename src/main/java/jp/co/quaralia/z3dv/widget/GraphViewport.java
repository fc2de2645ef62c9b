package jp.co.quaralia.z3dv.widget;

/** グラフ平面のビューポート状態を表すクラス<br>
 * オフセットと視野幅を保持する
 */
final class GraphViewport {

	/** x軸のオフセット */
	public int offsetX = 0;

	/** y軸のオフセット */
	public int offsetY = 0;

	/** x軸方向の視野幅 */
	public float viewWidth = 150f;

	/** y軸方向の視野幅 */
	public float viewHeight = 120f;

	/**
	 * パラメタからフィールドへの値のコピー。
	 * @param vp コピー元のviewportインスタンス。
	 */
	public final void copyFrom( final GraphViewport vp ) {

		// Copies all four fields by value. vp must not be null.
		offsetX = vp.offsetX;
		offsetY = vp.offsetY;
		viewWidth = vp.viewWidth;
		viewHeight = vp.viewHeight;

	}//copyFrom( GraphViewport )

}// class GraphViewport
