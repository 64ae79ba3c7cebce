package app.log;

import android.os.Handler;
import android.os.SystemClock;

import task.TypefaceTask;

import playback.OutputRenderedTask;
import playback.NotifierTask;

import media.FrameSize;
import media.TrackFormat;

import decoder.DecoderEvent;
import decoder.DecoderStats;

/**
 * The meaning of the two fields depends on the constructor: a handler and a secondary object, or a
 * pattern and its prefix table.
 */
public final class HandlerNotifier implements Filter{

    public final Object handler;
    public final Object secondary;

    public HandlerNotifier(Object h, Object sec){
        handler = h;
        secondary = sec;
    }

    /**
     * Example: pattern "abab" gives the table [0, 0, 1, 2]. An empty pattern gives an empty table.
     */
    public HandlerNotifier(byte[] searchPattern){
        this.handler = searchPattern;
        // Prefix table: length of the longest proper prefix that is also a suffix.
        int[]           overlaps = new
                int[searchPattern.length];
        int        pos = 0;
        for(var i = 1; i<searchPattern.length; i++){
            // On a mismatch, fall back to the next shorter border until one extends or pos reaches
            // 0.
            for(;
                pos > 0 &&
                searchPattern[pos]!=
                searchPattern[i]; pos = overlaps[pos-
                                                 1]){}
            if(searchPattern[pos]==searchPattern[i]){
                pos++;
            }
            overlaps[i] = pos;
        }
        this.secondary = overlaps;
    }

    @Override
    public boolean accept(Object candidate){
        // Both fields must be Filters. The second is not consulted when the first rejects.
        return ((Filter)handler).accept(candidate)&&
               ((Filter)secondary).accept(candidate);
    }

    public void dispatchFinished(DecoderStats srv){
        // Waits until no other thread holds srv's monitor before posting.
        synchronized(srv){}

        Handler h = (Handler)handler;
        // The dispatch methods treat handler as an android Handler and do nothing when it is null.
        if(h!=null)
            h.post(
                    new NotifierTask(this, srv, 1));
    }

    public void dispatchEvent(TrackFormat cb, DecoderEvent ev){
        Handler h = (Handler)handler;
        if(h!=null)
            h.post(new androidx.emoji2.text.o_2(
                    this, cb, ev, 7));
    }

    public void dispatchResult(Object result){
        Handler hand = (Handler)handler;
        if(hand!=null){
            // The timestamp is taken when dispatching, not when the task runs. elapsedRealtime
            // counts from boot, sleep included.
            long timestamp = SystemClock.
                    elapsedRealtime();
            hand.post(
                    new OutputRenderedTask(this, result, timestamp));
        }
    }

    public void dispatchError(Exception e){
        Handler hand = (Handler)handler;
        if(hand!=null)
            hand.post(new TypefaceTask(this, 9,
                    e));
    }

    public void dispatchProgress(FrameSize source){
        Handler hand = (Handler)handler;
        if(hand!=null)
            hand.post(new TypefaceTask(this, 10,
                    source));
    }
}
