/*
 * Validates the graph dialog's upper and lower limit fields when OK is pressed. Each field must
 * parse as a float and be either exactly zero or have a magnitude from 0.001 to 1e6. Otherwise
 * that field's error text is shown. Only when both fields pass and lower is below upper are the
 * limits and the two checkbox states passed to the graph plane. The logger is then notified, the
 * plane redrawn and the dialog dismissed.
 */
package jp.co.quaralia.bluetooth;

import android.view.View;

/** OKボタンに対する処理。
*/
final class ConfirmClickListener implements View.OnClickListener {
    
    /** ダイアログ */
    private GraphDialog dialog;
    
    
    
    /** コンストラクタ。
    @param input 入力欄を持つダイアログ
    */
    ConfirmClickListener(final GraphDialog input){
        dialog = input;
    }
    
    
    
    /** 「OK」ボタンに対する処理。
    @param view 呼出元
    */
    @Override
    public final void onClick(final View view){
        float upper;
        float lower;
        boolean isError;
        String errorTooLarge;
        String errorTooSmall;
        
        // The range error is hidden first, so a message from an earlier press does not stay after
        // the input is corrected.
        dialog.rangeError.setVisibility(View.GONE);
        // Both values start at 0.0f so they are definitely assigned when a parse fails. The failed
        // field's isError flag still blocks use of that value.
        upper = 0.0f;
        lower = 0.0f;
        try {
            // Float.parseFloat ignores surrounding whitespace. An empty field throws
            // NumberFormatException and shows the not-a-number error.
            upper = Float.parseFloat(dialog.upperInput.getText().toString());
            // Zero is accepted exactly, even though it is below the 0.001 minimum magnitude.
            if(0.0f == upper){
                dialog.upperError.setVisibility(View.GONE);
                isError = false;
            } else if(1e6f < Math.abs(upper)){
                errorTooLarge = dialog.logger.resources.getString(R.string.error_input_too_large);
                dialog.upperError.setText(errorTooLarge);
                dialog.upperError.setVisibility(View.VISIBLE);
                isError = true;
            } else if(0.001f > Math.abs(upper)){
                errorTooSmall = dialog.logger.resources.getString(R.string.error_input_too_small);
                dialog.upperError.setText(errorTooSmall);
                dialog.upperError.setVisibility(View.VISIBLE);
                isError = true;
            } else {
                dialog.upperError.setVisibility(View.GONE);
                isError = false;
            }
        } catch(final NumberFormatException exception){
            dialog.upperError.setText(dialog.logger.resources.getString(R.string.error_input_not_number));
            dialog.upperError.setVisibility(View.VISIBLE);
            isError = true;
        }
        
        // This block never sets isError back to false, so an error in the upper bound still blocks
        // OK when the lower bound is valid.
        try {
            lower = Float.parseFloat(dialog.lowerInput.getText().toString());
            if(0.0f == lower){
                dialog.lowerError.setVisibility(View.GONE);
            } else if(1e6f < Math.abs(lower)){
                errorTooLarge = dialog.logger.resources.getString(R.string.error_input_too_large);
                dialog.lowerError.setText(errorTooLarge);
                dialog.lowerError.setVisibility(View.VISIBLE);
                isError = true;
            } else if(0.001f > Math.abs(lower)){
                errorTooSmall = dialog.logger.resources.getString(R.string.error_input_too_small);
                dialog.lowerError.setText(errorTooSmall);
                dialog.lowerError.setVisibility(View.VISIBLE);
                isError = true;
            } else {
                dialog.lowerError.setVisibility(View.GONE);
            }
        } catch(final NumberFormatException exception){
            dialog.lowerError.setText(dialog.logger.resources.getString(R.string.error_input_not_number));
            dialog.lowerError.setVisibility(View.VISIBLE);
            isError = true;
        }
        // The range is applied and the dialog closed only when both fields passed and the order
        // check passes; otherwise the dialog stays open. lower >= upper is a reversed range.
        if(!isError){
            // Equal bounds count as reversed. For example, upper 10 and lower 10 show the range
            // error, while upper 5 and lower -5 apply.
            if(lower >= upper){
                dialog.rangeError.setText(dialog.logger.resources.getString(R.string.error_input_upperlower));
                dialog.rangeError.setVisibility(View.VISIBLE);
            } else {
                dialog.rangeError.setVisibility(View.GONE);
                // The argument order is the upper checkbox state, upper, the lower checkbox state,
                // then lower.
                dialog.logger.controller.graphPlane.setLimits(dialog.upperCheck.isChecked(), upper, dialog.lowerCheck.isChecked(), lower);
                dialog.logger.onGraphRangeChanged();
                dialog.logger.controller.graphPlane.invalidate();
                dialog.alertDialog.dismiss();
            }
        }
    }
}
