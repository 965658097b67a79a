package com.mx.brinetra.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPrivilegedCommandRunner extends IInterface
{

	public static abstract class Stub extends Binder implements IPrivilegedCommandRunner
	{

		public static IPrivilegedCommandRunner asInterface(IBinder arg0)
		{
			if (arg0 == null)
				return null;

			IInterface iInterface = arg0.queryLocalInterface("com.symbol.osx.proxyframework.IPrivilegedCommandRunner");

			if ((iInterface != null)
					&& (iInterface instanceof IPrivilegedCommandRunner))
				return (IPrivilegedCommandRunner) iInterface;

			return new Proxy(arg0);

		}

		@Override
		public boolean onTransact(int arg0, Parcel arg1, Parcel arg2, int arg3) throws RemoteException
		{
			int fillSize;
			byte[] fillBuf;

			switch (arg0)
			{
			case IBinder.INTERFACE_TRANSACTION:
				arg2.writeString("com.symbol.osx.proxyframework.IPrivilegedCommandRunner");
				return true;

			case 1: // execute
				arg1.enforceInterface("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
				String cmd = arg1.readString(); 
				int ret = execute(cmd);
				arg2.writeNoException();
				arg2.writeInt(ret);
				return true;

			case 2: // sendBuffer
				arg1.enforceInterface("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
				sendBuffer(arg1.readInt(), arg1.createByteArray()); 
				arg2.writeNoException();
				return true;

			case 3: // fillBuffer
				arg1.enforceInterface("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
				fillBuf = null; 
				
				int opIndex = arg1.readInt(); // OpIndex
				
				if ((fillSize = arg1.readInt()) >= 0) 
					fillBuf = new byte[fillSize]; 
				
				int status = arg1.readInt(); 
				ret = fillBuffer(opIndex, fillBuf, status); 
				arg2.writeNoException();
				arg2.writeInt(ret); 
				arg2.writeByteArray(fillBuf); 
				
				return true;

			case 4: // fillBufferWithStatus
				arg1.enforceInterface("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
				fillBuf = null; 
				
				opIndex = arg1.readInt(); // OpIndex
				
				if ((fillSize = arg1.readInt()) >= 0) 
					fillBuf = new byte[fillSize]; 
				
				status = arg1.readInt(); 
				ret = fillBufferWithStatus(opIndex, fillBuf, status); 
				arg2.writeNoException();
				arg2.writeInt(ret); 
				arg2.writeByteArray(fillBuf); 
				return true;

			case 5: // checkAccess
				arg1.enforceInterface("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
				boolean callAuthorized = checkAccess(arg1.readInt(), arg1.readInt());
				arg2.writeNoException();
				arg2.writeInt(callAuthorized?1:0); 
				return true;

			case 6: // runOperation
				arg1.enforceInterface("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
				ret = runOperation(arg1.readInt(), arg1.readInt()); 
				arg2.writeNoException();
				arg2.writeInt(ret); 
				
				return true;

			default:
				break;

			}
			return super.onTransact(arg0, arg1, arg2, arg3);

		}

		private static class Proxy implements IPrivilegedCommandRunner
		{
			private IBinder binder;

			Proxy(IBinder arg0)
			{
				binder = arg0;
			}

			@Override
			public IBinder asBinder()
			{
				return binder;
			}

			@Override
			public int fillBuffer(int OpIndex, byte[] fillBuf, int status) throws RemoteException
			{
				int ret;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken("com.symbol.osx.proxyframework.IPrivilegedCommandRunner");
					_data.writeInt(OpIndex);
					
					if (fillBuf == null)
						_data.writeInt(-1); // No buffer to fill
					else 
						_data.writeInt(fillBuf.length);
					
					_data.writeInt(status);
					
					binder.transact(3, _data, _reply, 0);
					_reply.readException();
					
					ret = _reply.readInt();
					_reply.readByteArray(fillBuf);
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}

				return ret;
			}

			@Override
			public int execute(String cmd) throws RemoteException
			{
				Parcel localParcel1 = Parcel.obtain(); 
				Parcel localParcel2 = Parcel.obtain();

				try
				{
					// Write command String
					localParcel1.writeInterfaceToken("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
					localParcel1.writeString(cmd); 
					binder.transact(1, localParcel1, localParcel2, 0); 
					localParcel2.readException();
					return	localParcel2.readInt(); 
				}
				finally
				{
					localParcel2.recycle(); 
					localParcel1.recycle(); 
				}
			}
			
			@Override
			public void sendBuffer(int OpIndex, byte[] buf) throws RemoteException
			{
				Parcel localParcel1 = Parcel.obtain(); 
				Parcel localParcel2 = Parcel.obtain(); 
				try
				{
					localParcel1.writeInterfaceToken("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
					localParcel1.writeInt(OpIndex); 
					localParcel1.writeByteArray(buf); 
					
					binder.transact(2, localParcel1, localParcel2, 0); 
					localParcel2.readException();
				}
				finally
				{
					localParcel2.recycle(); 
					localParcel1.recycle(); 
				}
			}

			@Override
			public boolean checkAccess(int OpIndex, int param1) throws RemoteException
			{
				boolean retResult = false;
				Parcel localParcel1 = Parcel.obtain(); 
				Parcel localParcel2 = Parcel.obtain(); 

				try
				{
					localParcel1.writeInterfaceToken("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
					localParcel1.writeInt(OpIndex); 
					localParcel1.writeInt(param1); 
					binder.transact(5, localParcel1, localParcel2, 0);
					localParcel2.readException();
					retResult = (localParcel2.readInt() != 0);
				}
				finally
				{
					localParcel2.recycle(); 
					localParcel1.recycle(); 
				}
				
				return retResult;
				
			}

			@Override
			public int runOperation(int OpIndex, int param) throws RemoteException
			{
				Parcel localParcel1 = Parcel.obtain(); 
				Parcel localParcel2 = Parcel.obtain(); 

				try
				{
					// Write command code 
					localParcel1.writeInterfaceToken("com.symbol.osx.proxyframework.IPrivilegedCommandRunner"); 
					localParcel1.writeInt(OpIndex); 
					localParcel1.writeInt(param); 
					
					binder.transact(6, localParcel1, localParcel2, 0); 
					localParcel2.readException();
					return	localParcel2.readInt(); 
				}
				finally
				{
					localParcel2.recycle(); 
					localParcel1.recycle(); 
				}
			}

			@Override
			public int fillBufferWithStatus(int opIndex, byte[] fillBuf, int status)
					throws RemoteException
			{
				int ret;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken("com.symbol.osx.proxyframework.IPrivilegedCommandRunner");
					_data.writeInt(opIndex);
					
					if (fillBuf == null)
						_data.writeInt(-1); // No buffer to fill
					else 
						_data.writeInt(fillBuf.length);
					
					_data.writeInt(status);
					
					binder.transact(4, _data, _reply, 0);
					_reply.readException();
					
					ret = _reply.readInt();
					_reply.readByteArray(fillBuf);
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}

				return ret;
			}

		}

	}

	public int execute(String cmd) throws RemoteException;
	public int runOperation(int opIndex, int param) throws RemoteException;
	public boolean checkAccess(int callerUid, int opIndex) throws RemoteException;
	public int fillBufferWithStatus(int opIndex, byte[] fillBuf, int status) throws RemoteException;
	public int fillBuffer(int opIndex, byte[] fillBuf, int status) throws RemoteException;
	public void sendBuffer(int opIndex, byte buf[]) throws RemoteException;
}
