/*
 * Builds a panel of buttons from the constant definitions in a ZSppConfig_V2; pressing one writes
 * its text or binary payload to the current SppConnection. rebuildButtons wraps the buttons into
 * rows no wider than availableWidth, which onMeasure sets and then rebuilds on every measure.
 * Connection callbacks record the transport and the connected flag, and setButtonsEnabled enables
 * and highlights the buttons only while connected. init must run before setConfig or measuring,
 * because it supplies the container, inflater and colours.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import jp.co.quaralia.z3android.configuration.ConstantValueDefs.constant_def_t;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.z3android.regex.BinaryNotAcceptable;
import jp.co.quaralia.z3android.regex.RegexParser;
import jp.co.quaralia.bluetooth.ConnectionListener;
import jp.co.quaralia.bluetooth.DataSourceController;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.SppConnection;
import jp.co.quaralia.z3dv.util.BinaryCodec;

public class SppController extends LinearLayout implements View.OnClickListener, Comparable, ConnectionListener{
	private Activity activity = null;
	private int maxHeight = 0;
	private SppConnection transport = null;
	private ZSppConfig_V2 config = null;
	/**
	 * A very large default lets any number of buttons share one row until a real width is
	 * measured.
	 */
	private int availableWidth = 268435455;
	private boolean connected = false;
	private int highlightColor;
	private int dimColor;
	private LinearLayout container = null;
	private LayoutInflater inflater = null;
	public SppController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SppController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SppController(Context context) {
		super(context);
	}

	/**
	 * Hides the container when there is no config or no definitions. Definitions with an empty
	 * label or an empty payload (bin_data when binary, str_data otherwise) get no button. Each
	 * button's meta tag is "type:index", with 1 for binary and 0 for text, and index points into
	 * the definitions list for onClick.
	 */
	private void rebuildButtons() {
		container.removeAllViews();
		if(config == null) {
			container.setVisibility(View.GONE);
		}else{
			if(config.getConstantData().getConstantDefs().size() != 0){
				LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
				params.topMargin = 5;
				LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				buttonParams.rightMargin = 5;
				LinearLayout row = new LinearLayout(activity);
				row.setOrientation(HORIZONTAL);
				List<constant_def_t> definitions = config.getConstantData().getConstantDefs();
				int width = 0;
				for(int i = 0; definitions.size() > i; ++i){
					constant_def_t def = definitions.get(i);
					if(def.binary) {
						if("".equals(def.label) || "".equals(def.bin_data)){
							continue;
						}
					}else{
						if("".equals(def.label) || "".equals(def.str_data)){
							continue;
						}
					}
					
					TextView button = (TextView)inflater.inflate(R.layout.sensor_control_button, null);
					button.setText(def.label);
					if(def.binary){
						button.setTag(R.id.SPP_CONTROLLER_BUTTON_META_TAG, "1" + ":"+ i);
					}else{
						button.setTag(R.id.SPP_CONTROLLER_BUTTON_META_TAG, "0" + ":"+ i);
						// In the text payload, two backslashes become one literal backslash, and a
						// backslash followed by r or n becomes CR or LF. Example: the characters A
						// \ r \ \ n become "A", CR, "\", "n", because splitting happens before the
						// escapes are replaced.
						String[] string_splitted = TextUtils.split(def.str_data, "\\\\\\\\");
						for(int j = 0; string_splitted.length > j; ++j) {
							string_splitted[j] = string_splitted[j].replaceAll("\\\\r", "\r");
							string_splitted[j] = string_splitted[j].replaceAll("\\\\n", "\n");
						}
						button.setTag(R.id.SPP_CONTROLLER_BUTTON_TAG, TextUtils.join("\\", string_splitted));
					}
					button.setOnClickListener(this);
					// Buttons start disabled; onMeasure calls setButtonsEnabled after each
					// rebuild.
					button.setEnabled(false);
					// A measure spec of 0 means UNSPECIFIED, which gives the button's natural
					// width.
					button.measure(0,0);
					int measuredWidth = button.getMeasuredWidth()+5;
					// A row is closed only when it already holds a button and the next one would
					// overflow, so a button wider than the limit still gets a row to itself.
					// Example: with a limit of 300 and widths of 120 each, two buttons fit (240)
					// and the third starts a new row.
					if(width != 0){
						if(availableWidth < width + measuredWidth){
							container.addView(row,params);
							row = new LinearLayout(activity);
							width = 0;
						}
					}
					width +=  measuredWidth;
					row.addView(button, buttonParams);
				}
				if(width != 0){
					params.bottomMargin = 5;
					container.addView(row, params);
				}
				container.setVisibility(View.VISIBLE);
			}else{
				container.setVisibility(View.GONE);
			}
		}
	}
	private void updateButtons(){
		setButtonsEnabled(true);
	}
	/**
	 * Half the screen height is the most height that onMeasure gives super.onMeasure.
	 */
	final public void init(Activity activity){
		this.activity = activity;
		this.maxHeight = DeviceEnvironment.getInstance().getScreenHeight()/2;
		dimColor = DeviceEnvironment.getColor(activity.getResources(), R.color.sensor_control_button_dim);
		highlightColor = DeviceEnvironment.getColor(activity.getResources(), R.color.sensor_control_button_highlight);
		// The container is looked up among this view's children, so the layout must be inflated
		// before init.
		this.container = (LinearLayout)findViewById(R.id.sensor_controller_buttons_container);
		inflater = LayoutInflater.from(activity);
	}
	final public void setConfig(final ZSppConfig_V2 config){
		this.config = config;
		rebuildButtons();
	}
	@Override
	final public void onDataReceived(DataSourceController client){
		// The device becomes the write target for button clicks.
		transport = (SppConnection)client.getDevice();
		connected = true;
		this.setButtonsEnabled(true);
	}
	/**
	 * Buttons are enabled and highlighted only when both connected and enabled are true.
	 */
	public final void setButtonsEnabled(boolean enabled){
		int rowAmount = container.getChildCount();
		for(int i = 0; rowAmount > i; ++i){
			// Each child of the container is a row of buttons, as rebuildButtons builds it.
			ViewGroup row = (ViewGroup)container.getChildAt(i);
			int colAmount = row.getChildCount();
			for(int j = 0; colAmount > j; ++j){
				TextView button = (TextView)row.getChildAt(j);
				button.setEnabled(connected && enabled);
				button.setTextColor(connected && enabled ? highlightColor : dimColor);
			}
		}
	}
	@Override
	final public void onClosing() {
		transport = null;
		connected = false;
		// Passing true still leaves the buttons disabled and dim, because connected is now false.
		this.setButtonsEnabled(true);
	}
	@Override
	final public void onConnecting(DataSourceController client){
		// Stores the transport but leaves connected unchanged, so the buttons keep their state.
		transport = (SppConnection)client.getDevice();
	}
	@Override
	public final void onReady(DataSourceController client){
		transport = null;
		connected = false;
		this.setButtonsEnabled(true);
	}
	@Override
	final public void onScanning(DataSourceController client){
		transport = null;
		connected = false;
		this.setButtonsEnabled(true);
	}
	@Override
	public int compareTo(Object another) {
		return this.toString().compareTo((((ConnectionListener)another).toString()));
	}
	@Override
	public void onClick(View sourceView){
		switch(sourceView.getId()){
		case R.id.sensor_controller_button:
			// Example: the meta tag "1:3" means a binary payload taken from definition 3.
			String meta = (String)sourceView.getTag(R.id.SPP_CONTROLLER_BUTTON_META_TAG);
			int sepIdx = meta.indexOf(':');
			int type = Integer.parseInt(meta.substring(0,sepIdx));
			int index = Integer.parseInt(meta.substring(sepIdx+1));
			switch(type){
			case 0:
				String text = (String)sourceView.getTag(R.id.SPP_CONTROLLER_BUTTON_TAG);
				try {
					// Text is sent as UTF-8; a write failure is shown as a toast.
					transport.write(text.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
				} catch (IOException exception) {
					Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				// The payload is read from the config at click time by index, which matches
				// because rebuildButtons runs on every measure.
				String src = ((constant_def_t)config.getConstantData().getConstantDefs().get(index)).bin_data;
				try {
					RegexParser parser = RegexParser.getInstance();
					Matcher matcher = parser.binaryMatcher(src);
					List<Byte> byteBin = new ArrayList<Byte>();
					while(matcher.find()){
						// Each match's first group is parsed as hex and mapped through
						// BinaryCodec.byteTable to the byte that is sent.
						byteBin.add(BinaryCodec.byteTable[Integer.parseInt(matcher.group(1), 16)]);
					}
					byte[] collect = new byte[byteBin.size()];
					int cursor = 0;
					for(Byte unit : byteBin){
						collect[cursor++] = unit;
					}
					transport.write(collect);
				} catch (BinaryNotAcceptable e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (IOException exception){
					Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				// rebuildButtons writes only types 0 and 1.
				throw new RuntimeException("Invalid type idx.");
			}
			break;
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero width falls back to the large default before the rebuild.
		if(MeasureSpec.getSize(widthMeasureSpec) == 0){
			availableWidth = 268435455;
			rebuildButtons();
			setButtonsEnabled(true);
			super.onMeasure(availableWidth, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
			return;
		}
		// All three modes take the size in the spec as the row width limit.
		switch(MeasureSpec.getMode(widthMeasureSpec)) {
		case MeasureSpec.AT_MOST:
			availableWidth = MeasureSpec.getSize(widthMeasureSpec);
			break;
		case MeasureSpec.EXACTLY:
			availableWidth = MeasureSpec.getSize(widthMeasureSpec);
			break;
		case MeasureSpec.UNSPECIFIED:
			availableWidth = MeasureSpec.getSize(widthMeasureSpec);
			break;
		default:
			throw new RuntimeException("onMeasure()のモードがおかしい");
		}
		rebuildButtons();
		updateButtons();
		// The height is capped at most at the half screen height set by init.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
