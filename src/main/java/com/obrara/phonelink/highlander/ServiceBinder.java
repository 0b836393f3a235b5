/*
 * Lets a bound client in the same process call getService to reach the MyService object that made
 * it.
 */
package com.obrara.phonelink.highlander;

import android.os.Binder;

class ServiceBinder extends Binder {

	final MyService service;

	ServiceBinder(MyService _service){
		service = _service;
	}

	MyService getService(){
		return service;
	}
}
