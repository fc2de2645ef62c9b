/*
 * Wires the binary-expression input screen to its views. The constructor looks up the keys, seek
 * bars and fields, titles the action bar, and enables the palette and binary keys according to the
 * builder's requestMode. It then points the binary, editing and cursor keys at binaryView, and the
 * byte keys at byteKey. Horizontal drags on seekBox move binaryView's cursor. Vertical drags on
 * sideSeekBox are converted by byteMeasure into a byte value and sent to byteKey. onValueChanged
 * and onRefresh keep the two bars' ranges in step with binaryView and byteMeasure. OK returns
 * binaryView's text as a result extra, and Cancel returns a cancelled result.
 */
package jp.co.quaralia.bluetooth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import jp.co.quaralia.z3dv.widget.ActionTextView;
import jp.co.quaralia.z3dv.widget.ByteActionTextView;
import jp.co.quaralia.z3dv.widget.AllClearKey;
import jp.co.quaralia.z3dv.widget.BackSpaceKey;
import jp.co.quaralia.z3dv.widget.BinaryREKey;
import jp.co.quaralia.z3dv.widget.BinaryREView;
import jp.co.quaralia.z3dv.widget.ByteKey;
import jp.co.quaralia.z3dv.widget.ByteValueMeasure;
import jp.co.quaralia.z3dv.widget.CursorLeftKey;
import jp.co.quaralia.z3dv.widget.CursorRightKey;
import jp.co.quaralia.z3dv.widget.MarkInterpretation;
import jp.co.quaralia.z3dv.widget.OnIndexSelectedListener;
import jp.co.quaralia.z3dv.widget.OnRefreshListener;
import jp.co.quaralia.z3dv.widget.OnValueChangedListener;
import jp.co.quaralia.z3dv.widget.REPartialKey;
import jp.co.quaralia.z3dv.widget.ValueSeekBox;

