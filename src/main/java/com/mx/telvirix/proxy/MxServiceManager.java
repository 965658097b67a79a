package com.mx.telvirix.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

public class MxServiceManager
{
	private final String logTag = "PB_PrivilegedCommandRunner";
	
	private final String emdkInterfaceName = "com.motorolasolutions.emdk.proxyframework.IPrivilegedCommandRunner";
	private final String osxInterfaceName = "com.symbol.osx.proxyframework.IPrivilegedCommandRunner";

	private static com.motorolasolutions.emdk.proxyframework.PrivilegedCommandRunner emdkCommandRunner = null;
	private static com.mx.brinetra.proxyframework.IPrivilegedCommandRunner osxCommandRunner = null;

	private PlatformVersionDetector detector = null;
	
	private static MxServiceManager instanceObj = null;
	
	private Context context = null;
	
	private int brand = 0;
	
	private final boolean enabled = false;
	
	private ServiceConnection conn = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			switch (brand)
			{
			case 1:
				emdkCommandRunner = com.motorolasolutions.emdk.proxyframework.PrivilegedCommandRunner.Stub.asInterface(service);
				break;
			case 2:
				osxCommandRunner = com.mx.brinetra.proxyframework.IPrivilegedCommandRunner.Stub.asInterface(service);
				break;
			default:
					
				break;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			emdkCommandRunner = null;
			osxCommandRunner = null;
		}
	
	};

	public static synchronized MxServiceManager getInstance(Context context)
	{
		if (instanceObj == null)
			instanceObj = new MxServiceManager(context);
		
		return instanceObj;
	}

	private MxServiceManager(Context context)
	{
		detector = PlatformVersionDetector.getInstance();
		
		this.context = context;
		
		brand = detector.getBrandType();
		
		bindToService();
	}

	private void bindToService()
	{
		Intent bindIntent;

		switch (brand)
		{
		case 1:
			bindIntent = explicitIntent(emdkInterfaceName);
			context.bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
			break;
		case 2:
			bindIntent = explicitIntent(osxInterfaceName);
			context.bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
			break;
		default:
				
			break;
		}
	}
	
	// Services are bound by component from Android 5.0: the runner that answers the action is named
	private Intent explicitIntent(String action)
	{
		Intent intent = new Intent(action);
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		if (service != null)
			intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
		return intent;
	}

	public synchronized int execute(String command) throws RemoteException
	{
		int ret = -1;
		
		switch (brand)
		{
		case 1:
			ret = emdkCommandRunner.runCommand(command);
			break;
		case 2:
			ret = osxCommandRunner.execute(command);
			break;
		default:
				
			throw new RemoteException("Error: Unable to find MX version");
		}
		
		return ret;
	}

}
