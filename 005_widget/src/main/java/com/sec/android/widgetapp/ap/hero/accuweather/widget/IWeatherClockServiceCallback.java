/*
 * Defines the binder interface a service uses to push results back to a registered client: a plain
 * string update and an HTTP response described by ten values. Proxy serializes the arguments into
 * a parcel in a fixed order and sends them one-way, so the caller never waits for a reply;
 * Stub.onTransact reads the same fields back in the same order and calls the client's
 * implementation. Because no reply parcel exists, nothing the client throws is carried back to the
 * sender.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWeatherClockServiceCallback extends IInterface {
	public void valueChanged(String data) throws RemoteException;

	public void httpResponse(int cmd, int rcode, String url, int retry_count,
			boolean cache_enable, boolean type, String header, String body,
			boolean https, int request_time) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements
			IWeatherClockServiceCallback {
		private static final String DESCRIPTOR = "com.sec.android.widgetapp.ap.hero.accuweather.widget.IWeatherClockServiceCallback";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.sec.android.widgetapp.ap.hero.accuweather.widget
		 * .IWeatherClockServiceCallback interface, generating a proxy if
		 * needed.
		 */
		public static IWeatherClockServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IWeatherClockServiceCallback))) {
				return ((IWeatherClockServiceCallback) iin);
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
			case TRANSACTION_valueChanged: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				// No reply is written because the sender passed FLAG_ONEWAY and supplied no reply
				// parcel.
				this.valueChanged(_arg0);
				return true;
			}
			case TRANSACTION_httpResponse: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// Reads must mirror the Proxy's writes exactly: cmd, rcode, url, retry_count,
				// cache_enable, type, header, body, https, request_time; swapping two reads of the
				// same kind would silently mix values rather than fail.
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				String _arg2;
				_arg2 = data.readString();
				int _arg3;
				_arg3 = data.readInt();
				boolean _arg4;
				// Booleans travel as ints; any nonzero value reads as true, matching the 1 or 0
				// the Proxy writes.
				_arg4 = (0 != data.readInt());
				boolean _arg5;
				_arg5 = (0 != data.readInt());
				String _arg6;
				_arg6 = data.readString();
				String _arg7;
				_arg7 = data.readString();
				boolean _arg8;
				_arg8 = (0 != data.readInt());
				int _arg9;
				_arg9 = data.readInt();

				this.httpResponse(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5,
						_arg6, _arg7, _arg8, _arg9);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IWeatherClockServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void valueChanged(String data) throws RemoteException {
				android.os.Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(data);
					// FLAG_ONEWAY returns once the transaction is handed off, so a slow client
					// cannot block the service; the reply argument is null for that reason.
					mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void httpResponse(int cmd, int rcode, String url,
					int retry_count, boolean cache_enable, boolean type,
					String header, String body, boolean https, int request_time)
					throws RemoteException {
				android.os.Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(cmd);
					_data.writeInt(rcode);
					_data.writeString(url);
					_data.writeInt(retry_count);
					// Example: cache_enable true and type false become the ints 1 and 0 in
					// consecutive slots.
					_data.writeInt(((cache_enable) ? (1) : (0)));
					_data.writeInt(((type) ? (1) : (0)));
					_data.writeString(header);
					_data.writeString(body);
					_data.writeInt(((https) ? (1) : (0)));
					_data.writeInt(request_time);
					mRemote.transact(Stub.TRANSACTION_httpResponse, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * These codes share values with IWeatherClockService's codes; they are told apart only
		 * because each is sent to a binder carrying its own descriptor.
		 */
		static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_httpResponse = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
}
