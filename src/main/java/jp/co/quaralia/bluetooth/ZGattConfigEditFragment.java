/*
 * Edits the GATT side of a device configuration through an expandable list of characteristics. The
 * list's GattGroupAdapter keeps its own working config. setConfig and save copy data into it, and
 * getConfig copies it back into this fragment's config. Results from sub-screens arrive in
 * onActivityResult: request 12 brings a slicing format for one characteristic, and request 103
 * brings binary data for one constant value. onCreate must run before onCreateView, which only
 * creates the list when resources are set. initConfig must run before setConfig(null), which reads
 * the device and service from config.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.UUID;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.UuidValidationReport;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.bluetooth.WellPreparedGatt.ZGattError;
import jp.co.quaralia.z3dv.widget.ConfigListAdapter;
import jp.co.quaralia.z3dv.widget.ConfigListener;
import jp.co.quaralia.z3dv.widget.SimpleChangeListener;

public class ZGattConfigEditFragment extends Fragment {
    /**
     * Accepts only the steps 0 to 3 and throws ApplicationBug for anything else. It returns
     * nothing.
     */
    public static void checkStep(final int step) {
        switch (step) {
        case 0:
        case 1:
        case 2:
        case 3:
            break;
        default:
            throw new ApplicationBug("ステートが不正");
        }
    }
    
    ExpandableListView listView = null;
    ZGattConfig_V2 config = null;
    ConfigListener callback = null;
    Resources resources;
    UuidValidationReport report = null;
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
        // Request 12 returns an edited slicing format. The index selects the characteristic holder
        // in the adapter's child map, and a missing extra looks up key -1.
        case 12:
            if (Activity.RESULT_OK == resultCode) {
                int dataIdx = data.getIntExtra("EXTRA_EDITING_CHARACTERISTIC_IDX", -1);
                @SuppressWarnings("javadoc")
                final CharacteristicHolder c = (CharacteristicHolder) ((GattGroupAdapter) listView.getExpandableListAdapter())
                        .childMap.get(dataIdx);
                c.sliceHelper.characteristicConfig.set_slicing_config(
                        (CustomFormat) data.getSerializableExtra("EXTRA_EDITING_CONFIG")
                        );
                // The summary is refreshed before listeners are told, so they see the new text.
                c.updateSummary();
                listener.onValueChanged();
            }
            break;
        // Request 103 returns a hex string. The general tag selects the characteristic, and the
        // data index selects the row inside that characteristic's nested list.
        case 103:
            if (Activity.RESULT_OK == resultCode) {
                String encodedHex = data.getStringExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE");
                // Unboxed directly, so this extra must be present.
                int dataIdxRoot = ((Integer) data.getSerializableExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_GENERAL_TAG"));
                int dataIdx = data.getIntExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_DATA_IDX", -1);
                // A missing index extra defaults to -1 and is rejected here.
                if (dataIdx < 0) throw new RuntimeException("Invalid fixed data type");
                
                final GattGroupAdapter groupAdapter = (GattGroupAdapter) listView.getExpandableListAdapter();
                ConfigListAdapter childAdapter =
                        (ConfigListAdapter) ((CharacteristicHolder) groupAdapter.childMap.get(dataIdxRoot)).descriptorList.getExpandableListAdapter();
                childAdapter.setBinaryData(dataIdx, encodedHex);
                ((CharacteristicHolder) groupAdapter.childMap.get(dataIdxRoot)).onBinaryChanged();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Created with the fragment and bound to it, so every change notification goes through this
     * fragment.
     */
    SimpleChangeListener listener = new GattConfigChangeListener(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so that onCreateView can use a non-null value as its guard.
        resources = getResources();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.cfgedit_chara, container, false);
        
        // listView stays null when resources were never set. Later methods dereference it without
        // checking.
        if(null != resources) {
            listView = (ExpandableListView) result.findViewById(R.id.z3_input_characteristc_definition_list);
            listView.setGroupIndicator(null);    
        }
        
        return result;
    }
    
    /**
     * Updates bottom padding of the fixed data panel.
     */
    public final void updateListPadding() {
        View root;
        // Returns quietly when the panel is not in this layout. Otherwise the bottom padding
        // becomes the status bar height, and the other three sides are kept.
        if (null == (root = getView().findViewById(R.id.z3_const_descriptor_fixed_data_panel))) return;
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(),
                root.getPaddingRight(), AppHelper.getStatusBarHeight());
    }
    
    /**
     * The fresh config is marked deleted and given a fixed name. It serves as the screen's working
     * buffer.
     */
    public final void initConfig(final BluetoothDevice device, final UUID serviceUuid) {
        // create a new empty configuration
        config = new ZGattConfig_V2(device, serviceUuid);
        
        config.markDeleted();
        config.set_name("画面バッファ");
    }
    
    public final void setConfig(ZGattConfig_V2 c) {
        
        // With no config given, a new one is built for the current device and service, filled from
        // the special config for that pair. initConfig must therefore have run first.
        if (null == c) {
            c = new ZGattConfig_V2(config.getDevice(), config.getServiceUuid());
            final ZGattConfig_V2 specialConfig = ZGattConfig_V2.getOrCreateSpecialConfig(c.getDevice(), c.getServiceUuid());
            c.copy_config(specialConfig);
        }
        
        // カスタムアダプタを作成
        final GattGroupAdapter groupAdapter;
        // The existing adapter is reused so its working config persists across calls. An adapter
        // is created only on first use.
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        if(null == adapter) {
            groupAdapter = new GattGroupAdapter(this);
        } else {
            groupAdapter = (GattGroupAdapter) adapter;                
        }
        
        // 画面状態としてのconfigに設定値をコピー
        groupAdapter.config.copyCharaInfos(c, true);
        
        // リフレッシュ
        listView.setAdapter(groupAdapter);
    }

    public final void setCallback(final ConfigListener callback) {
        this.callback = callback;
    }    
    
    public final void refresh() {
        listener.onValueChanged();
    }

    /**
     * Reloads characteristics in two steps: into config, then into the adapter's copy. Either
     * failure shows a toast with the error's message and returns before the list is replaced.
     */
    public final void save() {
        final GattGroupAdapter groupAdapter;
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        if(null == adapter) {
            groupAdapter = new GattGroupAdapter(this);
        } else {
            groupAdapter = (GattGroupAdapter) adapter;                
        }
        
        try {
            config.loadCharacteristics();
        } catch (final ZGattError e) {
            Toast.makeText(getActivity(), getResources().getString(e.getMessageResId()), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The adapter's copy is loaded only after config's own load has succeeded.
        groupAdapter.config.copyCharaInfos(config, false);
        
        try {
            groupAdapter.config.loadCharacteristics();
        } catch (final ZGattError e) {
            Toast.makeText(getActivity(), getResources().getString(e.getMessageResId()), Toast.LENGTH_SHORT).show();
            return;
        }

        // Attach
        listView.setAdapter(groupAdapter);
        // Listeners are told only after the adapter is attached, so they see the reloaded list.
        listener.onValueChanged();
    }
    
    public static void setEnabled(boolean enable) {
    }
    
    public final ZGattConfig_V2 getConfig() {
        // Copies the adapter's working state into config and returns that same object. An adapter
        // must already be attached.
        GattGroupAdapter gga = (GattGroupAdapter) listView.getExpandableListAdapter();
        config.copy_config(gga.config);
        return config;
    }

}
