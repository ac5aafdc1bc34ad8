/*
 * Base of the capture service: a started service that nothing binds, which its subclass stops
 * through stopService() once its work is done.
 */
package com.sec.spen.flashannotatesvc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SallyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void stopService() {
		stopSelf();
	}
}
