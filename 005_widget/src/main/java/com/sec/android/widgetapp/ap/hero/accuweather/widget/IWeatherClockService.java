/*
 * Defines a binder interface through which a client registers and unregisters an
 * IWeatherClockServiceCallback with a service. Stub is the receiving side: onTransact reads the
 * transaction code, checks the interface token, rebuilds the callback from the strong binder and
 * calls the abstract method. Proxy is the sending side: it writes the token and the callback's
 * binder into a parcel, makes a blocking transact call and rethrows any exception the service
 * reported. Both sides must agree on DESCRIPTOR and on the transaction codes at the end of Stub.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWeatherClockService extends IInterface {
	public void registerCallback(IWeatherClockServiceCallback cb)
			throws RemoteException;

	public void unregisterCallback(IWeatherClockServiceCallback cb)
			throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements
			IWeatherClockService {
		private static final String DESCRIPTOR = "com.sec.android.widgetapp.ap.hero.accuweather.widget.IWeatherClockService";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.sec.android.widgetapp.ap.hero.accuweather.widget
		 * .IWeatherClockService interface, generating a proxy if needed.
		 */
		public static IWeatherClockService asInterface(IBinder obj) {
			// A null binder maps to a null service rather than to a proxy.
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds the Stub itself when the binder lives in this process, so
			// in-process calls skip parceling; otherwise a Proxy wraps the remote binder.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IWeatherClockService))) {
				return ((IWeatherClockService) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				// Fails the call unless the sender wrote the same descriptor with
				// writeInterfaceToken.
				data.enforceInterface(DESCRIPTOR);
				IWeatherClockServiceCallback _arg0;
				// The callback arrives as a binder; asInterface turns it into a callback Proxy,
				// into the caller's own object when both share a process, or into null if the
				// client sent null.
				_arg0 = IWeatherClockServiceCallback.Stub.asInterface(data
						.readStrongBinder());
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				IWeatherClockServiceCallback _arg0;
				_arg0 = IWeatherClockServiceCallback.Stub.asInterface(data
						.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled here fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IWeatherClockService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void registerCallback(IWeatherClockServiceCallback cb)
					throws RemoteException {
				android.os.Parcel _data = Parcel.obtain();
				android.os.Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((cb != null) ? (cb.asBinder())
							: (null)));
					// Flags 0 makes the call wait for the reply, and readException then rethrows
					// an exception written by the service.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					// Both parcels are recycled in finally so they are released even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(IWeatherClockServiceCallback cb)
					throws RemoteException {
				android.os.Parcel _data = Parcel.obtain();
				android.os.Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((cb != null) ? (cb.asBinder())
							: (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Each code must be the same number on the sending and receiving sides; renumbering one
		 * side alone routes a call to the wrong method.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
}
