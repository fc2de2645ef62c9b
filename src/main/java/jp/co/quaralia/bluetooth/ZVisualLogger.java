/*
 * Runs the main screen: it wires the VisualizerScreen controller, Bluetooth receivers and the
 * discovery service together, and persists the graph settings. onCreate sets up DeviceEnvironment
 * and ConfigStore, binds the service, builds the controller and ScanReceiver, and sets an initial
 * state from the default adapter. The first onWindowFocusChanged loads the saved graph plane and
 * registers the scan and data-source receivers; onDestroy disconnects and unregisters them,
 * unbinds, and releases the shared environment. The state field drives menu enabling, and the mode
 * field picks the SPP (2, 4) or GATT (3, 5) device and config. onStart and onStop create and join
 * one state-update thread per visible period.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import jp.co.quaralia.z3android.configuration.ConfigStore;
import jp.co.quaralia.z3android.configuration.IllegalPlaneInfo;
import jp.co.quaralia.z3android.configuration.PlaneInfo_V2;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.z3dv.datasource.DataSource;
import jp.co.quaralia.z3dv.datasource.DataSourceFactory;
import jp.co.quaralia.z3dv.datasource.GattDataSource;
import jp.co.quaralia.z3dv.datasource.SppDataSource;

public class ZVisualLogger	extends			Activity
{
	/** Bluetoothの状態 */
	int									state						= -1;
	/** モード (GATT or SPP) */
	int									mode						= 0;
	/** ローカルセンサーの状態 (0 未選択, 1 準備完了, 2 実行中) */
	int									localSensorState					= 0;
																	
	/**
	 * Guards the one-time load and receiver registration in onWindowFocusChanged. onDestroy reads
	 * it so it unregisters only receivers that were actually registered.
	 */
	private boolean						dataLoaded					= false;
	/** コントローラー */
	VisualizerScreen					controller					= null;								
	/** スキャンレシーバー */
	private ScanReceiver		scanReceiver								= null;
	/** グラフ設定ダイアログ */
	private GraphDialog		graphDialog								= null;
	/** Bluetoothステートを監視するフィルタ */
	private IntentFilter		stateFilter								= new IntentFilter(); 
	/** ACL切断を監視するフィルタ */
	IntentFilter							aclFilter					= new IntentFilter();
	/** GATT切断を監視するフィルタ */
	IntentFilter							gattFilter					= new IntentFilter();
	/** サービスを監視するフィルタ */
	private IntentFilter				serviceFilter				= new IntentFilter();
																	
	/** リソースの参照 */
	Resources								resources					= null;								
	/** データ受信 */
	DataSource								dataReceiver				= null;								
	/** クラシック デバイス */
	BluetoothDevice						classicDevice				= null;								
	/** クラシック UUID */
	UUID									classicUuid					= null;
	/** クラシック ユーザ設定 */
	ZSppConfig_V2								sppConfig					= null;
																		
	/** GATT デバイス */
	BluetoothDevice						gattDevice					= null;								
	/** GATT UUID */
	UUID									gattUuid					= null;								
	/** GATT ユーザ設定 */
	ZGattConfig_V2								gattConfig					= null;								
																		
	/** CSVログ */
	CsvLogger csvLogger				= new CsvLogger();
	/** ログライタ */
	RawLogWriter logWriter = new RawLogWriter();
																		
	/** サービス：探索サービス**/
	BluetoothDiscoveryService	discoveryService 		= null;
	/** サービス：サービス接続状態 **/
	private boolean								serviceBound				= false;
	
	private Intent 	serviceIntent = null;
	
	/**
	 * This connection object is used for both bindService in onCreate and unbindService in
	 * onDestroy, and both calls must use the same instance.
	 */
	private ServiceConnection	serviceConnection			= new ServiceConnectionListener(this);
	
	//Constructor
	public ZVisualLogger()
	{
		// (ログドロワー) バックグラウンドでのBluetoothステートの監視
		stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// stateFilter is later registered for scanReceiver, and serviceFilter for the controller's
		// data-source list.
		stateFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		// (ログドロワー) バックグランドでのACL切断の監視
		aclFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// (ログドロワー) バックグランドでのGATT切断の監視
		gattFilter.addAction("jp.co.quaralia.z3dv.datasource.Z3_ACTION_GATT_DISCONNECTED");
		// (ドロップリスト) Bluetoothのステータスの変化
		serviceFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// (ドロップリスト) クラシックのサービスを検出したか
		serviceFilter.addAction("jp.co.quaralia.z3dv.datasource.Z3_ACTION_CLASSIC_SERVICES_DISCOVERED");
		// (ドロップリスト) GATTのサービスを検出したか
		serviceFilter.addAction("jp.co.quaralia.z3dv.datasource.Z3_ACTION_GATT_SERVICES_DISCOVERED");
		// ACTION_UUID is delivered with the fetched service UUIDs of a remote device, alongside
		// the custom service-discovered actions above.
		serviceFilter.addAction(BluetoothDevice.ACTION_UUID);
	}
	
	// -------------------------------------------------------
	// Bluetoothの状態を設定する
	// -------------------------------------------------------
	/**
	 * Bluetoothの状態を設定する
	 * 
	 * @param newState 新しい状態
	 */
	final void setState( int newState )
	{
		// The controller is notified before the field changes, so anything that reads state during
		// this callback sees the previous value. The controller must already exist, which is why
		// onCreate builds it before its first setState call.
		this.controller.onBluetoothStateChanged( newState );
		state = newState;
		// After a state change, the device for the current mode is shown again. Modes outside 2 to
		// 5 show nothing.
		switch( mode )
		{
			case 2:
			case 4:
				this.controller.showSppDevice( this.classicDevice );
				break;
			case 3:
			case 5:
				this.controller.showGattDevice( this.gattDevice );
				break;
			default:
				break;
		}
	}
	
	// -------------------------------------------------------
	// グラフ設定を保存する
	// -------------------------------------------------------
	static void savePlaneInfo( ZVisualLogger logger )
	{
		// The same file name is read back in onWindowFocusChanged, so both places must change
		// together. The stream is closed also when writing fails.
		try( FileOutputStream stream = logger.getApplicationContext().openFileOutput(
				"PersistentZVisualLogger", Activity.MODE_PRIVATE ) )
		{
			ObjectOutputStream out = new ObjectOutputStream( stream );
			out.writeObject( logger.controller.graphPlane.getPlaneInfo() );
			// Closing the object stream flushes its buffered data into the private file before the
			// outer stream is closed.
			out.close();
		}
		catch( IOException ex )
		{
			Toast.makeText( logger,
					logger.resources.getString( R.string.error_cannot_save_graph_cache ),
					Toast.LENGTH_SHORT ).show();
		}
	}
	
	// -------------------------------------------------------
	// グラフ設定ダイアログで範囲が変わったとき
	// -------------------------------------------------------
	void onGraphRangeChanged()
	{
		savePlaneInfo( this );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Request 12 comes from the advanced-settings menu item and needs no handling. Request 10
		// treats any non-OK result as Bluetooth off (state 4). Request 16 refreshes the
		// data-source list. Unknown codes go to the superclass.
		switch( requestCode )
		{
			case 10:
			{
				// Bluetoothが有効にされなかった場合
				if( Activity.RESULT_OK != resultCode )
				{
					this.setState( 4 );
				}
				break;
			}
			case 14:
			{
				if( Activity.RESULT_OK == resultCode )
				{
					// The edited config comes back under EXTRA_EDITING_CONFIG and replaces the SPP
					// or GATT config chosen by the current mode; the matching device is then
					// redisplayed with it.
					switch( mode )
					{
						case 2:
						case 4:
							this.sppConfig = (ZSppConfig_V2)data
									.getSerializableExtra( "EXTRA_EDITING_CONFIG" );
							this.controller.showSppDevice( this.classicDevice );
							break;
						case 3:
						case 5:
							this.gattConfig = (ZGattConfig_V2)data
									.getSerializableExtra( "EXTRA_EDITING_CONFIG" );
							this.controller.showGattDevice( this.gattDevice );
							break;
						default:
							break;
					}
				}
				break;
			}
			case 12:
			{
				break;
			}
			case 16:
			{
				controller.dataSourceList.refresh();
				break;
			}
			default:
				super.onActivityResult( requestCode, resultCode, data );
				break;
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		//グローバル環境の設定
		DeviceEnvironment.init( this );
		//ConfigStore が使う関数の設定
		ConfigStore.getInstance( getApplicationContext() ).addRemoveListeners();
		
		//サービスの設定ここから
		serviceIntent = new Intent(this, BluetoothDiscoveryService.class);
		
		// Flags 0 do not create the service. DeviceEnvironment.init above has already started it,
		// so this bind can connect.
		serviceBound = bindService(serviceIntent, serviceConnection, 0);
		//サービスの設定ここまで
		
		this.setContentView( R.layout.main );
		// Resources are fetched before any setState call, because the no-Bluetooth branch below
		// reads them for its toast.
		this.resources = this.getResources();
		
		this.controller = new VisualizerScreen( this );
		this.scanReceiver = new ScanReceiver( this );
		
		// Bluetoothのサポートチェック
		if( null == BluetoothAdapter.getDefaultAdapter() )
		{
			Toast.makeText( getApplicationContext(), resources.getString( R.string.error_no_bluetooth ),
					Toast.LENGTH_SHORT ).show();
			// A device with no adapter gets state 4, the same state as Bluetooth switched off, so
			// the menu rules for state 4 apply.
			this.setState( 4 );
		}
		else
		{
			// Bluetoothのオンチェック
			if( !BluetoothAdapter.getDefaultAdapter().isEnabled() )
			{
				// Bluetoothオフ
				this.setState( 4 );
			}
			else
			{
				this.setState( 1 );
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		this.getMenuInflater().inflate( R.menu.main, menu );
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	protected void onDestroy()
	{
		//(ログドロワー) 吸い出し中であれば強制切断
		if( null != this.dataReceiver )
		{
			// The data receiver was registered as its concrete SPP or GATT type, so the current
			// mode chooses the cast used to unregister it before disconnecting.
			switch( this.mode)
			{
				case 2:
				case 4:
					this.unregisterReceiver((SppDataSource) this.dataReceiver);
					break;
				case 3:
				case 5:
					this.unregisterReceiver((GattDataSource) this.dataReceiver);
					break;
				default:
					break;
			}
			
			this.dataReceiver.disconnect();
		}
		
		this.controller.shutdown();
		// Both receivers are registered in onWindowFocusChanged, so registration and
		// unregistration must stay paired: a window that never gained focus registered neither.
		if( this.dataLoaded )
		{
			this.unregisterReceiver( this.scanReceiver );
			this.unregisterReceiver( this.controller.dataSourceList );
		}
		//サービスのシャットダウン
		if( serviceBound)
		{
			this.unbindService(serviceConnection);
			serviceBound = false;
		}
		ConfigStore.getInstance(getApplicationContext()).removeRemoveListeners();
		ConfigStore.reset();
		DataSourceFactory.getInstance(getApplicationContext()).reset();
		
		//セットアップの解除
		DeviceEnvironment.getInstance().release();
		
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// メインメニューのドロップリストを開くアクションを適用する
		if( controller.drawerToggle.onOptionsItemSelected( item ) )
		{
			return true;
		}
		switch( item.getItemId() )
		{
			case R.id.menu_advanced:
				// アドバンスド画面を開く
				Intent intent = new Intent( this, CustomFormatManager.class );
				startActivityForResult( intent, 12 );
				return true;
				
			case R.id.menu_open_directory:
				// ログディレクトリを開く
				Intent filesIntent = new Intent( Intent.ACTION_VIEW );
				// file: のURIはアプリの外に出せない (Android 7以降) ので、アプリ内のログ一覧で開く
				filesIntent.setPackage( getPackageName() );
				
				try
				{
					// getLogDirectory can throw LogDirectoryError; the item still counts as
					// handled after the error toast.
					filesIntent.setData( Uri.fromFile( CsvLogger.getLogDirectory() ) );
				}
				catch( LogDirectoryError error )
				{
					// リソース文字列からエラーメッセージを得て表示する
					Toast.makeText( this, error.get_log_error_msg( getResources() ), Toast.LENGTH_SHORT ).show();
					return true;
				}
				
				try
				{
					startActivity( filesIntent );
				}
				catch( ActivityNotFoundException ex )
				{
					// ディレクトリを開くActivityがないとき
					Toast.makeText( getApplicationContext(), this.resources.getString( R.string.error_no_filer ),
							Toast.LENGTH_SHORT ).show();
				}
				
				return true;
				
			case R.id.menu_help:
				// ヘルプを開く
				Intent help = new Intent( this, AboutActivity.class);
				startActivity(help);
				return true;
				
			case R.id.menu_gotosite:
				Intent in = new Intent( Intent.ACTION_VIEW, Uri.parse( getResources().getString( R.string.url_gotosite ) ) );
				startActivity( in );
				return true;
				
			default:
				return super.onOptionsItemSelected( item );
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// メニューを取得
		MenuItem controlMenu = menu.findItem( R.id.menu_advanced );
		MenuItem openItem = menu.findItem( R.id.menu_open_directory );
		MenuItem helpItem = menu.findItem( R.id.menu_help );
		MenuItem webSiteItem = menu.findItem( R.id.menu_gotosite );
		
		// States -1, 0, 2 and 3 disable connection settings and log viewing. State 1 enables
		// everything only while no data receiver is actively capturing. State 4 enables
		// everything. Any other value throws ApplicationBug, so a new state must be added here.
		switch( this.state )
		{
			case -1:
			{
				controlMenu.setEnabled( false ); // 接続設定
				openItem.setEnabled( false ); // ログを閲覧
				helpItem.setEnabled( false ); // ヘルプ
				webSiteItem.setEnabled( false ); // サイトに行く
				break;
			}
			case 0:
			{
				controlMenu.setEnabled( false ); // 接続設定
				openItem.setEnabled( false ); // ログを閲覧
				helpItem.setEnabled( false ); // ヘルプ
				webSiteItem.setEnabled( false ); // サイトに行く
				break;
			}
			case 1:
			{
				// Bluetoothオン状態
				if( this.dataReceiver != null && !this.dataReceiver.isIdle() )
				{
					// 捕捉中
					controlMenu.setEnabled( false ); // 接続設定
					openItem.setEnabled( false ); // ログを閲覧
					helpItem.setEnabled( false ); // ヘルプ
					webSiteItem.setEnabled( false ); // サイトに行く
				}
				else
				{
					// 待ち受け状態
					controlMenu.setEnabled( true ); // 接続設定
					openItem.setEnabled( true ); // ログを閲覧
					helpItem.setEnabled( true ); // ヘルプ
					webSiteItem.setEnabled( true ); // サイトに行く
				}
				break;
			}
			case 2:
			{
				controlMenu.setEnabled( false ); // 接続設定
				openItem.setEnabled( false ); // ログを閲覧
				helpItem.setEnabled( true ); // ヘルプ
				webSiteItem.setEnabled( true ); // サイトに行く
				break;
			}
			case 3:
			{
				controlMenu.setEnabled( false ); // 接続設定
				openItem.setEnabled( false ); // ログを閲覧
				helpItem.setEnabled( true ); // ヘルプ
				webSiteItem.setEnabled( true ); // サイトに行く
				break;
			}
			case 4:
			{
				// Bluetoothオフ状態
				controlMenu.setEnabled( true ); // 接続設定
				openItem.setEnabled( true ); // ログを閲覧
				helpItem.setEnabled( true ); // ヘルプ
				webSiteItem.setEnabled( true ); // サイトに行く
				break;
			}
			default:
			{
				throw new ApplicationBug( "アプリステータスが不正" );
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}

	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onResume()のタイミングでスキャンモードをチェックする
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if( null != adapter )
		{
			// The adapter is null on devices without Bluetooth, in which case the scan-mode
			// refresh is skipped.
			this.scanReceiver.onScanModeChanged( adapter.getScanMode() );
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		DeviceEnvironment.isLegacyMode();
		
		// 状態更新スレッドを開始する
		this.controller.stateUpdateThread = new StateUpdateThread( this, 30 );
		// A new thread is created on every start, because onStop joins the old one and discards
		// it.
		this.controller.stateUpdateThread.start();
	}
	
	@Override
	protected void onStop()
	{
		try
		{
			if( null != this.controller.stateUpdateThread )
			{
				// The thread is flagged and interrupted before the join, so a wait inside it ends
				// and the join can return. If the join itself is interrupted, the field is not
				// cleared.
				this.controller.stateUpdateThread.setStopRequested( true );
				this.controller.stateUpdateThread.interrupt();
				this.controller.stateUpdateThread.join();
				this.controller.stateUpdateThread = null;
			}
		}
		catch( InterruptedException ex )
		{
			// do nothing.
		}
		
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		// The load runs on the first focus change, whether focus was gained or lost, and never
		// again for this activity instance.
		if( !this.dataLoaded )
		{
			PlaneInfo_V2 config;
			// The stream is closed whether the read succeeds or fails.
			try( FileInputStream stream = this.getApplicationContext().openFileInput(
					"PersistentZVisualLogger" ) )
			{
				ObjectInputStream in;
				in = new ObjectInputStream( stream );
				// The stored object may be in an older format; convert_if_old_data_detected turns
				// it into a PlaneInfo_V2 before validation.
				config = PlaneInfo_V2.convert_if_old_data_detected(in.readObject());
			}
			catch( FileNotFoundException ex )
			{
				// A missing file is the normal first-run case, so defaults are used without a
				// toast.
				config = new PlaneInfo_V2();
			}
			catch( ClassNotFoundException ex )
			{
				Toast.makeText( this,
						this.resources.getString( R.string.error_cannot_read_graph_cache ),
						Toast.LENGTH_SHORT ).show();
				config = new PlaneInfo_V2();
			}
			catch( IOException ex )
			{
				Toast.makeText( this,
						this.resources.getString( R.string.error_cannot_open_graph_cache ),
						Toast.LENGTH_SHORT ).show();
				config = new PlaneInfo_V2();
			}
			try
			{
				// Only a plane that passes validate is applied. When it fails, a toast is shown
				// and the graph keeps the plane it already had.
				config.validate();
				this.controller.graphPlane.setPlaneInfo( config );
			}
			catch( IllegalPlaneInfo ex )
			{
				Toast.makeText( this,
						this.resources.getString( R.string.error_corrupted_graph_cache ) + ex.getMessage(),
						Toast.LENGTH_SHORT ).show();
			}
			
			// レシーバーを登録する
			this.registerReceiver( this.scanReceiver, this.stateFilter );
			DeviceEnvironment.registerAppReceiver( this, this.controller.dataSourceList, this.serviceFilter );
			// Set after both registrations, so onDestroy unregisters exactly what was registered
			// here.
			this.dataLoaded = true;
		}
	}
	
	// -------------------------------------------------------
	// グラフ値ボタンをタップしたとき
	// -------------------------------------------------------
	public void set_graph_option(View v)
	{
		// The dialog is created on first use and reused; each show is given the graph's current
		// plane info.
		if( this.graphDialog == null )
		{
			// グラフ設定ダイアログを作成する
			this.graphDialog = new GraphDialog( this );
		}
		
		this.graphDialog.show( this.controller.graphPlane.getPlaneInfo() );
	}	
}
