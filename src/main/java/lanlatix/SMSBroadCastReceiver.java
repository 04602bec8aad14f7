/*
 * Android broadcast receiver whose onReceive forwards every intent to a native method. That method
 * is bound, when the class loads, to a managed peer type registered with mono.android. The
 * receiver also keeps a lazily created list of references that the runtime fills and clears.
 */
package lanlatix;

public class SMSBroadCastReceiver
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
		// Registration runs once per class load, binding n_onReceive to the managed handler named
		// in __md_methods.
		mono.android.Runtime.register ("OUTsurance.Mobile.Droid.AutoPopulateOTP.SMSBroadCastReceiver, OUTsurance.Mobile.Droid", SMSBroadCastReceiver.class, __md_methods);
	}


	public SMSBroadCastReceiver ()
	{
		super ();
		if (getClass () == SMSBroadCastReceiver.class)
			mono.android.TypeManager.Activate ("OUTsurance.Mobile.Droid.AutoPopulateOTP.SMSBroadCastReceiver, OUTsurance.Mobile.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add. Clearing keeps the list object, and clearing before
	 * any add does nothing.
	 */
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
