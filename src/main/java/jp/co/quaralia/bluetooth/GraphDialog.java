package jp.co.quaralia.bluetooth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.quaralia.z3android.configuration.PlaneInfo_V2;

/** グラフの表示範囲 (vMax/vMin と制限の有無) を設定するダイアログ。
OKボタンの処理は ConfirmClickListener が行う。
ConfirmClickListener は上限が下限より大きいときだけ受け付け、
GraphPlane.setLimits(restrict_max, value_max, restrict_min, value_min) に順に渡す。
*/
final class GraphDialog {
    
    /** ロガー本体 */
    ZVisualLogger logger;
    
    /** ダイアログ */
    AlertDialog alertDialog;
    
    /** 上限と下限の大小関係のエラー表示 */
    TextView rangeError;
    
    /** 上限のエラー表示 */
    TextView upperError;
    
    /** 下限のエラー表示 */
    TextView lowerError;
    
    /** 上限の入力欄 */
    EditText upperInput;
    
    /** 下限の入力欄 */
    EditText lowerInput;
    
    /** 上限で制限するか */
    CheckBox upperCheck;
    
    /** 下限で制限するか */
    CheckBox lowerCheck;
    
    
    
    /** コンストラクタ。
    @param logger ロガー本体
    */
    GraphDialog(final ZVisualLogger logger){
        this.logger = logger;
        alertDialog = DeviceEnvironment.createConfirmDialog(logger, null);
        alertDialog.setTitle(logger.resources.getString(R.string.visualizer_graph_option_label));
        final View content = LayoutInflater.from(alertDialog.getContext()).inflate(R.layout.graph_dialog, null);
        alertDialog.setView(content);
        upperInput = (EditText)content.findViewById(R.id.graph_dialog_upper);
        upperError = (TextView)content.findViewById(R.id.graph_dialog_upper_error);
        upperCheck = (CheckBox)content.findViewById(R.id.graph_dialog_upper_check);
        lowerInput = (EditText)content.findViewById(R.id.graph_dialog_lower);
        lowerError = (TextView)content.findViewById(R.id.graph_dialog_lower_error);
        lowerCheck = (CheckBox)content.findViewById(R.id.graph_dialog_lower_check);
        rangeError = (TextView)content.findViewById(R.id.graph_dialog_range_error);
    }
    
    
    
    /** 現在の設定を入力欄に入れて表示する。
    @param info 現在の表示範囲
    */
    final void show(final PlaneInfo_V2 info){
        upperInput.setText(Float.toString(info.value_max));
        upperCheck.setChecked(info.restrict_max);
        lowerInput.setText(Float.toString(info.value_min));
        lowerCheck.setChecked(info.restrict_min);
        upperError.setVisibility(View.GONE);
        lowerError.setVisibility(View.GONE);
        rangeError.setVisibility(View.GONE);
        alertDialog.show();
        // getButton returns null before show(). This listener replaces the default one, so the
        // dialog stays open on bad input and ConfirmClickListener dismisses it itself.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(this));
    }
}
