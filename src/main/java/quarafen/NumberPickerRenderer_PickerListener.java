/*
 * Java peer for a managed click listener; onClick forwards each click to the native n_onClick
 * bound at registration. The no-argument constructor activates the managed object with an empty
 * signature.
 */
package quarafen;

public class NumberPickerRenderer_PickerListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.view.View.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entry also names the invoker type used for the OnClickListener interface method.
		__md_methods = 
			"n_onClick:(Landroid/view/View;)V:GetOnClick_Landroid_view_View_Handler:Android.Views.View/IOnClickListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer+PickerListener, DSG.Foundation.Ui.Controls.Droid", NumberPickerRenderer_PickerListener.class, __md_methods);
	}


	public NumberPickerRenderer_PickerListener ()
	{
		super ();
		// The empty signature string matches the empty argument array passed below.
		if (getClass () == NumberPickerRenderer_PickerListener.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer+PickerListener, DSG.Foundation.Ui.Controls.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onClick (android.view.View view)
	{
		n_onClick (view);
	}

	private native void n_onClick (android.view.View view);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use and holds references until cleared.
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
