/*
 * Handler that can be paused. While paused, it copies the messages its subclass chooses to keep
 * and drops all others. resume replays the kept messages in arrival order, and every other message
 * goes straight to processMessage.
 */
package com.pv.twonkybeam;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

public abstract class PausableMessageHandler extends Handler {

    private boolean paused;
    final Vector<Message> pendingMessages = new Vector<Message>();

    public PausableMessageHandler() {
    }

    public PausableMessageHandler(Looper looper) {
        super(looper);
    }

    protected abstract boolean shouldQueue(Message msg);
    protected abstract void processMessage(Message msg);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (shouldQueue(msg)) {
                // The copy is needed because the Looper recycles the original Message once
                // handleMessage returns.
                Message copy = new Message();
                copy.copyFrom(msg);
                pendingMessages.add(copy);
            }
            return;
        }
        processMessage(msg);
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        // Each message is re-sent through sendMessage, so it goes through handleMessage again. If
        // pause is called before it arrives, it is queued again.
        while(pendingMessages.size() > 0) {
            Message pendingMsg = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            sendMessage(pendingMsg);
        }
    }
}
