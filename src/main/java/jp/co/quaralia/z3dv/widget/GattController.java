/*
 * Shows the characteristics of one GATT connection as an expandable list and redraws it as
 * connection events arrive. setDevice builds a CharacteristicListAdapter from the connection's
 * config. Each listener callback that acts then collapses and re-expands the open groups, so their
 * children are rebuilt. The refreshing flag and charaInfoMap hold the state changed between these
 * redraws. setActivity must run before layout, since it sets the half-screen height cap and the
 * row colours, and setDevice must run before any redrawing event, since redrawing needs the
 * adapter.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.quaralia.bluetooth.ConnectionListener;
import jp.co.quaralia.bluetooth.DataSourceController;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.GattConnection;
import jp.co.quaralia.bluetooth.R;

public class GattController extends ExpandableListView implements Comparable, ConnectionListener {
    /**
     * Height cap in pixels used by onMeasure; it is 0 until setActivity sets it to half the screen
     * height.
     */
    private int maxHeight;
    /**
     * Both colours stay 0 until setActivity reads them from resources.
     */
    int groupBackgroundColor;
    int childBackgroundColor;
    Activity activity;
    GattConnection device;
    boolean refreshing;
    //key = InfoUuid, value = CharacteristicValue
    Map charaInfoMap;

    // Collapses and re-expands every expanded group so its children are redrawn
    private void refreshExpandedGroups() {
        // The group count is read once. For 3 groups with only group 1 open, just group 1 is
        // collapsed and re-expanded. This needs an adapter, so setDevice must have run first.
        for (int w = 0, max = getExpandableListAdapter().getGroupCount(); max > w; w++) {
            if (isGroupExpanded(w)) {
                collapseGroup(w);
                expandGroup(w);
            }
        }
    }

    public GattController(Context context) {
        super(context);
        this.maxHeight = 0;
        this.activity = null;
        this.device = null;
        this.refreshing = false;
        charaInfoMap = new TreeMap();
        initIndicator(context);
    }

    public GattController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxHeight = 0;
        this.activity = null;
        this.device = null;
        this.refreshing = false;
        charaInfoMap = new TreeMap();
        initIndicator(context);
    }

    public GattController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.maxHeight = 0;
        this.activity = null;
        this.device = null;
        this.refreshing = false;
        charaInfoMap = new TreeMap();
        initIndicator(context);
    }

    private void initIndicator(Context context){
        this.setGroupIndicator(null);
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
        this.maxHeight = DeviceEnvironment.getInstance().getScreenHeight();
        // Integer division: a screen height of 1920 gives 960, and 1921 also gives 960.
        this.maxHeight = this.maxHeight / 2;

        this.groupBackgroundColor = DeviceEnvironment.getColor(activity.getResources(), R.color.custourm_group_item_background);
        this.childBackgroundColor = DeviceEnvironment.getColor(activity.getResources(), R.color.custourm_children_item_background);
    }

    @Override
    public final void onClosing() {
        // Closing or becoming ready sets refreshing back to false; only onDataReceived sets it
        // true.
        this.refreshing = false;
        refreshExpandedGroups();
    }

    @Override
    public final void onConnecting(DataSourceController dataSourceController) {
        CharacteristicListAdapter characteristicListAdapter = (CharacteristicListAdapter) getExpandableListAdapter();
        // Blanks the shown value of every characteristic in the config, so earlier values are not
        // shown while connecting; charaInfoMap must hold an entry for each of these UUIDs.
        for (Iterator<UUID> itr = characteristicListAdapter.config.getCharaInfos().keySet().iterator(); itr.hasNext(); ) {
            UUID infoUuid = itr.next();
            CharacteristicValue characteristicValue = (CharacteristicValue) charaInfoMap.get(infoUuid);
            characteristicValue.value = "";
        }
        refreshExpandedGroups();
    }

    @Override
    public final void onReady(DataSourceController dataSourceController) {
        this.refreshing = false;
        refreshExpandedGroups();
    }

    @Override
    public final void onScanning(DataSourceController dataSourceController) {
    }

    @Override
    public final void onDataReceived(DataSourceController dataSourceController) {
        // The flag is set before the redraw, so the rebuilt children see that data has arrived.
        this.refreshing = true;
        refreshExpandedGroups();
    }

    public final void setDevice(GattConnection device) {
        this.device = device;
        // A new adapter is built for each device, from that device's config.
        CharacteristicListAdapter adapter = new CharacteristicListAdapter(this, device.getConfig());
        setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As tall as the rows, at most half the screen.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST);
        // Before setActivity runs, maxHeight is 0, so the spec allows no height at all.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int compareTo(Object another) {
        ConnectionListener connectionListener = (ConnectionListener) another;
        // Orders listeners by their toString text, which for classes that keep Object's default is
        // the class name plus a hash code; an argument that is not a ConnectionListener throws
        // ClassCastException.
        return this.toString().compareTo(connectionListener.toString());
    }
}
