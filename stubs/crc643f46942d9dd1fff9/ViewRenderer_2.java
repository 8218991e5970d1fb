// Stand-in for the Xamarin.Forms platform renderer ViewRenderer_2 (outside code): a plain Android view with the
// three constructors that the app's renderer peers call.
package crc643f46942d9dd1fff9;

public class ViewRenderer_2
	extends android.view.ViewGroup
{
	public ViewRenderer_2 (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public ViewRenderer_2 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public ViewRenderer_2 (android.content.Context context)
	{
		super (context);
	}

	/**
	 * Stretches every child over the view; the real peer calls managed code.
	 */
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		for (int i = 0; i < getChildCount (); i++)
			getChildAt (i).layout (0, 0, r - l, b - t);
	}
}
