package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/** グループごとに分割された定数項目を表示するビュー<br>
 * 1グループ、1ヘッダーの定数定義項目を一定のUIで表示
 *
 */
public class ConstantDefinitionView extends ExpandableListView {



	/** コンストラクタ<BR>
	 *
	 * @param context コンテキスト
	 */
	public ConstantDefinitionView(Context context ) {

		// 親クラスのコンストラクタを実行
		super( context );

		// このビューの初期化処理
		init( context );

	}// このビューを生成するパブリック・コンストラクタ

	/**
	 * Same init as the other constructors, so the group indicator is hidden whether the view is
	 * inflated or built in code.
	 */
	public ConstantDefinitionView(Context context, AttributeSet attrs) {

		// 親クラスのコンストラクタを実行
		super( context, attrs );

		// このビューの初期化処理
		init( context );

	}// このビューを生成するパブリック・コンストラクタ

    /**
     * Same as above for the style constructor; init must run here too, or groups inflated with a
     * style would show the indicator.
     */
    public ConstantDefinitionView(Context context, AttributeSet attrs, int defStyle) {

    	// 親クラスのコンストラクタを実行
    	super( context, attrs, defStyle );

    	// このビューの初期化処理
		init( context );

    }// このビューを生成するパブリック・コンストラクタ

    /** このビューの初期化処理<br>
     *
     * @param context コンテキスト
     */
    private void init( Context context ) {

    	// リソース情報を取得
    	context.getApplicationContext().getResources();

    	// グループ展開用のインジケータは表示しない
    	setGroupIndicator( null );

    }// init( Context )

    /** 各グループの折り畳み表示状態のコレクションを取得する<br>
     *
     * @return 各グループの折り畳み表示状態のコレクション(アダプタがなければnull)
     */
    public final List getExpandedStates() {

    	// 都度アダプタを取得する
    	ExpandableListAdapter expandableAdapter = getExpandableListAdapter();

    	// アダプタが取得できなかった場合は nullを返す
    	if( expandableAdapter == null ) return null;

    	// 各グループの展開状態を格納するリストを作成
    	List expandedStates = new ArrayList();

    	// 各グループの表示に対して要求
    	for( int index = 0; expandableAdapter.getGroupCount() > index; index++ ) {

    		// 現在の展開状態を取得してリストに加える
    		expandedStates.add( Boolean.valueOf( isGroupExpanded( index ) ) );

    	}// for( int index = 0; expandableAdapter.getGroupCount() > index; index++ )

    	// Holds one Boolean per group in adapter order, true for expanded. With zero groups the
    	// list is empty. It can be passed back to setExpandedStates, which needs an adapter and a
    	// non-null list, applies only as many entries as both sizes allow, and leaves other groups
    	// untouched.
    	return expandedStates;

    }//getExpandedStates

    /** 各グループの折り畳み表示状態を設定する<br>
     *
     * @param statesList 各グループの折り畳み表示状態のコレクション
     */
    public final void setExpandedStates( final List statesList ) {

    	// 都度アダプタを取得する
    	ExpandableListAdapter expandableAdapter = getExpandableListAdapter();

    	// 各グループの表示に対して要求
    	for( int index = 0; statesList.size() > index && expandableAdapter.getGroupCount() > index; index++ ) {

    		// 折り畳み表示にするのか展開表示にするのかを判別
    		if( ( ( Boolean )statesList.get( index ) ).booleanValue() ) {

    			// 展開表示の場合は展開する
    			expandGroup( index );

    		}//if( ( ( Boolean )statesList.get( index ) ).booleanValue() )
    		else {

    			// 折り畳み表示の場合は折り畳む
    			collapseGroup( index );

    		}//else

    	}// for( int index = 0; statesList.size() > index && expandableAdapter.getGroupCount() > index; index++ )

    }//setExpandedStates( List )

    // 親クラスのメソッドオーバーライド
    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec) {

    	// heightMeasureSpecを無視して十分大きな上限値で再測定
    	super.onMeasure( widthMeasureSpec, View.MeasureSpec.makeMeasureSpec( 10000, View.MeasureSpec.AT_MOST ) );

    }//onMeasure( int, int )

}// class ConstantDefinitionView
