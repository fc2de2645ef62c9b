package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

/** ドロワーの開閉に応じて表示を変化させる。
開閉、スライドの前後で表示を変化させるための処理。
*/
final class DrawerToggleListener extends ActionBarDrawerToggle {
    
    /** 本体 */
    private VisualizerScreen screen;
    
    
    
    /** コンストラクタ。
    文言IDの引数は使わず、固定の文言を用いる。
    @param visualizer 本体
    @param activity Activity
    @param layout DrawerLayout
    @param open 展開時の文言ID
    @param close 閉鎖時の文言ID
    */
    DrawerToggleListener(final VisualizerScreen visualizer, final Activity activity, final DrawerLayout layout,
            final int open, final int close){
        // The open and close IDs passed in are ignored; these fixed strings are always used.
        super(activity, layout, R.string.drawer_open, R.string.drawer_close);
        screen = visualizer;
    }
    
    
    
    /** ドロワーの開閉時の処理。
     @param drawerView 本体
     */
    @Override
    public final void onDrawerOpened(final View drawerView){
        super.onDrawerOpened(drawerView);
        // Rebuild the options menu after the base toggle handling.
        screen.host.invalidateOptionsMenu();
    }
    
    
    
    /** ドロワーの動きの中で呼び出される。
     @param drawerView 本体
     @param slideOffset オフセット
     */
    @Override
    public final void onDrawerSlide(final View drawerView, final float slideOffset){
        super.onDrawerSlide(drawerView, slideOffset);
        // Runs on every slide step, so a touch in progress on the graph ends as the drawer moves.
        screen.graphController.stop();
    }
    
    
    
    /** ドロワーの開閉時の処理。
     @param drawerView 本体
     */
    @Override
    public final void onDrawerClosed(final View drawerView){
        super.onDrawerClosed(drawerView);
        // Rebuild the options menu after the base toggle handling.
        screen.host.invalidateOptionsMenu();
    }
}
