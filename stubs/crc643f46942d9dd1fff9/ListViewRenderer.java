// Stand-in for the Xamarin.Forms platform renderer ListViewRenderer (outside code): a plain Android view with the
// three constructors that the app's renderer peers call.
package crc643f46942d9dd1fff9;

public class ListViewRenderer
	extends ViewRenderer_2
{
	public ListViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public ListViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public ListViewRenderer (android.content.Context context)
	{
		super (context);
	}
}
