/*
 * Shows the about screen by handing all display work to an AboutPresenter created in onCreate.
 * onDestroy unregisters that presenter from the discovery service, so no refresh reaches a
 * destroyed screen. changeState only stores the value and leaves redrawing to the caller.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.os.Bundle;

/**
 * バージョン情報と購読状態を表示するアクティビティ。画面の更新はAboutPresenterが行う。
 */
public class AboutActivity extends Activity {
	/** 画面の状態 (0 確認中, 1 エディション表示, 2 購読の確認中) */
	int state = 0;
	/** 画面の更新処理 */
	private AboutPresenter presenter = null;

	/**
	 * 画面の状態を変える。表示の更新は呼び出し元が行う。
	 * @param state 新しい状態
	 */
	void changeState(int state) {
		this.state = state;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// AboutPresenterは探索サービスに自分を登録し、状態を表示する
		presenter = new AboutPresenter(this);
	}

	@Override
	protected void onDestroy() {
		// The environment and the discovery service may each be absent at this point, so both are
		// null-checked before unregistering.
		DeviceEnvironment env = DeviceEnvironment.getInstance();
		if(env != null) {
			BluetoothDiscoveryService discovery = env.getDiscoveryService();
			// 購読状態の変化を画面が無くなった後に受け取らない
			if(discovery != null)
				discovery.removeRefreshable(presenter);
		}
		super.onDestroy();
	}
}
