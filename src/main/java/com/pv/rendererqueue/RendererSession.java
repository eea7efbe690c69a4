/*
 * Holds one named session of a renderer queue: a list of QueuedCommand records and a set of weakly
 * referenced callback listeners that receive broadcast CallbackEvent objects. QueuedCommand and
 * QueueItem are inner classes, so each instance belongs to a session; QueueItem copies the session
 * name when it is built. getCommands hands out the live list, which callers change directly, and
 * this class does not lock it. Listener registration and broadcast lock the listener list and
 * prune entries whose referents were collected.
 */
package com.pv.rendererqueue;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkysdk.Enums;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class RendererSession
{
    private String name;

    /**
     * Returned as the list itself, so changes made by callers show up here; access to it is not
     * synchronized.
     */
    private ArrayList<QueuedCommand> commands;

    /**
     * Weak references, so registration alone does not keep a listener alive.
     */
    protected LinkedList<WeakReference<RendererQueue.CallbackListener>> listeners;

    public RendererSession(String name)
    {
        this.commands   = new ArrayList<>();
        this.name       = name;

        listeners = new LinkedList<WeakReference<RendererQueue.CallbackListener>>();
    }

    public ArrayList<QueuedCommand> getCommands()
    {
        return commands;
    }

    // add a listener
    public boolean addListener(RendererQueue.CallbackListener listener)
    {
        // Remove listener if added earlier
        this.removeListener(listener);

        // After the removal above, a listener added twice appears once.
        synchronized(listeners)
        {
            // Add to the list
            listeners.add(new WeakReference<RendererQueue.CallbackListener>(listener));
        }
        return true;
    }

    // remove a listener
    public boolean removeListener(RendererQueue.CallbackListener listener)
    {
        synchronized(listeners)
        {
            // Remove from the list
            Iterator<WeakReference<RendererQueue.CallbackListener>> iterator = this.listeners.iterator();
            while (iterator.hasNext())
            {
                WeakReference<RendererQueue.CallbackListener> reference = iterator.next();

                // Is this one we want to remove, or it has been garbage collected?
                if (listener == reference.get() || reference.get() == null)
                {
                    // Remove it
                    iterator.remove();
                }
            }
        }
        return true;
    }

    /**
     * Calls each live listener's onCallback in insertion order while holding the list
     * lock.
     */
    public void notifyListeners(RendererQueue.CallbackEvent event)
    {
        synchronized(listeners)
        {
            // Notify listeners
            Iterator<WeakReference<RendererQueue.CallbackListener>> iterator = new ArrayList<WeakReference<RendererQueue.CallbackListener>>(this.listeners).iterator();
            while (iterator.hasNext())
            {
                WeakReference<RendererQueue.CallbackListener> reference = iterator.next();

                RendererQueue.CallbackListener refListener = reference.get();

                // It has been garbage collected?
                if (refListener == null)
                {
                    // Remove it
                    this.listeners.remove(reference);
                }
                else
                {
                    refListener.onCallback(event);
                }
            }
        }
    }

    //
    // QueuedCommand
    public class QueuedCommand
    {
        /**
         * Fields are set once by the constructor; only completed can change later.
         */
        private RendererQueue.QueueCmds command;
        private int position;
        private String label;
        private Object payload;
        /**
         * Creation time, read from the system clock when the command is built.
         */
        private long timestampMs;
        /**
         * Boxed, so setCompleted can store null, and getCompleted then returns null.
         */
        private Boolean completed = false;

        /**
         * Package-private, so commands are created only from this package, through a session
         * instance.
         */
        QueuedCommand(RendererQueue.QueueCmds command, int position, String label, Object payload)
        {
            this.command = command;
            this.position = position;
            this.label = label;
            this.payload = payload;
            this.timestampMs = System.currentTimeMillis();
        }

        public RendererQueue.QueueCmds getCommand()
        {
            return this.command;
        }

        public int getPosition()
        {
            return this.position;
        }

        public String getLabel()
        {
            return this.label;
        }

        public Object getPayload()
        {
            return this.payload;
        }

        public Boolean getCompleted()
        {
            return this.completed;
        }

        public void setCompleted(Boolean completed)
        {
            this.completed = completed;
        }
    }

    //
    // QueueItem
    public class QueueItem
    {
        private ImageCache2 metadata;
        /**
         * Stays -1 until setIndex is called.
         */
        private int index = -1;
        private long positionMs;
        private long durationMs;
        private String sessionName;
        private long addedTimeMs;
        /**
         * Kept apart from the ISBEAMCONTENT metadata value; setBeamContent and updateBeamMetadata
         * each change only their own copy.
         */
        private boolean beamContent;
        private boolean flagged;
        private String title;

        /**
         * Takes the enclosing session's name. The beam and flagged markers start false, and
         * position and duration start at 0.
         */
        public QueueItem(String title, ImageCache2 metadata) {
            this.title = title;
            this.sessionName = RendererSession.this.name;
            this.addedTimeMs = System.currentTimeMillis();
            this.beamContent = false;
            this.metadata = metadata;
            this.flagged = false;
        }

        public String getTitle()
        {
            return this.title;
        }

        /**
         * Lets an item carry a session name other than that of the session that built it.
         */
        public void setSessionName(String sessionName)
        {
            this.sessionName = sessionName;
        }

        public void setBeamContent(boolean beamContent)
        {
            this.beamContent = beamContent;
        }

        public boolean isBeamContent()
        {
            return beamContent;
        }

        public void setPositionMs(long positionMs)
        {
            this.positionMs = positionMs;
        }

        public long getPositionMs()
        {
            return positionMs;
        }

        public void setDurationMs(long durationMs)
        {
            this.durationMs = durationMs;
        }

        public void setMetadata(ImageCache2 metadata)
        {
            this.metadata = metadata;
        }

        public ImageCache2 getMetadata() {
            return this.metadata;
        }

        /**
         * Stores the text "true" or "false" under the ISBEAMCONTENT key, does nothing when
         * metadata is null, and leaves the beamContent field unchanged.
         */
        public void updateBeamMetadata(boolean beamContent) {
            ImageCache2 metadata = this.getMetadata();
            if (metadata != null)
                metadata.setValue(Enums.Metadata.ISBEAMCONTENT.toString(), beamContent ? "true" : "false");
        }

        public boolean isBeamContentInMetadata() {
            ImageCache2 metadata = this.getMetadata();
            boolean beamContent;
            if (metadata != null){
                String tag = metadata.getString(Enums.Metadata.ISBEAMCONTENT.toString());
                // String.matches needs the whole tag to match, so "TRUE" or " true" read as false;
                // a missing tag or missing metadata also gives false.
                beamContent = tag == null ? false : tag.matches("true");
            }
            else
                beamContent = false;
            return beamContent;
        }

        public void setIndex(int index)
        {
            this.index = index;
        }

        public int getIndex()
        {
            return this.index;
        }
    }
}
