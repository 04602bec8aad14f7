/*
 * Android broadcast receiver whose onReceive hands each intent straight to a native method bound,
 * at class load, to a managed peer type through the mono.android runtime. The runtime can also
 * hold Java objects on the receiver through a reference list.
 */
package brimevio;

public class AppboyBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @internal */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		// Each line of __md_methods pairs a native method and its JNI signature with its managed
		// handler, and register binds them before any instance can run onReceive.
		mono.android.Runtime.register ("OUTsurance.Mobile.Droid.Notifications.AppboyBroadcastReceiver, OUTsurance.Mobile.Droid", AppboyBroadcastReceiver.class, __md_methods);
	}


	public AppboyBroadcastReceiver ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass's constructor is left to
		// activate its own managed peer.
		if (getClass () == AppboyBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("OUTsurance.Mobile.Droid.Notifications.AppboyBroadcastReceiver, OUTsurance.Mobile.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
