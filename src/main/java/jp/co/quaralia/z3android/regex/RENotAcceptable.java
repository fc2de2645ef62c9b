/*
 * Checked exception for a rejected regular expression, carrying either a literal message or an
 * Android string resource ID.
 */
package jp.co.quaralia.z3android.regex;

import android.content.res.Resources;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * Regex分析で例外があった時に投げられる例外
 */
@SuppressWarnings("nls")
public class RENotAcceptable extends Exception {

	private int res_id = -1;
	private String mes = null;

	public RENotAcceptable(int res_id) {
		super("Binary Regular Expression Error");
		this.res_id = res_id;
	}

	public RENotAcceptable(String mes) {
		super(mes);
		this.mes = mes;
	}

	@Override
	public String getMessage() {
		if (null == mes) {
			return super.getMessage();
		}
		return mes;
	}

	/**
	 * メッセージIDをもとに、ローカライズされた拒否理由を示すメッセージを返す
	 * @param resource ローカライザ
	 * @return ローカライズされた拒否理由を示すメッセージ
	 */
	public String getMessage(Resources resource) {
		// Only the resource-ID constructor sets res_id, so calling this on a message-built
		// exception throws ApplicationBug.
		if (-1 == res_id) {
			throw new ApplicationBug("メッセージIDがセットされていない");
		}
		return resource.getString(this.res_id);
	}
}
