package com.briroto.android.lib;

class MethodArgumentImpl implements GMethodArgument
{
    public MethodArgumentImpl(int type, String name, String value)
    {
        _type = type;
        _name = name;
        _value = value;
    }

	@Override
	public int getType()
	{
		return _type;
	}
	
	@Override
	public String getName()
	{
		return _name;
	}
	
	@Override
	public String getValue()
	{
		return _value;
	}

	private int _type;
	private String _name;
	private String _value;
}
