/*
 * Runs the visualizer screen of the host activity. It looks up and wires the views, picks a data
 * source (a local sensor, or a Bluetooth SPP or GATT device), and tracks capture through a numeric
 * operation state and view state. A selection arrives through handleIntent, which sets host.mode
 * via setDataSourceUi. For Bluetooth it also builds a config dialog and calls showSppDevice or
 * showGattDevice, whose refresh methods create the data source, register it and add its state
 * listeners. Connection callbacks attach and detach the graph handler and CSV logger and call
 * setOperationState, while the action-bar button starts or stops capture.
 */
package jp.co.quaralia.bluetooth;

import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.ParcelUuid;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import jp.co.quaralia.z3android.configuration.IllegalPlaneInfo;
import jp.co.quaralia.z3android.configuration.PlaneInfo_V2;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.z3dv.datasource.DataSourceFactory;
import jp.co.quaralia.z3dv.datasource.GattDataSource;
import jp.co.quaralia.z3dv.datasource.LocalSensorSource;
import jp.co.quaralia.z3dv.datasource.SppDataSource;
import jp.co.quaralia.z3dv.widget.BlinkController;
import jp.co.quaralia.z3dv.widget.BlinkListener;
import jp.co.quaralia.z3dv.widget.GattConfigDialog;
import jp.co.quaralia.z3dv.widget.GattController;
import jp.co.quaralia.z3dv.widget.GraphPlane;
import jp.co.quaralia.z3dv.widget.GraphPlaneInfoView;
import jp.co.quaralia.z3dv.widget.GraphStatusView;
import jp.co.quaralia.z3dv.widget.GraphTouchHandler;
import jp.co.quaralia.z3dv.widget.GraphZoomButton;
import jp.co.quaralia.z3dv.widget.HeightChangeListener;
import jp.co.quaralia.z3dv.widget.RawBinaryView;
import jp.co.quaralia.z3dv.widget.RawViewController;
import jp.co.quaralia.z3dv.widget.SensorInfoDetailView;
import jp.co.quaralia.z3dv.widget.SppConfigDialog;
import jp.co.quaralia.z3dv.widget.SppController;
import jp.co.quaralia.z3dv.widget.TextCheckButton;
import jp.co.quaralia.z3dv.widget.ValueMeter;
import jp.co.quaralia.z3dv.util.AppHelper;

/**
 * Implements many callback interfaces so that one object receives surface, click, touch,
 * connection, intent, height and blink events. compareTo orders listeners by their toString text.
 */
