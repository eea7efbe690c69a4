/*
 * Holds a name and an empty list of queued renderer-session commands, and defines an inner Counter
 * whose count starts at zero and can only be read.
 */
package com.pv.renderers;

import com.pv.rendererqueue.RendererSession;
import java.util.ArrayList;

public class Renderer2 {

        private  static  final String TAG = Renderer2.class.getSimpleName();
        private final ArrayList<RendererSession.QueuedCommand> queue = new ArrayList<>();
        private String name;

        public Renderer2(String name) {
            this.name = name;
        }

        public class Counter{
            private int count;

            public Counter(){
                this.count = 0;
            }

            public int getCount() {
                return count;
            }
        }

}
