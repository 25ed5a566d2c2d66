/*
 * Runs page requests for a PuzzleBrowser, on a worker thread or on the caller's thread, and
 * reports each outcome through owner.navigate. The first two request entries are a URL and a
 * parameter, and the command decides what follows a successful fetch: loading a puzzle, parsing a
 * site with four more entries, or nothing. The thread starts in the constructor and waits for
 * work; with stopped set, the next finished request ends its loop instead of reporting.
 */
import java.util.Vector;

    //=====================================================================
    //
    //  Background worker that fetches a page and passes the result
    //  back to its owner
    //
    //=====================================================================

        class RequestWorker extends Thread {

        private boolean running = false;
        private boolean waiting = false;
        boolean stopped = false;
        private PuzzleBrowser owner;
        private String command; // "rpuz", "elk2" or "gIS"
        private Object [] parms = null;
        private int requestNumber;

        public RequestWorker (PuzzleBrowser owner,int requestNumber) {
            this.owner = owner;
            this.requestNumber = requestNumber;
            start();
        }

        /**
         * clear true queues the request for the worker and wakes it; false runs it on the calling
         * thread. run holds the monitor except while waiting, so either call blocks while the
         * worker is busy.
         */
        synchronized void submit (String command,Object [] parameters,boolean clear) {
            this.command = command;
            this.waiting = clear;
            if (clear) {
                parms = parameters;
                if (running)
                    notify();
            }
            else
                process (parameters);
        }

        public synchronized void run() {
            running = true;
            while (running) {
                if (parms != null)
                    process (parms);
                if (running && (parms == null))
                    try { wait(); } catch (InterruptedException ex) {}
            }
        }

        private void process (Object [] parms) {
            String title = "";
            String url = (String)parms [0];
            String param = (String)parms [1];
            String detail = url;
            try {
                title = owner.fetchPage (url,param);
                // An empty title means the fetch went ahead; a non-empty one is reported as is,
                // and with no input stream the result is "Connecting".
                if (!stopped && (title.length() <= 0)) {
                    if ((owner.inFStream = owner.input) == null)
                        title = "Connecting";
                    else
                    if (command.equals ("rpuz"))
                        title = owner.loadPuzzle (url,param);
                    else
                    if (command.equals ("elk2"))
                        title = owner.parseSite (url,param,(Vector)parms [2],(Vector)parms [3],(Vector)parms [4],(String[])parms [5]);
                    else
                    if (!command.equals ("gIS")) {
                        title = "expect object";
                        detail = command+':'+url;
                    }
                }
            }
            catch (Exception ex) {
                title = "Exception";
                detail = command+':'+ex;
            }
            finally {
                this.parms = null;
                if (stopped)
                    running = false;
                else
                    owner.navigate (title,detail,waiting);
            }
        }
    }
