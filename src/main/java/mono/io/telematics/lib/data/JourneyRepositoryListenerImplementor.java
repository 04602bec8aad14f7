/*
 * Acts as a Java-side peer that implements JourneyRepositoryListener and hands each callback to a
 * managed .NET object through the Mono for Android runtime. A static block registers the native
 * method table when the class loads, and the constructor activates the managed peer. Each public
 * callback then forwards its argument unchanged to a private native method. The refList members
 * let the runtime pin Java objects to this peer and release them later.
 */
package mono.io.telematics.lib.data;

public class JourneyRepositoryListenerImplementor
	implements
		mono.android.IGCUserPeer,
		io.telematics.lib.data.JourneyRepositoryListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-separated entry gives, separated by colons, the native method name, its JNI
		// signature, the managed handler getter and the managed type with its assembly; the
		// trailing empty string only ends the concatenation.
		__md_methods = 
			"n_onException:(Ljava/lang/Exception;)V:GetOnException_Ljava_lang_Exception_Handler:IO.Telematics.Lib.Data.IJourneyRepositoryListenerInvoker, TelematicsSDK.Binding.Droid\n" +
			"n_onJourneyUpdate:(Lio/telematics/lib/entity/JourneySummary;)V:GetOnJourneyUpdate_Lio_telematics_lib_entity_JourneySummary_Handler:IO.Telematics.Lib.Data.IJourneyRepositoryListenerInvoker, TelematicsSDK.Binding.Droid\n" +
			"n_onJourneyYetToBePostedDelete:(I)V:GetOnJourneyYetToBePostedDelete_IHandler:IO.Telematics.Lib.Data.IJourneyRepositoryListenerInvoker, TelematicsSDK.Binding.Droid\n" +
			"n_onJourneyYetToBePostedUpdate:(Lio/telematics/lib/entity/JourneySummary;)V:GetOnJourneyYetToBePostedUpdate_Lio_telematics_lib_entity_JourneySummary_Handler:IO.Telematics.Lib.Data.IJourneyRepositoryListenerInvoker, TelematicsSDK.Binding.Droid\n" +
			"n_onNewJourney:(Lio/telematics/lib/entity/JourneySummary;)V:GetOnNewJourney_Lio_telematics_lib_entity_JourneySummary_Handler:IO.Telematics.Lib.Data.IJourneyRepositoryListenerInvoker, TelematicsSDK.Binding.Droid\n" +
			"n_onNewJourneyYetToBePostedRecord:(Lio/telematics/lib/entity/JourneySummary;)V:GetOnNewJourneyYetToBePostedRecord_Lio_telematics_lib_entity_JourneySummary_Handler:IO.Telematics.Lib.Data.IJourneyRepositoryListenerInvoker, TelematicsSDK.Binding.Droid\n" +
			"";
		// Runs once at class load, before any instance exists, so the native n_ methods are bound
		// before the first callback reaches them.
		mono.android.Runtime.register ("IO.Telematics.Lib.Data.IJourneyRepositoryListenerImplementor, TelematicsSDK.Binding.Droid", JourneyRepositoryListenerImplementor.class, __md_methods);
	}

	public JourneyRepositoryListenerImplementor ()
	{
		super ();
		// The exact-class test keeps a subclass from being activated here under this class's
		// managed type name.
		if (getClass () == JourneyRepositoryListenerImplementor.class)
			mono.android.TypeManager.Activate ("IO.Telematics.Lib.Data.IJourneyRepositoryListenerImplementor, TelematicsSDK.Binding.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Passes the argument straight to the native method with no null check or catch, so whatever
	 * the native call throws reaches the listener's caller; the other five callbacks work the same
	 * way.
	 */
	public void onException (java.lang.Exception p0)
	{
		n_onException (p0);
	}

	private native void n_onException (java.lang.Exception p0);


	public void onJourneyUpdate (io.telematics.lib.entity.JourneySummary p0)
	{
		n_onJourneyUpdate (p0);
	}

	private native void n_onJourneyUpdate (io.telematics.lib.entity.JourneySummary p0);


	/**
	 * The only callback that takes a primitive int rather than a JourneySummary, matching the (I)V
	 * signature in the method table.
	 */
	public void onJourneyYetToBePostedDelete (int p0)
	{
		n_onJourneyYetToBePostedDelete (p0);
	}

	private native void n_onJourneyYetToBePostedDelete (int p0);


	public void onJourneyYetToBePostedUpdate (io.telematics.lib.entity.JourneySummary p0)
	{
		n_onJourneyYetToBePostedUpdate (p0);
	}

	private native void n_onJourneyYetToBePostedUpdate (io.telematics.lib.entity.JourneySummary p0);


	public void onNewJourney (io.telematics.lib.entity.JourneySummary p0)
	{
		n_onNewJourney (p0);
	}

	private native void n_onNewJourney (io.telematics.lib.entity.JourneySummary p0);


	public void onNewJourneyYetToBePostedRecord (io.telematics.lib.entity.JourneySummary p0)
	{
		n_onNewJourneyYetToBePostedRecord (p0);
	}

	private native void n_onNewJourneyYetToBePostedRecord (io.telematics.lib.entity.JourneySummary p0);

	private java.util.ArrayList refList;
	/**
	 * Keeps a strong reference to each added object, duplicates included, so Java's collector
	 * cannot reclaim it while this peer is reachable; the list is created on first use.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps the list object; calling this before any add does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