final class VisualizerScreen implements SurfaceHolder.Callback2,View.OnClickListener,View.OnTouchListener,Comparable<ConnectionListener>,
ConnectionListener,Refreshable,IntentReceiver,HeightChangeListener,BlinkListener{
	/**
	 * The owning activity. It also holds the shared state read and written here: mode, state,
	 * localSensorState, dataReceiver, the SPP and GATT devices, UUIDs and configs, and both
	 * loggers.
	 */
	final ZVisualLogger host;
	private View actionBarView;
	private View actionBarLayout;
	private TextView deviceNameText;
	private TextView statusText;
	private TextView configText;
	private TextView sourceNameText;
	private Switch readWriteText;
	private View actionButton;
	private ImageView stateIcon;
	private TextView stateText;
	private View cancelButton;
	private ViewGroup layoutList;
	private ValueMeter meter;
	private TextCheckButton checkButton;
	/**
	 * Receives graph events, time and values from graphController, and reports its height back
	 * through onHeightChanged.
	 */
	GraphStatusView statusView;
	private ImageView expandIcon;
	private View showListButton;
	private View layoutSensorInfoDetail;
	private SensorInfoDetailView sensorDetailView;
	private SppController sppController;
	private GattController gattController;
	private View panelGraph;
	private GraphZoomButton zoomButton3;
	private GraphZoomButton zoomButton2;
	private GraphZoomButton zoomButton1;
	private GraphZoomButton zoomButton0;
	private TextCheckButton cursorButton;
	private TextCheckButton gridButton;
	/**
	 * Package-private so the refresh methods can reach it through host.controller when adding
	 * state listeners.
	 */
	GraphPlane graphPlane;
	private GraphPlaneInfoView planeInfoView;
	/**
	 * Built in the constructor from the meter, raw check button, raw view and the factory's
	 * session. In SPP mode it also follows connection state.
	 */
	RawViewController sourceController;
	private View panelRaw;
	private RawBinaryView rawBinaryView;
	/**
	 * Package-private so the refresh methods and the zoom buttons can reach it. The graph plane's
	 * touch events also reach it, through onTouch.
	 */
	GraphTouchHandler graphController;
	private View layoutMain;
	private DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	DataSourceList dataSourceList;
	private ExpandableListView dataSourceListView;
	private ActionBar actionBar;
	/**
	 * One span instance is reused by every setStatusText call to underline the whole status text.
	 */
	private final UnderlineSpan underlineSpan;
	/**
	 * Created in surfaceCreated and cleared by stopRenderThread, so it is null whenever no surface
	 * exists.
	 */
	private RenderThread renderThread;
	StateUpdateThread stateUpdateThread;
	private VisualizerHelper visualizerHelper;
	/**
	 * Holds the last value stored by setViewState, from 0 to 4. The constructor's
	 * setDataSourceUi(0) replaces the initial 4 with 2.
	 */
	int viewState;
	/**
	 * Flipped on every onBlinkTick so the busy icon alternates between its on and off drawables.
	 */
	private boolean blinkOn;
	BlinkController statusAnimator;

	/**
	 * Must run after the host's layout is set, because every view is found through
	 * host.findViewById and the header views through the custom action bar. Before the call,
	 * host.mode must already hold 0 to 5, since setOperationState reads it before setDataSourceUi
	 * assigns it.
	 */
	VisualizerScreen(final ZVisualLogger logger){
		host=logger;
		actionBarView=null;
		actionBarLayout=null;
		deviceNameText=null;
		statusText=null;
		configText=null;
		sourceNameText=null;
		readWriteText=null;
		actionButton=null;
		stateIcon=null;
		stateText=null;
		cancelButton=host.findViewById(R.id.visualizer_button_cancel);
		layoutList=(ViewGroup)host.findViewById(R.id.visualizer_layout_list);
		meter=(ValueMeter)host.findViewById(R.id.visualizer_meter);
		checkButton=(TextCheckButton)host.findViewById(R.id.visualizer_button_raw_check);
		statusView=(GraphStatusView)host.findViewById(R.id.visualizer_layout_status);
		expandIcon=(ImageView)host.findViewById(R.id.visualizer_button_status);
		showListButton=host.findViewById(R.id.visualizer_button_list);
		layoutSensorInfoDetail=host.findViewById(R.id.visualizer_layout_sensor_info);
		sensorDetailView=(SensorInfoDetailView)host.findViewById(R.id.visualizer_sensor_info_detail);
		sppController=(SppController)host.findViewById(R.id.spp_controller);
		gattController=(GattController)host.findViewById(R.id.gatt_controller);
		panelGraph=host.findViewById(R.id.visualizer_panel_graph);
		zoomButton3=(GraphZoomButton)host.findViewById(R.id.visualizer_graph_zoom3);
		zoomButton2=(GraphZoomButton)host.findViewById(R.id.visualizer_graph_zoom2);
		zoomButton1=(GraphZoomButton)host.findViewById(R.id.visualizer_graph_zoom1);
		zoomButton0=(GraphZoomButton)host.findViewById(R.id.visualizer_graph_zoom0);
		cursorButton=(TextCheckButton)host.findViewById(R.id.visualizer_graph_cursor_check);
		gridButton=(TextCheckButton)host.findViewById(R.id.visualizer_graph_grid_check);
		graphPlane=(GraphPlane)host.findViewById(R.id.visualizer_plane);
		planeInfoView=(GraphPlaneInfoView)host.findViewById(R.id.graph_plane_info);
		sourceController=null;
		panelRaw=host.findViewById(R.id.visualizer_panel_raw);
		rawBinaryView=(RawBinaryView)host.findViewById(R.id.raw_binaries);
		// Needs graphPlane and both check buttons, so it must come after those lookups.
		graphController=new GraphTouchHandler(graphPlane,cursorButton,gridButton);
		layoutMain=host.findViewById(R.id.drawable_image);
		drawerLayout=(DrawerLayout)host.findViewById(R.id.drawer_layout);
		drawerToggle=null;
		dataSourceList=null;
		dataSourceListView=(ExpandableListView)host.findViewById(R.id.drawer_list);
		actionBar=null;
		underlineSpan=new UnderlineSpan();
		renderThread=null;
		stateUpdateThread=null;
		visualizerHelper=new VisualizerHelper(host);
		viewState=4;
		blinkOn=false;
		DeviceEnvironment.prepare();
		// The status view, the graph plane and the CSV logger all receive graph events from the
		// same handler.
		graphController.addListener(statusView);
		graphController.addListener(graphPlane);
		graphController.setTimeListener(statusView);
		graphController.setValueListener(statusView);
		graphController.addListener(logger.csvLogger);
		sourceController=new RawViewController(meter,checkButton,rawBinaryView,
			DataSourceFactory.getInstance(logger).getSession());
		cancelButton.setOnClickListener(this);
		showListButton.setOnClickListener(this);
		sensorDetailView.bindViews(logger);
		sppController.init(logger);
		gattController.setActivity(logger);
		// Each zoom button gets a fixed level from 0 to 3 and reports changes to graphController.
		zoomButton3.setZoomLevel(3);
		zoomButton2.setZoomLevel(2);
		zoomButton1.setZoomLevel(1);
		zoomButton0.setZoomLevel(0);
		zoomButton3.setZoomListener(graphController);
		zoomButton2.setZoomListener(graphController);
		zoomButton1.setZoomListener(graphController);
		zoomButton0.setZoomListener(graphController);
		// Touches on the plane pass through onTouch here first, which filters presses at the left
		// edge before forwarding to graphController.
		graphPlane.setOnTouchListener(this);
		graphPlane.setCallback(graphController);
		graphPlane.setListener(planeInfoView);
		// Registering as the holder's callback ties the render thread's start and stop to the
		// surface's life.
		graphPlane.getHolder().addCallback(this);
		// Its state is set by setOperationState, and it calls back onBlinkTick to animate the busy
		// icon.
		statusAnimator=new BlinkController(this);
		statusView.setHeightListener(this);
		actionBar = host.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		actionBarView = actionBar.getCustomView();
		actionBar.setLogo(R.drawable.actionbar_icon_menu);
		actionBar.setIcon(R.drawable.actionbar_icon_menu);
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_icon_menu);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		// These views live in the custom action bar view inflated just above, so they can only be
		// looked up after setCustomView.
		actionBarLayout = actionBarView.findViewById(R.id.actionbar_header);
		sourceNameText = (TextView)actionBarView.findViewById(R.id.visualizer_text_2);
		deviceNameText = (TextView)actionBarView.findViewById(R.id.visualizer_text_device_1);
		statusText = (TextView) actionBarView.findViewById(R.id.visualizer_text_device_2);
		configText = (TextView) actionBarView.findViewById(R.id.visualizer_text_device_3);
		readWriteText = (Switch) actionBarView.findViewById(R.id.visualizer_switch_rw);
		readWriteText.setTextOn("ON");
		readWriteText.setTextOff("OFF");
		readWriteText.setShowText(true);
		actionButton = actionBarView.findViewById(R.id.actionbar_button);
		stateIcon = (ImageView)actionBarView.findViewById(R.id.visualizer_image_state);
		stateText = (TextView)actionBarView.findViewById(R.id.visualizer_text_state);
		statusText.setOnClickListener(this);
		configText.setOnClickListener(this);
		actionButton.setOnClickListener(this);
		expandIcon.setOnClickListener(this);
		// The list must exist before the first setOperationState, which enables or disables it.
		dataSourceList = new DataSourceList(host,dataSourceListView);
		dataSourceList.setReceiver(this);
		dataSourceListView.setAdapter(dataSourceList.getAdapter());
		drawerToggle = new DrawerToggleListener(this,host,drawerLayout,R.string.app_drawer_open,R.string.app_drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.daw_shadow, Gravity.START);
		// Starts with no source selected. selectDataSource(0) shows the placeholder text, sets
		// localSensorState to 0 and goes through updateOperationState to state 0 again, unless a
		// local sensor is already running, in which case it returns at once.
		setOperationState(0);
		setDataSourceUi(0);
		selectDataSource(0);
		refreshViews();
	}
	/**
	 * Wraps the message in a new Spannable and underlines every character from 0 to its length.
	 * Example: "Config A" gets one underline span covering 8 characters.
	 */
	private void setStatusText(final String message){
		final Spannable span = Spannable.Factory.getInstance().newSpannable(message);
		span.setSpan(underlineSpan, 0, message.length(), span.getSpanFlags(underlineSpan));
		statusText.setText(span, TextView.BufferType.SPANNABLE);
	}
	/**
	 * Handles Bluetooth state codes from the host. Code 0 resets the device UI. Code 3 stops the
	 * UI and disconnects any receiver. Code 4 resets and, when host.state is non-zero and a
	 * receiver exists, unregisters it and clears the field. Other codes are ignored.
	 */
	void onBluetoothStateChanged(final int state){
		switch(state){
		case 0:
			resetOperation();
			break;
		case 3:
			setOperationState(0);
			if(null!=host.dataReceiver){
				host.dataReceiver.disconnect();
			}
			break;
		case 4:
			resetOperation();
			if(0!=host.state&&null!=host.dataReceiver){
				// Modes 2 and 4 hold an SppDataSource and modes 3 and 5 a GattDataSource, matching
				// the casts used when the receiver was registered.
				if(2==host.mode||4==host.mode){
					host.unregisterReceiver((SppDataSource)host.dataReceiver);
				}else if(3==host.mode||5==host.mode){
					host.unregisterReceiver((GattDataSource)host.dataReceiver);
				}
				host.dataReceiver=null;
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Collapses the four view states into two. The list states 1 and 3 become 3, which shows the
	 * cancel button. The graph states 2 and 4 become 4, which shows the show-list button. A
	 * viewState of 0 or anything else throws ApplicationBug.
	 */
	private void restoreViewState(final boolean before) {
		switch (viewState) {
		case 1:
		case 3:
			setViewState(3);
			break;
		case 2:
		case 4:
			setViewState(4);
			break;
		default:
			throw new ApplicationBug("ビューの状態が不正。");
		}
	}
	/**
	 * Operation states by caller: 0 means no source selected, 1 ready, 2 from onConnecting, 3 from
	 * onClosing, 4 from onDataReceived or a running local sensor, and 5 from onScanning. The log
	 * switch and the source list accept input only in states 0 and 1, so logging cannot be toggled
	 * mid-run. This method is synchronized with onBlinkTick, because both set stateIcon and
	 * stateText.
	 */
	private synchronized void setOperationState(final int state){
		switch(state){
		case 0:
			// Blink state 1 goes with the idle states 0 and 1, 3 with connecting, closing and
			// scanning, and 2 with running.
			statusAnimator.setState(1);
			// Modes 0 and 1 are local-sensor UIs and 2 to 5 Bluetooth ones, so the icon family
			// follows host.mode. A mode outside 0 to 5 throws.
			switch(host.mode){
			case 0:
			case 1:
				stateIcon.setImageResource(R.drawable.state_local_stop);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				stateIcon.setImageResource(R.drawable.state_bt_stop);
				break;
			default:
				throw new ApplicationBug("データソース状態が不正");
			}
			readWriteText.setClickable(true);
			// With no source selected there is nothing to start, so the action button is off.
			actionButton.setEnabled(false);
			stateText.setText(R.string.visualizer_state_stop);
			stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_stop_text));
			dataSourceList.setEnabled(true);
			break;

		case 1:
			statusAnimator.setState(1);
			switch(host.mode){
			case 0:
			case 1:
				stateIcon.setImageResource(R.drawable.state_local_ready);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				stateIcon.setImageResource(R.drawable.state_bt_ready);
				break;
			default:
				throw new ApplicationBug("データソース状態が不正");
			}
			readWriteText.setClickable(true);
			// In the ready state the action button is the start control.
			actionButton.setEnabled(true);
			stateText.setText(R.string.visualizer_state_stop);
			stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_active_text));
			dataSourceList.setEnabled(true);
			break;

		case 2:
			statusAnimator.setState(3);
			switch(host.mode){
			case 0:
			case 1:
				stateIcon.setImageResource(R.drawable.state_local_ready);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				stateIcon.setImageResource(R.drawable.state_bt_busy_on);
				break;
			default:
				throw new ApplicationBug("データソース状態が不正");
			}
			readWriteText.setClickable(false);
			actionButton.setEnabled(false);
			stateText.setText(R.string.visualizer_state_wait);
			stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_active_text));
			dataSourceList.setEnabled(false);
			break;

		case 3:
			statusAnimator.setState(3);
			switch(host.mode){
			case 0:
			case 1:
				stateIcon.setImageResource(R.drawable.state_local_ready);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				stateIcon.setImageResource(R.drawable.state_bt_busy_on);
				break;
			default:
				throw new ApplicationBug("データソース状態が不正");
			}
			readWriteText.setClickable(false);
			actionButton.setEnabled(false);
			stateText.setText(R.string.visualizer_state_closing);
			stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_active_text));
			dataSourceList.setEnabled(false);
			break;

		case 4:
			statusAnimator.setState(2);
			switch(host.mode){
			case 0:
			case 1:
				stateIcon.setImageResource(R.drawable.state_local_running);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				stateIcon.setImageResource(R.drawable.state_bt_running);
				break;
			default:
				throw new ApplicationBug("データソース状態が不正");
			}
			readWriteText.setClickable(false);
			// While running, the action button stays enabled so onClick can stop a local sensor or
			// cancel a busy receiver.
			actionButton.setEnabled(true);
			stateText.setText(R.string.visualizer_state_error);
			stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_active_text));
			dataSourceList.setEnabled(false);
			break;

		case 5:
			statusAnimator.setState(3);
			switch(host.mode){
			case 0:
			case 1:
				stateIcon.setImageResource(R.drawable.state_local_ready);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				stateIcon.setImageResource(R.drawable.state_bt_busy_on);
				break;
			default:
				throw new ApplicationBug("データソース状態が不正");
			}
			readWriteText.setClickable(false);
			// Scanning also keeps the action button enabled, so a busy receiver can be cancelled.
			actionButton.setEnabled(true);
			stateText.setText(R.string.visualizer_state_closed);
			stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_active_text));
			dataSourceList.setEnabled(false);
			break;

		default:
			throw new ApplicationBug("オペレーション状態が不正:" + state);
		}
		// The menu's enabled items depend on whether a capture is running.
		host.invalidateOptionsMenu();
	}
	/**
	 * States 1 and 3 show the list and raw-binary layout, and states 2 and 4 show the graph
	 * layout. State 3 adds the cancel button and state 4 the show-list button. State 0 changes no
	 * view but is still stored.
	 */
	private void setViewState(final int view){
		switch(view){
		case 0:
			break;
		case 1:
			cancelButton.setVisibility(View.INVISIBLE);
			showListButton.setVisibility(View.GONE);
			panelGraph.setVisibility(View.GONE);
			planeInfoView.setVisibility(View.GONE);
			layoutList.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.INVISIBLE);
			graphPlane.setVisibility(View.GONE);
			panelRaw.setVisibility(View.VISIBLE);
			rawBinaryView.setVisibility(View.VISIBLE);
			break;
		case 2:
			cancelButton.setVisibility(View.INVISIBLE);
			showListButton.setVisibility(View.GONE);
			panelGraph.setVisibility(View.VISIBLE);
			planeInfoView.setVisibility(View.VISIBLE);
			layoutList.setVisibility(View.GONE);
			statusView.setVisibility(View.VISIBLE);
			graphPlane.setVisibility(View.VISIBLE);
			panelRaw.setVisibility(View.GONE);
			rawBinaryView.setVisibility(View.GONE);
			break;
		case 3:
			cancelButton.setVisibility(View.VISIBLE);
			showListButton.setVisibility(View.GONE);
			panelGraph.setVisibility(View.GONE);
			planeInfoView.setVisibility(View.GONE);
			layoutList.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.INVISIBLE);
			graphPlane.setVisibility(View.GONE);
			panelRaw.setVisibility(View.VISIBLE);
			rawBinaryView.setVisibility(View.VISIBLE);
			break;
		case 4:
			cancelButton.setVisibility(View.INVISIBLE);
			showListButton.setVisibility(View.VISIBLE);
			panelGraph.setVisibility(View.VISIBLE);
			planeInfoView.setVisibility(View.VISIBLE);
			layoutList.setVisibility(View.GONE);
			statusView.setVisibility(View.VISIBLE);
			graphPlane.setVisibility(View.VISIBLE);
			panelRaw.setVisibility(View.GONE);
			rawBinaryView.setVisibility(View.GONE);
			break;
		default:
			throw new ApplicationBug("ビュー状態の値が不正");
		}
		// Assigned only after a valid case, because the default throws before reaching it. An
		// invalid value therefore leaves viewState unchanged.
		viewState = view;
	}
	/**
	 * Removes this screen from the discovery service's refresh list, sets the blink state back to
	 * 1 and joins the render thread. Only then does it stop the graph handler and clear the raw
	 * view.
	 */
	void shutdown(){
		DeviceEnvironment.getInstance().getDiscoveryService().removeRefreshable(this);
		statusAnimator.setState(1);
		stopRenderThread();
		graphController.stop();
		if(null!=sourceController){
			sourceController.clear();
		}
	}
	/**
	 * Indices 0 to 3 are local choices. Index 0 is the placeholder with nothing chosen, and 1 to 3
	 * look up the sensor at that position in the factory's sensor list. Example: index 2 shows
	 * getSensors().get(2) and its label, sets localSensorState to 1, and updateOperationState then
	 * calls setOperationState(1). Index 4 and anything else throw.
	 */
	private void selectDataSource(final int dataSourceIndex){
		// Local sensors cannot be switched while one is running
		if(2 == host.localSensorState){
			return;
		}

		switch(dataSourceIndex){
		case 0:
		case 1:
		case 2:
		case 3:
		{
			final String text;
			final int textColor;
			if(dataSourceIndex != 0){
				final DataSourceFactory factory = DataSourceFactory.getInstance(host.getApplicationContext());
				final Sensor sensor = factory.getLocalSensorSource().getSensors().get(dataSourceIndex);
				textColor=DeviceEnvironment.getColor(host.resources,R.color.spinner_item_color_normal);
				text=factory.getLabel(dataSourceIndex);
				sensorDetailView.showSensor(sensor);
				host.localSensorState = 1;
			}
			else{
				textColor=DeviceEnvironment.getColor(host.resources,R.color.disabled_spinner_item_color);
				text=host.resources.getString(R.string.select_datasource);
				sensorDetailView.showSensor(null);
				host.localSensorState = 0;
			}
			sourceNameText.setTextColor(textColor);
			sourceNameText.setText(text);
			updateOperationState();
			break;
		}
		case 4:
			throw new ApplicationBug("データソースがBluetoothのときは呼べないメソッド");
		default:
			throw new ApplicationBug("データソースの識別子が不正");
		}
	}
	/**
	 * Lays out the action bar and detail panels for displayMode and then stores it in host.mode.
	 * Modes 0 and 1 are a local sensor without and with its detail panel. Modes 2 and 3 are SPP
	 * and GATT without details, and 4 and 5 are SPP and GATT with their controller panel. Modes 0,
	 * 1, 3 and 5 force view state 2, while 2 and 4 leave viewState alone.
	 */
	private void setDataSourceUi(final int displayMode){
		switch(displayMode){
		case 0:
			setViewState(2);
			host.getActionBar().setHomeAsUpIndicator(R.drawable.actionbar_icon_menu);
			sourceNameText.setVisibility(View.VISIBLE);
			actionBarLayout.setVisibility(View.GONE);
			layoutSensorInfoDetail.setVisibility(View.GONE);
			sppController.setVisibility(View.GONE);
			gattController.setVisibility(View.GONE);
			sensorDetailView.setVisibility(View.GONE);
			expandIcon.setImageResource(R.drawable.bt_app_drawer);
			break;
		case 1:
			setViewState(2);
			host.getActionBar().setHomeAsUpIndicator(R.drawable.actionbar_icon_menu);
			sourceNameText.setVisibility(View.VISIBLE);
			actionBarLayout.setVisibility(View.GONE);
			layoutSensorInfoDetail.setVisibility(View.VISIBLE);
			sppController.setVisibility(View.GONE);
			gattController.setVisibility(View.GONE);
			sensorDetailView.setVisibility(View.VISIBLE);
			expandIcon.setImageResource(R.drawable.bt_app_drawer_sensorinfo);
			break;
		case 2:
			host.getActionBar().setHomeAsUpIndicator(R.drawable.actionbar_icon_back);
			sourceNameText.setVisibility(View.GONE);
			actionBarLayout.setVisibility(View.VISIBLE);
			layoutSensorInfoDetail.setVisibility(View.GONE);
			sppController.setVisibility(View.GONE);
			gattController.setVisibility(View.GONE);
			sensorDetailView.setVisibility(View.GONE);
			expandIcon.setImageResource(R.drawable.bt_app_drawer);
			break;
		case 3:
			setViewState(2);
			host.getActionBar().setHomeAsUpIndicator(R.drawable.actionbar_icon_back);
			sourceNameText.setVisibility(View.GONE);
			actionBarLayout.setVisibility(View.VISIBLE);
			layoutSensorInfoDetail.setVisibility(View.GONE);
			sppController.setVisibility(View.GONE);
			gattController.setVisibility(View.GONE);
			sensorDetailView.setVisibility(View.GONE);
			expandIcon.setImageResource(R.drawable.bt_app_drawer);
			break;
		case 4:
			host.getActionBar().setHomeAsUpIndicator(R.drawable.actionbar_icon_back);
			sourceNameText.setVisibility(View.GONE);
			actionBarLayout.setVisibility(View.VISIBLE);
			layoutSensorInfoDetail.setVisibility(View.VISIBLE);
			sppController.setVisibility(View.VISIBLE);
			gattController.setVisibility(View.GONE);
			sensorDetailView.setVisibility(View.GONE);
			expandIcon.setImageResource(R.drawable.bt_app_drawer_sensorinfo);
			break;
		case 5:
			setViewState(2);
			host.getActionBar().setHomeAsUpIndicator(R.drawable.actionbar_icon_back);
			sourceNameText.setVisibility(View.GONE);
			actionBarLayout.setVisibility(View.VISIBLE);
			layoutSensorInfoDetail.setVisibility(View.VISIBLE);
			sppController.setVisibility(View.GONE);
			gattController.setVisibility(View.VISIBLE);
			sensorDetailView.setVisibility(View.GONE);
			expandIcon.setImageResource(R.drawable.bt_app_drawer_sensorinfo);
			break;
		default:
			throw new ApplicationBug("データソースUI状態の定数が不正");
		}
		// Assigned last, so any setOperationState call made after this method returns picks icons
		// for the new mode.
		host.mode=displayMode;
	}
	/**
	 * Remeasures the status bar height, then asks the graph plane and the raw view to lay out
	 * again with the updated extra height.
	 */
	private void refreshViews(){
		AppHelper.measureStatusBarHeight(host);
		graphPlane.requestLayout();
		rawBinaryView.updateExtraHeight();
		rawBinaryView.requestLayout();
	}
	/**
	 * Synchronized and joining, so it blocks the caller until the render loop has exited. The stop
	 * flag and the interrupt both ask the thread to end. An InterruptedException during the join
	 * is swallowed and leaves renderThread set.
	 */
	final synchronized void stopRenderThread(){
		try{
			if(null!=renderThread){
				renderThread.setStopRequested(true);
				renderThread.interrupt();
				renderThread.join();
				renderThread = null;
			}
		}catch(final InterruptedException ignored){}
	}
	/**
	 * Maps localSensorState to operation states: 0 (nothing chosen) to 0, 1 (chosen) to 1, and 2
	 * (running) to 4. Any other value throws.
	 */
	private void updateOperationState(){
		switch (host.localSensorState) {
		case 0:
			setOperationState(0);
			break;
		case 1:
			setOperationState(1);
			break;
		case 2:
			setOperationState(4);
			break;
		default:
			throw new ApplicationBug("不正なローカルセンサー状態");
		}
	}
	/**
	 * Rebuilds the SPP receiver from host.sppConfig. It updates the status text, unregisters and
	 * drops any old receiver, and then creates a new SppDataSource only when host.state is 1 and
	 * the config has no problem. In that case it registers the source with host.aclFilter and ends
	 * in operation state 1. Every other path ends in state 0 with the view state restored.
	 */
	final void refreshSppState(){
		if (null != host.sppConfig) {
			ZSppConfig_V2.get_special_new_config(host.classicUuid);
			if (null == host.sppConfig) {
				throw new ApplicationBug("SPPが選択されているのに設定がnull");
			}

			final String configName;
			// A config that is no longer in the dialog's list is dropped. In mode 4 the SPP panel
			// folds back to mode 2, since it has nothing to show.
			if (-1 == visualizerHelper.configDialog.indexOfConfig(host.sppConfig)) {
				host.sppConfig = null;
				if (4 == host.mode) {
					setDataSourceUi(2);
				}
				configName = host.resources.getString(R.string.no_choose_device);
			} else {
				configName = host.sppConfig.getName();
			}

			setStatusText(configName);

		} else {
			setStatusText(host.resources.getString(R.string.no_choose_device));
			configText.setVisibility(View.GONE);
		}

		// Unregistering before the field is cleared means every path below starts without a
		// registered source.
		if (null != host.dataReceiver) {
			host.unregisterReceiver((BroadcastReceiver)host.dataReceiver);
		}

		host.dataReceiver=null;

		if (null == host.sppConfig) {
			setOperationState(0);
			configText.setVisibility(View.GONE);
			host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer_noselect);
			host.controller.expandIcon.setEnabled(false);
			restoreViewState(true);
		} else {
			host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer);
			host.controller.expandIcon.setEnabled(true);
			// The problem flag is 0 or 1. Without a report, isValid decides. With a report, any
			// entry in it counts as a problem.
			final ValidationReport report = host.sppConfig.createErrorReport();
			final int problem;
			if (null == report) {
				problem =host.sppConfig.isValid() ? 0 : 1;
			} else {
				problem = 0 == report.size() ? 0 : 1;
			}
			configText.setVisibility(View.VISIBLE);
			visualizerHelper.configDialog.applyStyleForType(
				visualizerHelper.configDialog.typeOf(host.sppConfig), configText, report);
			sppController.setConfig(host.sppConfig);
			// The SPP controller's buttons work only while host.state is 1.
			sppController.setButtonsEnabled(1 == host.state);
			if (1 != host.state) {
				setOperationState(0);
				restoreViewState(true);
			} else if (0 != problem) {
				setOperationState(0);
				restoreViewState(true);
			} else {
				host.dataReceiver = DataSourceFactory.getInstance(host.getApplicationContext())
					.createSppDataSource(host.classicDevice, host.sppConfig);
				// This screen, the raw-view controller and sppController always follow connection
				// state. The graph plane and handler are added only when the config has slicing.
				// Without slicing, view state 1 shows the raw view instead of the graph.
				host.dataReceiver.addStateListener(host.controller);
				host.dataReceiver.addStateListener(host.controller.sourceController);
				host.dataReceiver.addStateListener(sppController);
				if (null != host.sppConfig.getSlicingConfig()){
					host.dataReceiver.addStateListener(host.controller.graphPlane);
					host.dataReceiver.addStateListener(host.controller.graphController);
					restoreViewState(true);
				}else{
					setViewState(1);
				}
				host.registerReceiver((SppDataSource)host.dataReceiver, host.aclFilter);
				setOperationState(1);
			}
		}
	}
	/**
	 * Does nothing while the current receiver is busy, so a running GATT session is not torn down.
	 * Otherwise it follows the same flow as refreshSppState. The differences are that
	 * characteristics are loaded when a report exists, a failure to create the source is caught,
	 * and the new source is registered through DeviceEnvironment with host.gattFilter.
	 */
	final void refreshGattState(){
		if(null==host.dataReceiver||!host.dataReceiver.isBusy()){
			if(null!=host.gattConfig){
				ZGattConfig_V2.getOrCreateSpecialConfig(host.gattDevice,
					host.gattUuid);
				if(null==host.gattConfig){
					throw new ApplicationBug("GATTが選択されているのに設定がnull");
				}

				final String configName;
				if(-1==visualizerHelper.configDialog.indexOfConfig(host.gattConfig)){
					host.gattConfig = null;
					if(5 ==host.mode){
						setDataSourceUi(3);
					}

					configName = host.resources.getString(R.string.no_choose_device);
				}else{
					configName = host.gattConfig.getName();
				}

				setStatusText(configName);
			}else{
				setStatusText(host.resources.getString(R.string.no_choose_device));
				configText.setVisibility(View.GONE);
			}

			if(null!=host.dataReceiver){
				host.unregisterReceiver((BroadcastReceiver)host.dataReceiver);
			}

			host.dataReceiver = null;
			if(null==host.gattConfig){
				setOperationState(0);
				configText.setVisibility(View.GONE);
				host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer_noselect);
				host.controller.expandIcon.setEnabled(false);
			}else{
				configText.setVisibility(View.VISIBLE);
				host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer);
				host.controller.expandIcon.setEnabled(true);
				final ValidationReport report = host.gattConfig.createErrorReport();
				int problem;
				if(null==report){
					problem = host.gattConfig.isValid()?0:1;
				}else{
					// Loading characteristics can throw ZGattError. In that case its message
					// resource is shown and the config counts as a problem. On success,
					// report.size() is read after the load.
					try{
						host.gattConfig.loadCharacteristics();
						problem = 0 == report.size()?0:1;
					} catch(final WellPreparedGatt.ZGattError e){
						Toast.makeText(host, host.getResources()
							.getString(e.getMessageResId()), Toast.LENGTH_SHORT)
							.show();
						problem = 1;
					}
				}

				configText.setVisibility(View.VISIBLE);
				visualizerHelper.configDialog.applyStyleForType(
					visualizerHelper.configDialog.typeOf(host.gattConfig),
					configText, report);

				// A faulty config and a Bluetooth state other than 1 are handled alike. The detail
				// toggle is disabled and, in mode 5, the GATT panel folds back to mode 3.
				if(0!=problem){
					setOperationState(0);
					host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer_noselect);
					host.controller.expandIcon.setEnabled(false);
					if(5 ==host.mode){
						setDataSourceUi(3);
					}
				} else if(1!=host.state){
					setOperationState(0);
					host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer_noselect);
					host.controller.expandIcon.setEnabled(false);
					if(5 ==host.mode){
						setDataSourceUi(3);
					}
				}else{
					final GattDataSource dataSource;
					try{
						DataSourceFactory.getInstance(host.getApplicationContext());
						dataSource = DataSourceFactory.createGattDataSource(
							DeviceEnvironment.getInstance().getDiscoveryService(),
							host.gattDevice,host.gattConfig);
					}catch(final Exception e){
						// Handled like a faulty config, and the user is told the source could not start.
						Toast.makeText(host, host.resources.getString(R.string.message_failed_start),
							Toast.LENGTH_SHORT).show();
						setOperationState(0);
						host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer_noselect);
						host.controller.expandIcon.setEnabled(false);
						if(5 ==host.mode){
							setDataSourceUi(3);
						}
						return;
					}

					// The receiver field is set only after creation succeeds, so a failure above
					// leaves it null.
					host.dataReceiver=dataSource;
					gattController.setDevice(dataSource.getConnection());
					host.dataReceiver.addStateListener(host.controller);
					host.dataReceiver.addStateListener(host.controller.graphPlane);
					// The screen, graphPlane and gattController follow connection state.
					// graphController gets the data later, when onDataReceived adds it to the
					// controller.
					host.dataReceiver.addStateListener(gattController);
					DeviceEnvironment.registerAppReceiver(host, (GattDataSource)host.dataReceiver, host.gattFilter);
					host.controller.expandIcon.setImageResource(R.drawable.bt_app_drawer);
					host.controller.expandIcon.setEnabled(true);
					setOperationState(1);
				}
			}
		}
	}
	/**
	 * Shows the current Bluetooth device again, which rebuilds its receiver through showSppDevice
	 * or showGattDevice. The method always ends in state 0, even if that refresh had reached state
	 * 1. In local modes only the state is reset.
	 */
	final void resetOperation(){
		switch(host.mode){
		case 2:
		case 4:
			showSppDevice(host.classicDevice);
			break;
		case 3:
		case 5:
			showGattDevice(host.gattDevice);
			break;
		default:
			break;
		}

		setOperationState(0);
	}
	@Override public final void refresh(){
		refreshViews();
	}
	/**
	 * Shifts content below the status view. Example: a topHeight of 120 sets a top padding of 120
	 * on layoutMain and on the raw view, and a fixed height of 120 on the meter.
	 */
	@Override public final void onHeightChanged(final int topHeight){
		layoutMain.setPadding(layoutMain.getPaddingLeft(), topHeight,
			layoutMain.getPaddingRight(), layoutMain
				.getPaddingBottom());
		meter.setFixedHeight(topHeight);
		rawBinaryView.setTopPadding(topHeight);
	}
	/**
	 * Only a bonded device shows its name, or the unknown-device string when its name is null. A
	 * null or unbonded device shows the not-specified string in the disabled colour. Either way
	 * refreshSppState runs, so each call rebuilds the receiver.
	 */
	public final void showSppDevice(final BluetoothDevice device){
		String name;
		final int textColorId;
		if(null != device && BluetoothDevice.BOND_BONDED == device.getBondState()){
			textColorId=R.color.spinner_item_color_normal;
			name = device.getName();
			if(null==name){
				name = host.resources
					.getString(R.string.select_bluetooth_unknown_device);
			}
		}else{
			textColorId=R.color.disabled_spinner_item_color;
			name = host.resources
				.getString(R.string.select_bluetooth_not_specified);
		}
		deviceNameText.setText(name);
		deviceNameText.setTextColor(DeviceEnvironment
			.getColor(host.resources, textColorId));
		refreshSppState();
	}
	/**
	 * Both extras default to -1, which falls to a throwing default. Category 0 selects a local
	 * sensor: it sets mode 0, calls selectDataSource and then has the factory's local source
	 * select the same index. Category 1 needs index 4 for SPP or 5 for GATT, and reads the device
	 * and service UUID extras.
	 */
	@Override public final void handleIntent(final Intent intent){
		final int category = intent.getIntExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_CATEGORY", -1);
		final int dataSourceIndex = intent.getIntExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE", -1);
		switch(category){
		case 0:{
			setDataSourceUi(0);
			selectDataSource(dataSourceIndex);
			DataSourceFactory.getInstance(host.getApplicationContext()).getLocalSensorSource().selectSensor(dataSourceIndex);
			break;
		}
		case 1:{
			switch(dataSourceIndex){
			case 4:{
				host.classicDevice = intent.getParcelableExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_DEVICE");
				final ParcelUuid puuid = intent.getParcelableExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_SERVICE_UUID");
				host.classicUuid = puuid.getUuid();
				visualizerHelper.configDialog = new SppConfigDialog(
					host, visualizerHelper, false, host.classicUuid);
				// An existing SPP config is kept. The dialog's header config is used only when
				// none is set.
				if(null==host.sppConfig){
					host.sppConfig = (ZSppConfig_V2)visualizerHelper.configDialog.getHeaderConfig();
				}
				// The mode is set before showSppDevice, so refreshSppState and setOperationState
				// see SPP mode.
				setDataSourceUi(2);
				showSppDevice(host.classicDevice);
				drawerLayout.closeDrawer(Gravity.LEFT);
				// Both Bluetooth cases close the drawer and return themselves, so only category 0
				// reaches the closeDrawer at the end.
				return;
			}
			case 5:{
				host.gattDevice = intent.getParcelableExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_DEVICE");
				final ParcelUuid puuid = intent.getParcelableExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_SERVICE_UUID");
				host.gattUuid = puuid.getUuid();
				visualizerHelper.configDialog = new GattConfigDialog(
					host, visualizerHelper, false, host.gattDevice, host.gattUuid);
				// Unlike SPP, the GATT config is always replaced by the new dialog's header
				// config.
				host.gattConfig = (ZGattConfig_V2)visualizerHelper.configDialog.getHeaderConfig();
				setDataSourceUi(3);
				showGattDevice(host.gattDevice);
				drawerLayout.closeDrawer(Gravity.LEFT);
				return;
			}
			default:
				throw new ApplicationBug("Bluetoothデバイスのタイプが不正");
			}
		}
		default:
			throw new ApplicationBug("データソースカテゴリが不正");
		}
		drawerLayout.closeDrawer(Gravity.LEFT);
	}
	/**
	 * Called when a connection starts delivering data. It takes the live config from the
	 * connection and rewinds the graph with the channel count, which is 1 for SPP and the
	 * connection's value count for GATT. It then attaches graphController and, if the log switch
	 * is on, opens the CSV log under the group bluetooth_spp or bluetooth_gatt. Finally it enters
	 * state 4.
	 */
	@Override public final void onDataReceived(final DataSourceController control){
		final String groupName;
		switch(host.mode){
		case 2:
		case 4:{
			final SppConnection conn = (SppConnection)control.getDevice();
			host.sppConfig = conn.getConfig();
			groupName = "bluetooth_spp";
			// Only SPP also starts logWriter with the factory's session. A failure shows a toast
			// and capture continues.
			if (readWriteText.isChecked()) {
				try {
					host.logWriter.start(groupName, DataSourceFactory.getInstance(host.getApplicationContext())
						.getSession());
				} catch (final LogDirectoryError e) {
					Toast.makeText(host,
						e.get_log_error_msg(host.resources),
						Toast.LENGTH_SHORT).show();
				} catch (final IOException e) {
					Toast.makeText(host, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			graphController.rewind();
			graphController.notifyChannelCount(1);
			break;
		}
		case 3:
		case 5:{
			final GattConnection conn = (GattConnection)control.getDevice();
			host.gattConfig = conn.getConfig();
			graphController.rewind();
			graphController.notifyChannelCount(conn.getValueCount());
			groupName = "bluetooth_gatt";
			break;
		}
		default:
			throw new ApplicationBug("データソースがBTでない");
		}
		// Its clickability is what onClick checks before opening the config list, so the list
		// stays closed while data flows.
		statusText.setClickable(false);
		control.addListener(graphController);
		if (readWriteText.isChecked()) {
			try {
				// The logger is attached only if open succeeds, because an exception skips
				// addListener.
				host.csvLogger.open(groupName);
				control.addListener(host.csvLogger);
			} catch (final LogDirectoryError e) {
				Toast.makeText(host,
					e.get_log_error_msg(host.resources),
					Toast.LENGTH_SHORT).show();
			} catch (final IOException e) {
				Toast.makeText(host, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		setOperationState(4);
	}
	/**
	 * Blocks the config list and shows the closing state 3.
	 */
	@Override public final void onClosing(){
		statusText.setClickable(false);
		setOperationState(3);
	}
	public final void showGattDevice(final BluetoothDevice device){
		String name;
		final int textColorId;
		if(null != device && BluetoothDevice.BOND_BONDED == device.getBondState()){
			textColorId=R.color.spinner_item_color_normal;
			name = device.getName();
			if(null==name){
				name = host.resources
					.getString(R.string.select_bluetooth_unknown_device);
			}
		}else{
			textColorId=R.color.disabled_spinner_item_color;
			name = host.resources
				.getString(R.string.select_bluetooth_not_specified);
		}
		deviceNameText.setText(name);
		deviceNameText.setTextColor(DeviceEnvironment
			.getColor(host.resources, textColorId));
		refreshGattState();
	}
	/**
	 * Blocks the config list and shows the connecting state 2.
	 */
	@Override public final void onConnecting(final DataSourceController control){
		statusText.setClickable(false);
		setOperationState(2);
	}
	@Override public final synchronized void onBlinkOn(){}
	/**
	 * Ends a run. It stops logWriter and closes the CSV log, reporting each failure with a toast
	 * without skipping the rest. It then detaches the graph handler and the logger, makes the
	 * config list reachable again and returns to state 1.
	 */
	@Override public final void onReady(final DataSourceController control){
		statusText.setClickable(true);
		try {
			host.logWriter.stop();
		} catch (final IOException e) {
			Toast.makeText(host, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		try{
			host.csvLogger.close();
		}catch(final IOException e){
			Toast.makeText(host, host.resources.getString(R.string.error_log_close), Toast.LENGTH_SHORT).show();
		}

		control.removeListener(graphController);
		control.removeListener(host.csvLogger);
		setOperationState(1);
	}
	/**
	 * Orders listeners by their toString text.
	 */
	@Override public final int compareTo(final ConnectionListener another){
		return toString().compareTo(another.toString());
	}
	@Override public final synchronized void onBlinkOff(){}
	/**
	 * Like onReady, except that it does not stop logWriter, keeps the config list blocked and
	 * moves to state 5.
	 */
	@Override public final void onScanning(final DataSourceController control){
		statusText.setClickable(false);
		try{
			host.csvLogger.close();
		}catch(final IOException e){
			Toast.makeText(host, host.resources.getString(R.string.error_log_close), Toast.LENGTH_SHORT).show();
		}

		control.removeListener(graphController);
		control.removeListener(host.csvLogger);
		setOperationState(5);
	}
	/**
	 * Synchronized with setOperationState, because both set stateIcon and stateText. In Bluetooth
	 * modes each tick alternates between the busy-on icon with the active text colour and the
	 * busy-off icon with the stop colour. Local modes only flip the flag.
	 */
	@Override public final synchronized void onBlinkTick(){
		blinkOn = !blinkOn;
		switch(host.mode){
		case 0:
		case 1:
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			if(blinkOn){
				stateIcon.setImageResource(R.drawable.state_bt_busy_on);
				stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_active_text));
				break;
			}
			stateIcon.setImageResource(R.drawable.state_bt_busy_off);
			stateText.setTextColor(DeviceEnvironment.getColor(host.resources, R.color.visualizer_state_stop_text));
			break;
		default:
			throw new ApplicationBug("データソース状態が不正");
		}
	}
	/**
	 * Dispatches by view id. Any view id not handled here throws.
	 */
	@Override public final void onClick(final View view){
		switch(view.getId()){
		case R.id.visualizer_text_device_3:
			// The config's status opens the config list while nothing is captured
			if(statusText.isClickable()){
				visualizerHelper.showConfigList();
			}
			break;
		case R.id.visualizer_text_device_2:
			// Share the selected device and its service
			switch(host.mode){
			case 2:
			case 4:{
				final String sppname = host.classicDevice.getName();
				final String deviceName = null==sppname?host.resources.getString(R.string.select_bluetooth_unknown_device):sppname;
				visualizerHelper.shareText(deviceName
					+ "\n["
					+ ServiceUuidNames.getName(host.classicUuid,
					host.resources.getString(R.string.view_service_unknown))
					+ "]"
					+ host.resources.getString(R.string.state_autograuth));
				break;
			}
			case 3:
			case 5:{
				final String gattname = host.gattDevice.getName();
				final String deviceName = null==gattname?host.resources.getString(R.string.select_bluetooth_unknown_device):gattname;
				visualizerHelper.shareText(deviceName
					+ "\n["
					+ ServiceUuidNames.getName(host.gattUuid,
					host.resources.getString(R.string.view_service_unknown))
					+ "]"
					+ host.resources.getString(R.string.state_autograuth));
				break;
			}
			default:
				break;
			}
			break;
		case R.id.actionbar_button:
			// For a local sensor that is not running, the graph range is fixed to the sensor's
			// minimum and maximum before starting. A running sensor is stopped instead.
			switch(host.mode){
			case 0:
			case 1:{
				final LocalSensorSource source=
					DataSourceFactory.getInstance(host.getApplicationContext()).getLocalSensorSource();
				if(!source.isRunning()){
					// A copy of the plane info is edited and validated, so an invalid range leaves
					// the current plane untouched.
					final PlaneInfo_V2 info = new PlaneInfo_V2();
					info.copy_from(graphPlane.getPlaneInfo());
					info.restrict_max = true;
					info.restrict_min = true;
					info.value_max = source.getMaximumRange();
					info.value_min = source.getMinimumRange();
					try{
						info.validate();
						graphPlane.setPlaneInfo(info);
					}catch(final IllegalPlaneInfo e){
						Toast.makeText(host.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
						// This break leaves the switch over host.mode, skipping both start and
						// stop.
						break;
					}
					graphController.rewind();
					graphController.notifyChannelCount(source.getValueCount());
					graphPlane.invalidate();
					source.addListener(graphController);

					if(readWriteText.isChecked()){
						try{
							host.csvLogger.open(source.getSelectedName());
							source.addListener(host.csvLogger);
						}catch(final LogDirectoryError e){
							Toast.makeText(
								host,
								e.get_log_error_msg(host.resources),
								Toast.LENGTH_SHORT).show();
						}catch(final IOException e){
							Toast.makeText(host, e.getMessage(),
								Toast.LENGTH_SHORT).show();
						}
					}

					// localSensorState becomes 2 only after a successful start. That is also the value
					// selectDataSource uses to refuse switching sensors.
					if(source.start()){
						host.localSensorState = 2;
						updateOperationState();
						break;
					}
					Toast.makeText(host.getApplicationContext(),
						host.resources.getString(R.string.message_failed_start),
						Toast.LENGTH_SHORT).show();
					// A failed start falls through to the stop below, which closes the log opened
					// above and detaches it.
				}
				// Reached when the source was already running. It ends with localSensorState 1,
				// which updateOperationState turns into state 1, making the log switch clickable
				// again.
				source.stop();
				try{
					host.csvLogger.close();
				}catch(final IOException e){
					Toast.makeText(host, host.resources.getString(R.string.error_log_close), Toast.LENGTH_SHORT).show();
				}

				source.removeListener(host.csvLogger);
				host.localSensorState = 1;
				updateOperationState();
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
				// Bluetooth requires host.state 1. A busy receiver is cancelled and an idle one
				// started, with any start failure shown as a toast.
				if(1!=host.state){
					throw new ApplicationBug("ステートエラー:BTがOFF");
				}
				if(host.dataReceiver.isBusy()){
					host.dataReceiver.cancel();
					break;
				}
				try{
					host.dataReceiver.start();
				}catch(final Exception e){
					Toast.makeText(host.getApplicationContext(),
						host.resources.getString(R.string.message_failed_start),
						Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				throw new ApplicationBug("データソース状態が不正 : " + host.mode);
			}
			break;
		case R.id.visualizer_button_cancel:
			setViewState(4);
			break;
		// Toggles each mode with its partner: 0 and 1, 2 and 4, 3 and 5.
		case R.id.visualizer_button_status:
			// Toggle the detail panel of the current data source
			switch(host.mode){
			case 0:
				setDataSourceUi(1);
				break;
			case 1:
				setDataSourceUi(0);
				break;
			case 2:
				setDataSourceUi(4);
				break;
			case 3:
				setDataSourceUi(5);
				break;
			case 4:
				setDataSourceUi(2);
				break;
			case 5:
				setDataSourceUi(3);
				break;
			default:
				throw new ApplicationBug("データソースの状態がおかしい");
			}
			break;
		// Shows the list layout together with its cancel button.
		case R.id.visualizer_button_list:
			setViewState(3);
			break;
		default:
			throw new ApplicationBug("クリックイベントの生成元が不正");
		}
	}
	/**
	 * Example: an ACTION_DOWN at a raw x of 45 is consumed here and never reaches graphController.
	 * A press at x 60 or more, and every later move or up event, is forwarded.
	 */
	@Override public final synchronized boolean onTouch(final View view,final MotionEvent event){
		// Presses near the left edge are not passed to the graph
		if(MotionEvent.ACTION_DOWN==event.getAction()&&60.0>event.getRawX()){
			return true;
		}else{
			return graphController.onTouch(view, event);
		}
	}
	@Override public final void surfaceChanged(final SurfaceHolder holder,
		final int format, final int width, final int height){}
	/**
	 * A new render thread is started for each surface. surfaceDestroyed joins it before the
	 * surface goes away.
	 */
	@Override public final void surfaceCreated(final SurfaceHolder holder){
		renderThread=new RenderThread(host);
		renderThread.start();
	}
	@Override public final void surfaceDestroyed(final SurfaceHolder holder){
		stopRenderThread();
	}
	@Override public final void surfaceRedrawNeeded(final SurfaceHolder holder){}
}
