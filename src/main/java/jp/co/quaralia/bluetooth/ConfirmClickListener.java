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
        float min;
        float max;
        boolean isError;
        String errorTooLarge;
        String errorTooSmall;
        
        // Hide the range message left from an earlier press, so only the outcome of this press is
        // shown.
        dialog.rangeError.setVisibility(View.GONE);
        // Both start at zero so they are always assigned, even when parsing throws; they are read
        // only when no error was flagged.
        min = 0.0f;
        max = 0.0f;
        try {
            min = Float.parseFloat(dialog.minInput.getText().toString());
            // Zero is accepted on its own, although its magnitude is below the 0.001 limit checked
            // next.
            if(0.0f == min){
                dialog.minError.setVisibility(View.GONE);
                isError = false;
            } else if(1e6f < Math.abs(min)){
                errorTooLarge = dialog.logger.resources.getString(R.string.error_input_too_large);
                dialog.minError.setText(errorTooLarge);
                dialog.minError.setVisibility(View.VISIBLE);
                isError = true;
            } else if(0.001f > Math.abs(min)){
                errorTooSmall = dialog.logger.resources.getString(R.string.error_input_too_small);
                dialog.minError.setText(errorTooSmall);
                dialog.minError.setVisibility(View.VISIBLE);
                isError = true;
            } else {
                dialog.minError.setVisibility(View.GONE);
                isError = false;
            }
        } catch(final NumberFormatException exception){
            dialog.minError.setText(dialog.logger.resources.getString(R.string.error_input_not_number));
            dialog.minError.setVisibility(View.VISIBLE);
            isError = true;
        }
        
        // This block never sets isError back to false, so an error in the minimum still blocks OK
        // when the maximum is valid.
        try {
            max = Float.parseFloat(dialog.maxInput.getText().toString());
            if(0.0f == max){
                dialog.maxError.setVisibility(View.GONE);
            } else if(1e6f < Math.abs(max)){
                errorTooLarge = dialog.logger.resources.getString(R.string.error_input_too_large);
                dialog.maxError.setText(errorTooLarge);
                dialog.maxError.setVisibility(View.VISIBLE);
                isError = true;
            } else if(0.001f > Math.abs(max)){
                errorTooSmall = dialog.logger.resources.getString(R.string.error_input_too_small);
                dialog.maxError.setText(errorTooSmall);
                dialog.maxError.setVisibility(View.VISIBLE);
                isError = true;
            } else {
                dialog.maxError.setVisibility(View.GONE);
            }
        } catch(final NumberFormatException exception){
            dialog.maxError.setText(dialog.logger.resources.getString(R.string.error_input_not_number));
            dialog.maxError.setVisibility(View.VISIBLE);
            isError = true;
        }
        // The range is applied and the dialog closed only when both fields passed and the order
        // check passes; otherwise the dialog stays open. minInput holds the upper bound and
        // maxInput the lower one (see GraphDialog), so max >= min is a reversed range.
        if(!isError){
            if(max >= min){
                dialog.rangeError.setText(dialog.logger.resources.getString(R.string.error_input_upperlower));
                dialog.rangeError.setVisibility(View.VISIBLE);
            } else {
                dialog.rangeError.setVisibility(View.GONE);
                // Set the range before notifying the logger and redrawing, so both see the new
                // bounds.
                dialog.logger.controller.graphPlane.setLimits(dialog.minLogCheck.isChecked(), min, dialog.maxLogCheck.isChecked(), max);
                dialog.logger.onGraphRangeChanged();
                dialog.logger.controller.graphPlane.invalidate();
                dialog.alertDialog.dismiss();
            }
        }
    }
}