/** UIの本体(ルート表示)に対する各ビューの関連付け作業を行う。
*/
final class BinaryREController
implements View.OnClickListener, View.OnTouchListener, Refreshable, 
    OnValueChangedListener, OnIndexSelectedListener,
    OnRefreshListener {
    
    /** Activity */
    private BinaryREBuilder builder;
    
    /** 入力内容の解釈表示。 */
    private MarkInterpretation markView;
    
    
    /** 2進入力欄。 */
    BinaryREView binaryView;
    
    
    /** 2進入力欄横のシークバー */
    private ValueSeekBox seekBox;
    
    
    /** 数値入力パレット */
    private View panel;
    
    /** 部分入力キー1 */
    private REPartialKey partialKey1;
    
    /** 部分入力キー2 */
    private REPartialKey partialKey2;
    
    /** 部分入力キー3 */
    private REPartialKey partialKey3;
    
    /** 部分入力キー4 */
    private REPartialKey partialKey4;
    
    /** 部分入力キー5 */
    private REPartialKey partialKey5;
    
    /** 部分入力キー6 */
    private REPartialKey partialKey6;
    
    /** 部分入力キー7 */
    private REPartialKey partialKey7;
    
    /** 部分入力キー8 */
    private REPartialKey partialKey8;
    
    /** 部分入力キー9 */
    private REPartialKey partialKey9;
    
    /** 部分入力キー10 */
    private REPartialKey partialKey10;
    
    /** 部分入力キー11 */
    private REPartialKey partialKey11;
    
    /** 部分入力キー12 */
    private REPartialKey partialKey12;
    
    /** 部分入力キー13 */
    private REPartialKey partialKey13;
    
    /** 部分入力キー14 */
    private REPartialKey partialKey14;
    
    /** 部分入力キー15 */
    private REPartialKey partialKey15;
    
    /** 部分入力キー16 */
    private REPartialKey partialKey16;
    
    /** 1バイト入力欄 (0 - 255 の整数値) */
    private ByteKey byteKey;
    
    /** 1バイト入力欄に値を送るキー1 */
    private ByteActionTextView actionKey1;
    
    /** 1バイト入力欄に値を送るキー2 */
    private ByteActionTextView actionKey2;
    
    /** 1バイト入力欄に値を送るキー3 */
    private ByteActionTextView actionKey3;
    
    /** 1バイト入力用の縦のシークバー */
    private ValueSeekBox sideSeekBox;
    
    /** 1バイト入力用の目盛り */
    private ByteValueMeasure byteMeasure;

    /** 2進入力キー1 */
    private BinaryREKey binaryKeyA;
    
    /** 2進入力キー2 */
    private BinaryREKey binaryKeyB;
    
    /** 2進入力キー3 */
    private BinaryREKey binaryKeyC;
    
    /** 2進入力キー4 */
    private BinaryREKey binaryKeyD;
    
    /** 2進入力キー5 */
    private BinaryREKey binaryKeyE;
    
    /** 2進入力キー6 */
    private BinaryREKey binaryKeyF;
    
    /** 2進入力キー7 */
    private BinaryREKey binaryKeyG;
    
    /** 2進入力キー8 */
    private BinaryREKey binaryKeyH;
    
    /** バックスペースキー */
    private ActionTextView backSpaceKey;

    /** All Clearキー */
    private ActionTextView allClearKey;
    
    /** カーソル左キー */
    private ActionTextView cursorLeftKey;
    
    /** カーソル右キー */
    private ActionTextView cursorRightKey;
    
    /** 「OK」ボタン（入力完了） */
    private TextView okButton;
    
    /** 「キャンセル」ボタン（このアクティビティの実行中断） */
    private TextView cancelButton;
    
    
    /** 縦のシークバーで選ばれた値の通知先 */
    private OnIndexSelectedListener indexListener;
    

    /** リソース */
    private final Resources resources;

    
    
    /** コンストラクタ。
    この部分で見た目の部分の初期化などを行う。
    @param input アクティビティの本体、状態を保持する。
    */
    BinaryREController(final BinaryREBuilder input){
        // builder is kept for refresh, which measures the status bar again, and for onClick, which
        // sets the result and finishes the activity.
        builder = input;
        // Each view field is cleared to null here and then assigned from findViewById below. If
        // the layout lacks an id, findViewById returns null and the first call on that field
        // throws NullPointerException.
        markView = null;
        
        binaryView = null;
        seekBox = null;
        
        // panel is looked up early, but only its visibility is used, in the requestMode switch.
        panel = builder.findViewById(R.id.panel_value_palette);
        partialKey1 = null;
        partialKey2 = null;
        partialKey3 = null;
        partialKey4 = null;
        partialKey5 = null;
        partialKey6 = null;
        partialKey7 = null;
        partialKey8 = null;
        partialKey9 = null;
        partialKey10 = null;
        partialKey11 = null;
        partialKey12 = null;
        partialKey13 = null;
        partialKey14 = null;
        partialKey15 = null;
        partialKey16 = null;
        byteKey = null;
        actionKey1 = null;
        actionKey2 = null;
        actionKey3 = null;
        sideSeekBox = null;
        byteMeasure = null;

        binaryKeyA = null;
        binaryKeyB = null;
        binaryKeyC = null;
        binaryKeyD = null;
        binaryKeyE = null;
        binaryKeyF = null;
        binaryKeyG = null;
        binaryKeyH = null;
        backSpaceKey = null;
        allClearKey = null;
        cursorLeftKey = null;
        cursorRightKey = null;
        okButton = null;
        cancelButton = null;
        indexListener = null;
        // resources must be set before the requestMode switch, because setButtonState reads it for
        // the button colors.
        resources = input.getApplicationContext().getResources();

        final ActionBar bar = input.getActionBar();
        bar.setIcon(R.drawable.logo);
        // Shows the custom title view plus the home icon. The next line turns off the up arrow.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setCustomView(R.layout.view_item_actiontitle);
        final View view = bar.getCustomView();
        final TextView text = (TextView) view.findViewById(R.id.text_action_setting_title);
        final String title = resources.getString(R.string.title_activity_package);
        text.setText(title);
        
        
        markView = (MarkInterpretation) input.findViewById(R.id.re_mark_view);
        
        binaryView = (BinaryREView) input.findViewById(R.id.edit_binary_re);
        seekBox = (ValueSeekBox) input.findViewById(R.id.seek_binary);
        
        partialKey1 = (REPartialKey) input.findViewById(R.id.key_partial1);
        partialKey2 = (REPartialKey) input.findViewById(R.id.key_partial2);
        partialKey3 = (REPartialKey) input.findViewById(R.id.key_partial3);
        partialKey4 = (REPartialKey) input.findViewById(R.id.key_partial4);
        partialKey5 = (REPartialKey) input.findViewById(R.id.key_partial5);
        partialKey6 = (REPartialKey) input.findViewById(R.id.key_partial6);
        partialKey7 = (REPartialKey) input.findViewById(R.id.key_partial7);
        partialKey8 = (REPartialKey) input.findViewById(R.id.key_partial8);
        partialKey9 = (REPartialKey) input.findViewById(R.id.key_partial9);
        partialKey10 = (REPartialKey) input.findViewById(R.id.key_partial10);
        partialKey11 = (REPartialKey) input.findViewById(R.id.key_partial11);
        partialKey12 = (REPartialKey) input.findViewById(R.id.key_partial12);
        partialKey13 = (REPartialKey) input.findViewById(R.id.key_partial13);
        partialKey14 = (REPartialKey) input.findViewById(R.id.key_partial14);
        partialKey15 = (REPartialKey) input.findViewById(R.id.key_partial15);
        partialKey16 = (REPartialKey) input.findViewById(R.id.key_partial16);
        byteKey = (ByteKey) input.findViewById(R.id.byte_key);
        actionKey1 = (ByteActionTextView) input.findViewById(R.id.action_key1);
        actionKey2 = (ByteActionTextView) input.findViewById(R.id.action_key2);
        actionKey3 = (ByteActionTextView) input.findViewById(R.id.action_key3);
        sideSeekBox = (ValueSeekBox) input.findViewById(R.id.side_seek);
        // The vertical bar's touches go to onTouch, which matches it by the side_seek id.
        sideSeekBox.setOnTouchListener(this);
        byteMeasure = (ByteValueMeasure) input.findViewById(R.id.side_measure);
        // byteMeasure is given this controller as its measure listener, matching onRefresh, which
        // sizes the vertical bar from byteMeasure.
        byteMeasure.setMeasureListener(this);

        binaryKeyA = (BinaryREKey) input.findViewById(R.id.binary_key1);
        binaryKeyB = (BinaryREKey) input.findViewById(R.id.binary_key2);
        binaryKeyC = (BinaryREKey) input.findViewById(R.id.binary_key3);
        binaryKeyD = (BinaryREKey) input.findViewById(R.id.binary_key4);
        binaryKeyE = (BinaryREKey) input.findViewById(R.id.binary_key5);
        binaryKeyF = (BinaryREKey) input.findViewById(R.id.binary_key6);
        binaryKeyG = (BinaryREKey) input.findViewById(R.id.binary_key7);
        binaryKeyH = (BinaryREKey) input.findViewById(R.id.binary_key8);
        backSpaceKey = (BackSpaceKey) input.findViewById(R.id.backspace_key);
        allClearKey = (AllClearKey) input.findViewById(R.id.clear_key);
        cursorLeftKey = (CursorLeftKey) input.findViewById(R.id.cursorleft_button);
        cursorRightKey = (CursorRightKey) input.findViewById(R.id.cursorright_button);

        okButton = (TextView) input.findViewById(R.id.button_ok);
        cancelButton = (TextView) input.findViewById(R.id.button_cancel);
        
        // Mode 101 shows the value palette and enables all eight binary keys. Mode 102 hides the
        // palette and disables only keys C and D. Mode 103 hides the palette and disables all
        // eight. Any other code throws ApplicationBug and aborts construction.
        switch (input.requestMode) {
        case 101 :
            panel.setVisibility(View.VISIBLE);
            this.setButtonState(binaryKeyC, true);
            this.setButtonState(binaryKeyD, true);
            this.setButtonState(binaryKeyA, true);
            this.setButtonState(binaryKeyB, true);
            this.setButtonState(binaryKeyE, true);
            this.setButtonState(binaryKeyF, true);
            this.setButtonState(binaryKeyG, true);
            this.setButtonState(binaryKeyH, true);
            break;
        case 102 :
            panel.setVisibility(View.GONE);
            this.setButtonState(binaryKeyC, false);
            this.setButtonState(binaryKeyD, false);
            this.setButtonState(binaryKeyA, true);
            this.setButtonState(binaryKeyB, true);
            this.setButtonState(binaryKeyE, true);
            this.setButtonState(binaryKeyF, true);
            this.setButtonState(binaryKeyG, true);
            this.setButtonState(binaryKeyH, true);
            break;
        case 103 :
            panel.setVisibility(View.GONE);
            this.setButtonState(binaryKeyC, false);
            this.setButtonState(binaryKeyD, false);
            this.setButtonState(binaryKeyA, false);
            this.setButtonState(binaryKeyB, false);
            this.setButtonState(binaryKeyE, false);
            this.setButtonState(binaryKeyF, false);
            this.setButtonState(binaryKeyG, false);
            this.setButtonState(binaryKeyH, false);
            break;
        default :
            throw new ApplicationBug("リクエストコードが不正");
        }


        // Every binary key writes into binaryView, whether or not the mode above disabled it.
        binaryKeyA.setSink(binaryView);
        binaryKeyB.setSink(binaryView);
        binaryKeyC.setSink(binaryView);
        binaryKeyD.setSink(binaryView);
        binaryKeyE.setSink(binaryView);
        binaryKeyF.setSink(binaryView);
        binaryKeyG.setSink(binaryView);
        binaryKeyH.setSink(binaryView);


        byteKey.setSink(binaryView);
        byteKey.setPaint(binaryView.getPaint());
        // The byte field starts unentered (0x__).
        byteKey.onReset();
        // byteKey is given this controller as its listener, and indexListener is set to byteKey on
        // the next line. So vertical drags in onTouch reach byteKey directly, not this class's
        // onIndexSelected.
        byteKey.setListener(this);
        indexListener = byteKey;
        // The three action keys, and the sixteen partial keys below, all act on the single
        // byteKey, which holds the one-byte value being built.
        actionKey1.setAction(byteKey);
        actionKey2.setAction(byteKey);
        actionKey3.setAction(byteKey);
        partialKey1.setPartListener(byteKey);
        partialKey2.setPartListener(byteKey);
        partialKey3.setPartListener(byteKey);
        partialKey4.setPartListener(byteKey);
        partialKey5.setPartListener(byteKey);
        partialKey6.setPartListener(byteKey);
        partialKey7.setPartListener(byteKey);
        partialKey8.setPartListener(byteKey);
        partialKey9.setPartListener(byteKey);
        partialKey10.setPartListener(byteKey);
        partialKey11.setPartListener(byteKey);
        partialKey12.setPartListener(byteKey);
        partialKey13.setPartListener(byteKey);
        partialKey14.setPartListener(byteKey);
        partialKey15.setPartListener(byteKey);
        partialKey16.setPartListener(byteKey);


        // The backspace, clear and cursor keys all edit binaryView, the same field the binary keys
        // write into.
        backSpaceKey.setTarget(binaryView);
        allClearKey.setTarget(binaryView);
        cursorLeftKey.setTarget(binaryView);
        cursorRightKey.setTarget(binaryView);


        // The horizontal bar's touches go to onTouch, which matches it by the seek_binary id.
        seekBox.setOnTouchListener(this);
        // markView receives binaryView's status changes, so the interpretation display follows the
        // input.
        binaryView.setStatusListener(markView);
        // binaryView is given this controller as its size listener, matching onValueChanged, which
        // sets the horizontal bar's range from a width and paddings.
        binaryView.setSizeListener(this);
        binaryView.setSeekBox(seekBox);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The status bar height is measured once here and again on every refresh.
        AppHelper.measureStatusBarHeight(input);
        return;
    }
    
    /** キーの有効・無効と文字色を設定する。
    @param button ボタン
    @param enabled ボタンを有効にする場合true
    */
    private void setButtonState(final TextView button, final boolean enabled){
        // Enabled and disabled keys differ both in the enabled flag and in text color, taken from
        // two color resources.
        if(true == enabled){
            button.setTextColor(DeviceEnvironment.getColor(resources, R.color.enabled_button_color));
            button.setEnabled(true);
        } else {
            button.setTextColor(DeviceEnvironment.getColor(resources, R.color.disabled_button_color));
            button.setEnabled(false);
        }
        return;
    }
    
    
    /** 2進入力欄の内容を設定する。
    @param expression 設定する内容
    */
    void setExpression(final String expression){
        // Replaces binaryView's content with the given expression. This is also what onClick later
        // reads back as the result.
        binaryView.setRegex(expression);
    }
    
        
    /** ビューの再描画。
    */
    @Override
    public final void refresh(){
        // refresh only repeats the status bar measurement done in the constructor.
        AppHelper.measureStatusBarHeight(builder);
    }
    
    
    /** 選択された値に合わせて縦のシークバーの位置を変える。
    @param selected 選択値。
    */
    @Override
    public final void onIndexSelected(final int selected){
        // selected must lie in 0 to 255, since Byte.MAX_VALUE minus Byte.MIN_VALUE is 255; values
        // outside are ignored. The position counts up from the measure's bottom and is shifted by
        // the measure's screen y. For example, with bottomY 600, topMargin 88, screen y 100 and
        // selected 128: 128 * 512 / 256 = 256, value = 600 - 256 = 344, and the bar is set to 444.
        // Larger values sit higher.
        final int value;
        final int[] locations = new int[2];
        
        if(0 <= selected){
            if((Byte.MAX_VALUE - Byte.MIN_VALUE) >= selected){
                byteMeasure.getLocationOnScreen(locations);
                value = byteMeasure.getBottomY() - (int)
                    (((double) selected)
                    * (byteMeasure.getBottomY() - byteMeasure.getTopMargin())
                    / 256.0);
                locations[1] += value;
                sideSeekBox.setValue(locations[1]);
            }
        }
    }
    
    
    /** 2進入力欄の変化をシークバーの範囲に反映する。
    @param width 2進入力欄の幅
    @param paddingLeft 左の余白
    @param paddingRight 右の余白
    */
    @Override
    public final void onValueChanged(final int width, final int paddingLeft, final int paddingRight){
        // For example, width 400, paddingRight 100 and paddingLeft 20 give the bar a range of 20 to 300.
        seekBox.setMax(width - paddingRight);
        // paddingLeft becomes the lowest position the horizontal bar can take.
        seekBox.setMin(paddingLeft);
    }
    
    
    /** 測定結果の転送。
     */
    @Override
    public final void onRefresh(){
        // The vertical bar's offset is byteMeasure's screen y, the same amount onIndexSelected
        // adds to its positions. Its range is the measure's top margin to its bottom y.
        final int[] locations = new int[2];
        byteMeasure.getLocationOnScreen(locations);
        sideSeekBox.setOffset(locations[1]);
        sideSeekBox.setMax(byteMeasure.getBottomY());
        sideSeekBox.setMin(byteMeasure.getTopMargin());
    }
    
    
    /** ボタンのクリック処理。
    キャンセル以外は入力内容を結果として返して終了する。
    @param view 呼出元
    */
    @Override
    public final void onClick(final View view){
        final String raw;
        // A null view is ignored.
        if(null != view){
            // Cancel ends with RESULT_CANCELED and no data. Any other view ends with RESULT_OK;
            // within this class only okButton is also registered for clicks.
            if(R.id.button_cancel == view.getId()){
                builder.setResult(Activity.RESULT_CANCELED);
                builder.finish();
            } else {
                // The text is stored under the extra key on builder.resultIntent, which is then
                // passed as the result.
                raw = binaryView.getText();
                builder.resultIntent.putExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE", raw);
                builder.setResult(Activity.RESULT_OK, builder.resultIntent);
                builder.finish();
            }
        }
    }
    
    
    /** タッチ時の処理内容をここに実装する。
    @param view 本体
    @return 常にtrue
    */
    @Override
    public final boolean onTouch(final View view, final MotionEvent event){
        // Only ACTION_MOVE is handled. Down and up events change nothing, but are still consumed
        // by the return value.
        if(R.id.seek_binary == view.getId()){
            if(MotionEvent.ACTION_MOVE == event.getAction()){
                // Raw coordinates are screen positions. The bar and binaryView's cursor both
                // follow the finger's x, and invalidate redraws the field with the cursor in its
                // new place.
                seekBox.setValue((int) event.getRawX());
                binaryView.findCursorAt((int) event.getRawX());
                binaryView.invalidate();
            }
        } else if(R.id.side_seek == view.getId()){
            if(MotionEvent.ACTION_MOVE == event.getAction()){
                // The finger's screen y moves the vertical bar and is converted by byteMeasure
                // into a value for indexListener, which is byteKey.
                sideSeekBox.setValue((int) event.getRawY());
                indexListener.onIndexSelected(byteMeasure.toValue((int) event.getRawY()));
            }
        }
        // Returning true consumes every touch on both bars, including ones with ids that match
        // neither branch.
        return true;
    }
}
