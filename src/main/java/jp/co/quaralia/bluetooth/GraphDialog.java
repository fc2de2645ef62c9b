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
ConfirmClickListener は「min」側が「max」側より大きいときだけ受け付け、
GraphPlane.setLimits(restrict_max, value_max, restrict_min, value_min) に順に渡すので、
min* の欄が上限、max* の欄が下限を受け持つ。
*/
final class GraphDialog {
    
    /** ロガー本体 */
    ZVisualLogger logger;
    
    /** ダイアログ */
    AlertDialog alertDialog;
    
    /** 上限と下限の大小関係のエラー表示 */
    TextView rangeError;
    
    /** 上限のエラー表示 */
    TextView minError;
    
    /** 下限のエラー表示 */
    TextView maxError;
    
    /** 上限の入力欄 */
    EditText minInput;
    
    /** 下限の入力欄 */
    EditText maxInput;
    
    /** 上限で制限するか */
    CheckBox minLogCheck;
    
    /** 下限で制限するか */
    CheckBox maxLogCheck;
    
    
    
    /** コンストラクタ。
    @param logger ロガー本体
    */
    GraphDialog(final ZVisualLogger logger){
        this.logger = logger;
        alertDialog = DeviceEnvironment.createConfirmDialog(logger, null);
        alertDialog.setTitle(logger.resources.getString(R.string.visualizer_graph_option_label));
        final View content = LayoutInflater.from(alertDialog.getContext()).inflate(R.layout.graph_dialog, null);
        alertDialog.setView(content);
        minInput = (EditText)content.findViewById(R.id.graph_dialog_upper);
        minError = (TextView)content.findViewById(R.id.graph_dialog_upper_error);
        minLogCheck = (CheckBox)content.findViewById(R.id.graph_dialog_upper_check);
        maxInput = (EditText)content.findViewById(R.id.graph_dialog_lower);
        maxError = (TextView)content.findViewById(R.id.graph_dialog_lower_error);
        maxLogCheck = (CheckBox)content.findViewById(R.id.graph_dialog_lower_check);
        rangeError = (TextView)content.findViewById(R.id.graph_dialog_range_error);
    }
    
    
    
    /** 現在の設定を入力欄に入れて表示する。
    @param info 現在の表示範囲
    */
    final void show(final PlaneInfo_V2 info){
        minInput.setText(Float.toString(info.value_max));
        minLogCheck.setChecked(info.restrict_max);
        maxInput.setText(Float.toString(info.value_min));
        maxLogCheck.setChecked(info.restrict_min);
        minError.setVisibility(View.GONE);
        maxError.setVisibility(View.GONE);
        rangeError.setVisibility(View.GONE);
        alertDialog.show();
        // getButton returns null before show(). This listener replaces the default one, so the
        // dialog stays open on bad input and ConfirmClickListener dismisses it itself.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(this));
    }
}
