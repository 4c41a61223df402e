package com.midavex.rainbow2.stubs;

/*
 * The host's part of bindService: Robolectric does not create bound services by itself, so this
 * creates the app's own services named in the manifest and hands their binders to whoever binds
 * them, as Android does.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ServiceHost {
	public static void bindManifestServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
			Intent intent = new Intent(app, type);
			Service service = Robolectric.buildService(type, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
	}
}
