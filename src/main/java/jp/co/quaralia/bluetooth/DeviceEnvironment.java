/*
 * Keeps app-wide device state behind a static singleton that init(Activity) creates and release()
 * clears. Building the instance starts and binds BluetoothDiscoveryService and reads the default
 * display's metrics and size once, and the instance getters return those values. Static helpers
 * choose the API-level-appropriate call for colors, drawables, receivers, Bluetooth adapters and
 * device types. Several helpers read the static activity (showToast, getContext, getResources,
 * getDefaultBluetoothAdapter and the paint getters), so they only work between init() and
 * release().
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import java.util.Locale;

public final class DeviceEnvironment
{
	/** 画面サイズ */
	private Point						screenSize					= new Point();
	/** 画面ディスプレイ */
	private Display						display						= null;
	/** 画面定義 */
	private DisplayMetrics				displayMetrics				= new DisplayMetrics();
	/** サービス：探索サービス**/
	BluetoothDiscoveryService	discoveryService 		= null;
	/** サービス：サービス接続状態 **/
	private boolean								serviceBound				= false;

	private Intent 	serviceIntent = null;
	
	/**
	 * The same connection object is passed to bindService and later to unbindService in release;
	 * unbinding needs the identical instance.
	 */
	private ServiceConnection	serviceConnection			= new ServiceBinder(this);
	
	/** デバイス プロパティ */
	private int							memoryClass							= -1;
	
	/**
	 * Runs only from init(), after the static activity is assigned; every step here reads that
	 * field.
	 */
	private DeviceEnvironment()
	{
		this.serviceIntent = new Intent(activity, BluetoothDiscoveryService.class);						
		// The service is started explicitly because the bind below passes flags 0, which does not
		// create the service by itself.
		activity.startService( serviceIntent );
		// bindService reports whether the bind took; release() unbinds only when this is true.
		this.serviceBound = activity.bindService(serviceIntent, serviceConnection, 0);
		//サービスの設定ここまで
		// Display
        if ( Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT )
        {
            final Object service = activity.getSystemService( Context.DISPLAY_SERVICE );
            
            if ( null == service )
            {
                throw new ApplicationBug( "DisplayManagerが使えない" );
            }
            
            this.display = ( (DisplayManager)service ).getDisplay( Display.DEFAULT_DISPLAY );
        }
        else
        {
            this.display = activity.getWindowManager().getDefaultDisplay();
		}
        
        // Metrics and size are captured once here and never refreshed, so the getters keep the
        // values from construction time.
        this.display.getMetrics( this.displayMetrics );
        this.display.getSize( this.screenSize );
	}
	
	/**
	 * Below API 18 it returns 0 (classic) without calling getType; otherwise classic maps to 0, LE
	 * to 1, dual to 2 and anything else, including an unknown type, to -1.
	 */
	public static int getDeviceType( BluetoothDevice device )
	{
		if ( !supportsBluetoothManager() )
		{
			return 0;
		}
		
		switch ( device.getType() )
		{
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				return 0;
			case BluetoothDevice.DEVICE_TYPE_LE:
				return 1;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				return 2;
			default:
				return -1;
		}
	}
	
	public static int getColor( Resources resources, int resourceId )
	{
		// Resources.getColor(int, Theme) exists from API 23; a null theme is passed, so no theme
		// attributes are applied.
		if ( 23 <= Build.VERSION.SDK_INT )
		{
			return resources.getColor( resourceId, null );
		}
		else
		{
			return resources.getColor( resourceId );
		}
	}
	
	/**
	 * A single listener instance is shared by every dialog that createConfirmDialog builds without
	 * a listener.
	 */
	private static DialogInterface.OnClickListener	defaultClickListener	= new DismissOnClickListener();
	
	/**
	 * The dialog is built but not shown. Yes and No get the same listener, so it must tell them
	 * apart by the button id it receives.
	 */
	public static AlertDialog createConfirmDialog( Context context, DialogInterface.OnClickListener clickListener )
	{
		final Resources resources = context.getApplicationContext().getResources();
		final AlertDialog alertDialog = new AlertDialog.Builder( context, android.R.style.Theme_Material_Dialog_Alert ).create();
		
		if ( null != clickListener )
		{
			alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, resources.getString( R.string.button_yes ), clickListener );
			alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, resources.getString( R.string.button_no ), clickListener );
		}
		else
		{
			alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, resources.getString( R.string.button_yes ),
					defaultClickListener );
			alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, resources.getString( R.string.button_no ), defaultClickListener );
		}
		return alertDialog;
	}
	
	/**
	 * Uses the given context instead of the static activity, so it also works before init().
	 * Throws ApplicationBug when the system Bluetooth service is missing.
	 */
	public static BluetoothAdapter getBluetoothAdapter( Context context )
	{
		final BluetoothAdapter bluetoothAdapter;
		if ( false == supportsBluetoothManager() )
		{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		else
		{
			// API Level が18以上
			final Object service = context.getSystemService( Context.BLUETOOTH_SERVICE );
            
            if ( null == service )
            {
                throw new ApplicationBug("Bluetoothマネージャが使えない");
            }
			final BluetoothManager bluetoothManager = (BluetoothManager)service;
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		return bluetoothAdapter;
	}
	
	/**
	 * アプリ内の独自アクションを受けるレシーバーを登録する。Android 13以降は非公開の指定が要る。
	 */
	public static void registerAppReceiver( Context context, BroadcastReceiver receiver, IntentFilter filter )
	{
		if( 33 <= Build.VERSION.SDK_INT )
		{
			context.registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		}
		else
		{
			context.registerReceiver( receiver, filter );
		}
	}
	
	public static void showToast( int resourceId )
	{
		final String message = activity.getResources().getString( resourceId );
		final Toast toast = Toast.makeText( activity, message, Toast.LENGTH_LONG );
		toast.show();
	}
	
	/**
	 * The activity must be stored before the constructor runs, because construction reads it.
	 */
	public static void init( Activity activity )
	{
		DeviceEnvironment.activity = activity;
		instance = new DeviceEnvironment();
	}
	
	public static void prepare()
	{
	}
	
	public static boolean isLegacyMode()
	{
		return false;
	}
	
	public static Drawable getDrawable( Resources resources, int resourceId )
	{
		if ( 21 <= Build.VERSION.SDK_INT )
		{
			return resources.getDrawable( resourceId, null );
		}
		else
		{
			return resources.getDrawable( resourceId );
		}
	}
	
	public static DeviceEnvironment getInstance()
	{
		return instance;
	}
	
	/**
	 * Null before init() and after release(); getInstance returns null in both cases.
	 */
	private static DeviceEnvironment	instance					= null;
	/** Activity */
	private static Activity				activity					= null;
	
	public static Context getContext()
	{
		return activity;
	}
	
	public static Resources getResources()
	{
		return activity.getResources();
	}
	
	public final float getDensity()
	{
		return this.displayMetrics.density;
	}
	
	public final int getScreenHeight()
	{
		return this.screenSize.y;
	}
	
	public final int getScreenWidth()
	{
		return this.screenSize.x;
	}
	
	/**
	 * Clearing activity and instance means static helpers that read the activity fail after this
	 * call. stopService is called whether or not the bind succeeded.
	 */
	public final void release()
	{
		if( this.serviceBound )
		{
			activity.unbindService(serviceConnection);
			this.serviceBound = false;
		}
		activity.stopService(serviceIntent);
		activity = null;
		instance = null;
	}
	
	/**
	 * The class is computed on the first call and cached. Below 200 MiB (209,715,200 bytes) of
	 * available memory it is 10, below 400 MiB it is 11, otherwise 12. For example, 300 MiB gives
	 * 11, and any device below API 11 gets 10. Both limits fit in int, and they are compared
	 * against the long availMem.
	 */
	public final int getMemoryClass()
	{
		if ( -1 == memoryClass )
		{
			// 空きメモリ量によって区分する
			final ActivityManager activityManager = (ActivityManager)activity.getSystemService( Activity.ACTIVITY_SERVICE );
			final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo( memoryInfo );
			
			if ( 11 > Build.VERSION.SDK_INT )
			{
				memoryClass = 10;
			}
			else if ( 200 * 1024 * 1024 > memoryInfo.availMem )
			{
				memoryClass = 10;
			}
			else if ( 400 * 1024 * 1024 > memoryInfo.availMem )
			{
				memoryClass = 11;
			}
			else
			{
				memoryClass = 12;
			}
		}
		return memoryClass;
	}
	
	public static boolean supportsBluetoothManager()
	{
		// JELLY_BEAN_MR2 is API 18, the level that added BluetoothManager and the device-type
		// constants.
		return ( Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT );
	}
	
	/**
	 * Same lookup as getBluetoothAdapter, but through the static activity, so init() must have
	 * run.
	 */
	public static BluetoothAdapter getDefaultBluetoothAdapter()
	{
		final BluetoothAdapter bluetoothAdapter;
		
		if ( !supportsBluetoothManager() )
		{
			// API Level が18未満の場合
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		else
		{
			// API Level が18以上
			final Object service = activity.getSystemService( Context.BLUETOOTH_SERVICE );
            
            if ( null == service )
            {
                throw new ApplicationBug( "Bluetoothマネージャが使えない" );
            }
			final BluetoothManager bluetoothManager = (BluetoothManager)service;
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		
		return bluetoothAdapter;
	}
	
	public final BluetoothDiscoveryService getDiscoveryService()
	{
		return discoveryService;
	}
	
	private static Paint	fillPaint	= null;
	
	/**
	 * Created on the first call and kept for the life of the process. Its color is resolved once
	 * from the activity present at that time.
	 */
	public static Paint getFillPaint()
	{
		if ( null == DeviceEnvironment.fillPaint )
		{
			DeviceEnvironment.fillPaint = new Paint();
			DeviceEnvironment.fillPaint.setColor( DeviceEnvironment.getColor( activity.getResources(), R.color.empty_data_color ) );
			DeviceEnvironment.fillPaint.setStyle( Paint.Style.FILL );
		}
		return DeviceEnvironment.fillPaint;
	}
	
	private static Paint	strokePaint	= null;
	
	public static Paint getStrokePaint()
	{
		if ( null == DeviceEnvironment.strokePaint )
		{
			DeviceEnvironment.strokePaint = new Paint();
			DeviceEnvironment.strokePaint.setColor( DeviceEnvironment.getColor( activity.getResources(), R.color.frame_color ) );
			DeviceEnvironment.strokePaint.setStyle( Paint.Style.STROKE );
			// Paint stroke widths are in pixels, so this line stays 1.5 px at every screen
			// density.
			DeviceEnvironment.strokePaint.setStrokeWidth( 1.5f );
		}
		return DeviceEnvironment.strokePaint;
	}
	
	static
	{
		Locale.getDefault();
	}
}
