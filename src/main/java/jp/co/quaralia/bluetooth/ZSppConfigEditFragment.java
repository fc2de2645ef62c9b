/*
 * Edits an SPP configuration screen. Two radio groups choose master or slave and plain or
 * encrypted, and a tappable description shows the slicing format held by a FormatHolder. A
 * ConstantDefinitionView lists constant values backed by a working ConstantValueDefs copy.
 * setConfig pushes a config into these views, and getConfig reads them back into this fragment's
 * config. Sub-screen results update the format or the binary data, and every edit ends in
 * listener.onValueChanged. Views exist only after onCreateView with resources set, and
 * formatHolder only after onActivityCreated, so setConfig and getConfig need both.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.UUID;

import jp.co.quaralia.z3android.configuration.ConstantValueDefs;
import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.z3dv.widget.ConfigListAdapter;
import jp.co.quaralia.z3dv.widget.ConfigListListener;
import jp.co.quaralia.z3dv.widget.ConfigListener;
import jp.co.quaralia.z3dv.widget.ConstantDefinitionView;
import jp.co.quaralia.z3dv.widget.SimpleChangeListener;

public class ZSppConfigEditFragment extends Fragment implements View.OnClickListener, ConfigListListener {
    /**
     * Accepts only the steps 0 to 3 and throws ApplicationBug for any other value.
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
    
    private TextView titleView = null;
    private TextView descriptionView = null;
    private TextView statusView = null;
    private RadioGroup masterGroup = null;
    private RadioGroup secureGroup = null;
    /**
     * One span instance is reused for every description text. Each use sets it on a newly built
     * Spannable.
     */
    private final UnderlineSpan underlineSpan = new UnderlineSpan();
    
    Resources resources = null;
    
    private ConstantDefinitionView definitionView = null;
    ZSppConfig_V2 config = null;
    private FormatHolder formatHolder = null;
    
    /**
     * Working copy of the constant values shown in the list. It is filled from a config in
     * setConfig and copied back in getConfig.
     */
    private ConstantValueDefs defs = new ConstantValueDefs();
    ConfigListener callback = null;
    
    SimpleChangeListener listener = new SppConfigChangeListener(this);
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreate. Code that reads formatHolder, such as setConfig or
        // a click, needs the activity to have been created first.
        formatHolder = new FormatHolder(this, (byte) 0);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
        // Request 103 returns a hex string for the row at the given index of the constant list.
        case 103:
            if (Activity.RESULT_OK == resultCode) {
                String br = data.getStringExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE");
                int dataIdx = data.getIntExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_DATA_IDX", -1);
                // A missing index extra defaults to -1 and is rejected here.
                if (dataIdx < 0) throw new RuntimeException("Invalid fixed data type");
                ((ConfigListAdapter) definitionView.getExpandableListAdapter()).setBinaryData(dataIdx, br);
                this.onBinaryChanged();
            }
            break;
        // Request 12 returns an edited format. It replaces the held one, then the description and
        // status are redrawn.
        case 12:
            if (Activity.RESULT_OK == resultCode) {
                formatHolder.format = (CustomFormat) data.getSerializableExtra("EXTRA_EDITING_CONFIG");
                updateDescription();
                listener.onValueChanged();
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public final void onBinaryChanged() {
        // Collapsing and re-expanding group 0 around the change notification makes the list
        // rebuild that group's child rows. onItemAdded and onItemDeleted use the same sequence.
        definitionView.collapseGroup(0);
        listener.onValueChanged();
        definitionView.expandGroup(0);
    }

    @Override
    public void onClick(final View v) {
        switch(v.getId())
        {
        case R.id.z3_const_descriptor_description:
            // Tapping the description opens the format editor. Its result comes back through
            // request 12.
            formatHolder.edit();
            break;
        case R.id.z3_const_rename_chara_name:
            // Tapping the title clears the format and shows the default summary with the status
            // hidden, like the no-format branch of updateDescription.
            formatHolder.format = null;
            final String format = resources.getString(R.string.flagpole_single_format_summary);
            
            final Spannable spannable = Spannable.Factory.getInstance().newSpannable(format);
            // The span covers the whole text. Its flags are read before it is attached to this
            // Spannable, which yields 0.
            spannable.setSpan(underlineSpan, 0, format.length(), spannable.getSpanFlags(underlineSpan));
            
            descriptionView.setText(spannable, TextView.BufferType.SPANNABLE);
            
            statusView.setVisibility(View.GONE);
            
            listener.onValueChanged();
            break;
        default:
            // Only the description and title register this listener, so any other id is treated as
            // a programming error.
            throw new ApplicationBug("処理不能なクリックイベント id:" + v.getId());
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.cfgedit_final, container, false);
        
        // All view fields stay null when resources are unset. Later methods use them without
        // checking.
        if(null != resources) {
            titleView = (TextView) res.findViewById(R.id.z3_const_rename_chara_name);
            descriptionView = (TextView) res.findViewById(R.id.z3_const_descriptor_description);
            statusView = (TextView) res.findViewById(R.id.z3_const_descriptor_stat);
            masterGroup = (RadioGroup) res.findViewById(R.id.z3_singlepipe_layerphy);
            secureGroup = (RadioGroup) res.findViewById(R.id.z3_singlepipe_encrypt);
            
            descriptionView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            definitionView = (ConstantDefinitionView) res.findViewById(R.id.z3_const_descriptor_definition_list);
            
            // notification of which ConstantValue the binary data is changed
            definitionView.setAdapter(new ConfigListAdapter(this, defs, this, null));
        }
        
        return res;
    }
    
    public final void setCallback(final ConfigListener callback) {
        this.callback = callback;
    }

    /**
     * Updates bottom padding of the list panel.
     */
    public final void updateListPadding() {
        View root;
        if (null == (root = getView().findViewById(R.id.z3_const_descriptor_list_panel))) return;
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(),
                root.getPaddingRight(), AppHelper.getStatusBarHeight());
    }
    
    public final void refreshList() {
        listener.onValueChanged();
    }
    
    /**
     * With listeners off, check() calls such as those in setConfig change the radio groups without
     * reaching listener.
     */
    public final void setListeners(final boolean enableListener) {
        if(enableListener) {
            masterGroup.setOnCheckedChangeListener(listener);
            secureGroup.setOnCheckedChangeListener(listener);
        } else {
            masterGroup.setOnCheckedChangeListener(null);
            secureGroup.setOnCheckedChangeListener(null);
        }
    }
    
    public final void updateDescription() {
        final String format;
        
        // With a format, its name is shown and the status view is styled from a fresh validation
        // report, according to the format's type.
        if(formatHolder.hasFormat()) {
            format = formatHolder.format.getName();
            statusView.setVisibility(View.VISIBLE);
            
            final ValidationReport report = formatHolder.format.createErrorReport();
            formatHolder.statusPresenter.applyStyleForType(formatHolder.statusPresenter.typeOf(
                    formatHolder.format), statusView, report);
            
        } else {
            // Without a format, the default summary is shown and the status line is hidden.
            format = resources.getString(R.string.flagpole_single_format_summary);
            statusView.setVisibility(View.GONE);
        }
        final Spannable spannable = Spannable.Factory.getInstance().newSpannable(format);
        spannable.setSpan(underlineSpan, 0, format.length(), spannable.getSpanFlags(underlineSpan));
        
        descriptionView.setText(spannable, TextView.BufferType.SPANNABLE);
    }
    
    /**
     * The fresh config is marked deleted and given a fixed name. It serves as the screen's working
     * buffer.
     */
    public final void initConfig(final UUID uuid) {
        // create a new empty configuration
        config = new ZSppConfig_V2(uuid);
        
        config.markDeleted();
        config.set_name("画面バッファ");
    }
    
    public final void setConfig(ZSppConfig_V2 c) {
        // A null config resets the radios to master and plain and clears defs. The held format and
        // the description are left as they were.
        if (null == c) {
            masterGroup.check(R.id.z3_singlepipe_master);
            secureGroup.check(R.id.z3_singlepipe_plain);
            defs.copy_defs(null);
        } else {
            // 設定情報から生成
            if(c.master) {
                masterGroup.check(R.id.z3_singlepipe_master);
            } else {
                masterGroup.check(R.id.z3_singlepipe_slave);
            }
                    
            if(c.secure) {
                secureGroup.check(R.id.z3_singlepipe_crypt);
            } else {
                secureGroup.check(R.id.z3_singlepipe_plain);
            }
            
            // 設定情報から生成
            formatHolder.format = c.getSlicingConfig();
            
            updateDescription();
            
            // 設定情報から生成
            defs.copy_defs(c.getConstantData());
        }
        
        // Each group that is currently open is closed and reopened, so its rows show the newly
        // copied definitions.
        int n = definitionView.getExpandableListAdapter().getGroupCount();
        for(int i = 0; n > i; ++i) {
            if(definitionView.isGroupExpanded(i)) {
                definitionView.collapseGroup(i);
                definitionView.expandGroup(i);
            }
        }        
    }
    
    public final ZSppConfig_V2 getConfig() {
        // Each flag is true only when its specific button is checked, so having no selection gives
        // slave and plain.
        config.master = (R.id.z3_singlepipe_master == masterGroup.getCheckedRadioButtonId());
        config.secure = (R.id.z3_singlepipe_crypt == secureGroup.getCheckedRadioButtonId());
        
        // A missing format is stored as null.
        if(formatHolder.hasFormat()) {
            config.set_slicing_config(formatHolder.format);
        } else {
            config.set_slicing_config(null);
        }
        // Copies the working definitions into the config's own constant data object rather than
        // replacing that object.
        config.getConstantData().copy_defs(defs);
        
        return config;
    }

    @Override
    public final void onItemAdded() {
        definitionView.collapseGroup(0);
        listener.onValueChanged();
        definitionView.expandGroup(0);
    }

    @Override
    public final void onItemDeleted() {
        definitionView.collapseGroup(0);
        listener.onValueChanged();
        definitionView.expandGroup(0);
    }

}
