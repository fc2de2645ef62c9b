package jp.co.quaralia.z3dv.widget;

/**
 * グラフ平面のコールバック。GraphPlaneが保持するだけで、呼び出すメソッドはない。
 */
public interface PlaneCallback {
}
