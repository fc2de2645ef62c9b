/*
 * Runs the About screen's subscription section. The constructor finds the title, status and action
 * views, underlines the title, registers this presenter with the discovery service as a
 * Refreshable, sets the activity state to 1 and draws once. updateViews turns the activity's state
 * into the action button's text, color, enabled flag and visibility, and into the status text. In
 * state 1 it also uses the service's edition. refresh sets the state back to 1 and redraws, so
 * each refresh shows the edition-based view.
 */
package jp.co.quaralia.bluetooth;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

/** Aboutメニューに関する実際の画面更新処理を行う。
状態の文字列の表示や購読ボタンの表示を行う。
*/
final class AboutPresenter implements Refreshable {
    
    /** バージョン情報の参照先画面 */
    private AboutActivity activity;
    
    /** 案内文の下線 */
    private final UnderlineSpan underlineSpan;
    
    /** 案内文本体 */
    private final TextView titleView;
    
    /** 状態名称本体 */
    private final TextView statusView;
    
    /** 購入ボタン本体 */
    private final TextView actionButton;
    
    
    /** リソース */
    private final Resources resources;
    
    /** 無効時の文字色 */
    private final int disabledColor;

    /** 有効時の文字色 */
    private final int enabledColor;
    
    
    
    /** コンストラクタ。
    @param activity AboutActivity
    */
    AboutPresenter(final AboutActivity activity){
        this.activity = activity;
        underlineSpan = new UnderlineSpan();
        titleView = (TextView) activity.findViewById(R.id.text_message_visit_site2);
        statusView = (TextView) activity.findViewById(R.id.text_subscription_status2);
        actionButton = (TextView) activity.findViewById(R.id.button_action2);
        
        resources = activity.getApplicationContext().getResources();
        disabledColor = DeviceEnvironment.getColor(resources, R.color.about_button_disabled);
        enabledColor = DeviceEnvironment.getColor(resources, R.color.about_button_enabled);
        final String title = resources.getString(R.string.info_instruction_about);
        // The cast needs the TextView to hold Spannable text. The underline runs from 0 to the
        // length of info_instruction_about, so that string must be no longer than the view's text,
        // or setSpan throws. getSpanFlags on a span that is not yet attached returns 0.
        final Spannable spanText = (Spannable) titleView.getText();
        spanText.setSpan(underlineSpan, 0, title.length(), spanText.getSpanFlags(underlineSpan));
        titleView.setText(spanText, TextView.BufferType.SPANNABLE);
        
        /* 購読状態の変化の通知先に自分を登録しておく。
        */
        DeviceEnvironment.getInstance().getDiscoveryService().addRefreshable(this);
        // The state is changed before the first updateViews, which reads activity.state to pick
        // its branch.
        activity.changeState(1);
        updateViews();
        return;
    }
    
    /** 画面の更新。
     */
    final synchronized void updateViews(){
        // updateViews is synchronized, so the constructor's call and refresh's call do not
        // interleave their view updates on the same presenter.
        final String sub;
        // States 0 and 2 both show a visible but disabled button with checking or confirming text.
        // Only state 1 consults the edition. Any other state throws ApplicationBug.
        switch(activity.state){
        case 0 :
            actionButton.setEnabled(false);
            actionButton.setText(R.string.button_attempt_check_status);
            actionButton.setTextColor(disabledColor);
            actionButton.setVisibility(View.VISIBLE);
            statusView.setText(resources.getString(R.string.button_attempt_check_status));
            break;
        case 1 :
            // Editions 0 and 1 get the same enabled subscribe button. Edition 2 removes the button
            // from the layout with GONE and shows the unsubscribe status text. An unknown edition
            // throws.
            switch(DeviceEnvironment.getInstance().getDiscoveryService().getEdition()){
            case 0 :
            case 1 :
                actionButton.setEnabled(true);
                actionButton.setText(R.string.button_try_subscribe);
                actionButton.setTextColor(enabledColor);
                actionButton.setVisibility(View.VISIBLE);
                sub = resources.getString(R.string.status_subscribe_standard);
                statusView.setText(sub);
                break;
            case 2 :
                actionButton.setEnabled(false);
                actionButton.setText("");
                actionButton.setTextColor(disabledColor);
                actionButton.setVisibility(View.GONE);
                sub = resources.getString(R.string.status_unsubscribe_standard);
                statusView.setText(sub);
                break;
            default :
                throw new ApplicationBug("Unknown edition.");
            }
            break;
        case 2 :
            actionButton.setEnabled(false);
            actionButton.setText(R.string.button_confirming_subscription);
            actionButton.setTextColor(disabledColor);
            actionButton.setVisibility(View.VISIBLE);
            statusView.setText(resources.getString(R.string.status_subscribe_standard));
            break;
        default :
            throw new ApplicationBug("Unknown AboutActivity state.");
        }
    }
    
    
    /** 画面リフレッシュ。
    */
    @Override
    public final void refresh(){
        activity.changeState(1);
        updateViews();
    }
}
