/*
 * Passes each set of response headers first to an HCProcessor, which tracks the challenge header,
 * and then broadcasts them as a HeadersEvent on a shared WeakObservable. Outgoing requests go to
 * the same processor so it can add its header. One lazily created instance owns both, and the
 * processor subscribes itself to the observable while being built.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.util.StringUtils;
import com.mivevex.shared.util.WeakObservable;

import java.util.List;
import java.util.Map;
import java.util.Observer;

/*
 * Extract HC header changes from HTTP requests
 * and pass them on to observers.
 */
public class HCListener implements Configuration.HeaderListener {
    private static HCListener instance;
    public static String k1 = "TM";

    private final WeakObservable obs;
    private final HCProcessor processor;

    private HCListener() {
        obs = new WeakObservable("HCL");
        processor = new HCProcessor(this);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; k2 is reassigned only
     * after the constructor, and with it the HCProcessor constructor, has finished.
     */
    public static synchronized HCListener getInstance() {
        if (instance == null) {
            instance = new HCListener();
            HCProcessor.k2 = "fa";
        }
        return instance;
    }

    public WeakObservable getObservable() {
        return obs;
    }

    // Convenience methods

    public static void addObserver(Observer o) {
        getInstance().obs.addBaseObserver(o);
    }

    public static void broadcast(Object arg) {
        getInstance().obs.notifyObservers(arg);
    }

    @Override
    public void headersSet(final Map<String, List<String>> headers) {
        // The processor takes the challenge before observers see the event; it ignores the
        // HeadersEvent itself, since it reacts only to String arguments.
        processor.headersSet(headers);
        getInstance().obs.notifyObservers(new HeadersEvent(headers));
    }

    @Override
    public void setHeaders(final HttpRequest request) {
        processor.setHeaders(request);
    }

    /*
     * Holds the first value of the HC header
     * found in a map of response headers.
     */
    public static class HeadersEvent {
        public String header;

        public HeadersEvent(final Map<String, List<String>> headers) {
            List<String> answer = headers.get(StringUtils.buildXHeader());
            // Only the first value of the header is kept; the field stays null when the header is
            // absent.
            this.header = (answer == null ? null : answer.get(0));
        }

        public String value() {
            return header;
        }
    }
}
