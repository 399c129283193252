package com.ElviVan;

import android.app.ActivityGroup;
import android.app.ApplicationPackageManager;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowViewGroup;

// Empty shadows in place of Robolectric's fake tab classes, so that the framework's own
// TabActivity, TabHost and LocalActivityManager start the tabs as a device does.
public class HostShadows {
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	/**
	 * Extends ActivityGroupShadow because TabActivity extends ActivityGroup, so the shadows keep
	 * the real class chain.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	/**
	 * isInAndroidSdk is false because ApplicationPackageManager is a hidden framework class, not
	 * public SDK.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class PackageManagerShadow extends ShadowApplicationPackageManager {
		@Implementation
		protected String getSdkSandboxPackageName() {
			return "com.android.sdksandbox";
		}
	}
}
