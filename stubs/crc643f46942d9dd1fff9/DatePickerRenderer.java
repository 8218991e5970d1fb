// Stand-in for the Xamarin.Forms platform renderer DatePickerRenderer (outside code): a plain Android view with the
// three constructors that the app's renderer peers call.
package crc643f46942d9dd1fff9;

public class DatePickerRenderer
	extends ViewRenderer_2
{
	public DatePickerRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public DatePickerRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public DatePickerRenderer (android.content.Context context)
	{
		super (context);
	}
}
