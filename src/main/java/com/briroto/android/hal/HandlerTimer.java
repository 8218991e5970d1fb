package com.briroto.android.hal;

import com.briroto.android.core.GHandler;

class HandlerTimer implements GTimer, Runnable
{
    public HandlerTimer(Runnable task, long interval, GHandler handler)
    {
        _task = task;
        _interval = interval;
        _handler = handler;
        _running = false;
    }

    @Override
    public void start()
    {
        stop();
        _handler.postDelayed(this, _interval);
        _running = true;
    }

    @Override
    public void stop()
    {
        if (!_running)
        {
            return;
        }
        
        _handler.cancel(this);
        _running = false;
    }

    @Override
    public void run()
    {
        if (!_running)
        {
            return;
        }
        
        _task.run();
        
        if (!_running)
        {
            return;
        }
        
        _handler.postDelayed(this, _interval);
    }

    private Runnable _task;
    private long _interval;
    private GHandler _handler;
    private boolean _running;
}
