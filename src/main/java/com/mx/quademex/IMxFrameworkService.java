package com.mx.quademex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IMxFrameworkService extends IInterface
{
	public abstract static class Stub extends Binder implements IMxFrameworkService
	{
		public static IMxFrameworkService getDefaultImpl()
		{
			return Proxy.defaultImpl;
		}

		public static IMxFrameworkService asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}

			IInterface iInterface = binder
					.queryLocalInterface("com.symbol.mxmf.IMxFrameworkService");
			if (iInterface != null && iInterface instanceof IMxFrameworkService)
			{
				return (IMxFrameworkService) iInterface;
			}

			return new Proxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{

			switch (code)
			{
			case 1:
			{
				data.enforceInterface("com.symbol.mxmf.IMxFrameworkService");
				String _result = this.getCapability(data.readString());

				reply.writeNoException();
				reply.writeString(_result);
				break;
			}
			case 2:
			{
				data.enforceInterface("com.symbol.mxmf.IMxFrameworkService");
				String _result = this.getCapabilityWithOptions(data.readString(), data.readHashMap(getClass().getClassLoader()));

				reply.writeNoException();
				reply.writeString(_result);
				break;
			}
			case 3:
			{
				data.enforceInterface("com.symbol.mxmf.IMxFrameworkService");
				String _result = this.getSetting(data.readString());

				reply.writeNoException();
				reply.writeString(_result);
				break;
			}
			case INTERFACE_TRANSACTION:
			{
				reply.writeString("com.symbol.mxmf.IMxFrameworkService");
				break;
			}
			default:
			{
				return super.onTransact(code, data, reply, flags);
			}
			}
			return true;
		}

		private static class Proxy implements IMxFrameworkService
		{

			public static IMxFrameworkService defaultImpl;

			private IBinder binder;

			Proxy(IBinder binder)
			{
				this.binder = binder;
			}

			@Override
			public String getCapability(String key) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.symbol.mxmf.IMxFrameworkService");
					data.writeString(key);

					if (!binder.transact(1, data, reply, 0)
							&& Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().getCapability(key);
					}

					reply.readException();
					return reply.readString();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getCapabilityWithOptions(String key, Map map) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.symbol.mxmf.IMxFrameworkService");
					data.writeString(key);
					data.writeMap(map);

					if (!binder.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().getCapabilityWithOptions(key, map);
					}

					reply.readException();
					return reply.readString();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public IBinder asBinder()
			{
				return binder;
			}

			@Override
			public String getSetting(String name) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.symbol.mxmf.IMxFrameworkService");
					data.writeString(name);

					if (!binder.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().getSetting(name);
					}

					reply.readException();
					return reply.readString();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

		} // End of Proxy class

	}

	public String getSetting(String name) throws RemoteException;

	public String getCapability(String key) throws RemoteException;
	
	public String getCapabilityWithOptions(String key, Map map) throws RemoteException;
}
