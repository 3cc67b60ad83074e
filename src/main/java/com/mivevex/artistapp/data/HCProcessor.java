/*
 * Keeps the state of a challenge-and-answer header exchange. headersSet reads the challenge from
 * response headers and derives a version, seed and signing mode; update stores an answer string
 * broadcast on the HCListener observable; setHeaders signs each outgoing request body with the
 * stored answer and adds it under the same header name.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.HexUtils;
import com.mivevex.shared.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/*
 * Track the HC challenge from response headers
 * and add the HC header to subsequent requests.
 */
public class HCProcessor implements Observer {
    public static String k2 = "FA";

    private byte[] challenge;
    private int version;
    private byte[] response;
    private byte[] seed;
    /**
     * Holds 0, 30 or 60, set from the challenge version; setHeaders uses it to pick one of three
     * signing calls.
     */
    private int defaultHC = 0;
    Configuration conf;
    BCLog log;

    public HCProcessor(HCListener h) {
        challenge = "".getBytes();
        version = -1;
        response = "".getBytes();
        seed = "".getBytes();
        conf = Platform.getConfiguration();
        log = BCLog.API;
        // Registering here is what lets broadcast strings reach update.
        h.getObservable().addBaseObserver(this);
        HCListener.k1 = "tm";
    }

    /*
     * Keep track of the last HC answer
     * we receive via the specialized message bus,
     * and include it in subsequent HTTP headers.
     */
    @Override
    public void update(Observable o, Object stuff) {
        if (stuff instanceof String) {
            String s = (String) stuff;
            // An answer is kept only when its first character is the ASCII digit for the current
            // version, e.g. version 3 expects '3', so "3abc" stores "abc"; a lone digit is
            // ignored.
            if (s.length() > 1 && version + 0x30 == s.charAt(0)) {
                try {
                    response = stuff.toString().substring(1).getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    BCLog.HTTP.warnThrowable(uee);
                }
            }
        }
    }

    public void headersSet(final Map<String, List<String>> headers) {
        String xBC = (new HCListener.HeadersEvent(headers)).header;
        if (xBC != null && !xBC.equals(challenge)) {
            // The version is the hex value of the header's last character; a result of -1 leaves
            // all state unchanged.
            int newversion = HexUtils.hexCharAtLastDigit(xBC);
            if (newversion != -1) {
                version = newversion;
                try {
                    challenge = xBC.getBytes("utf-8");
                    // Version 3 seeds from getServerUrl with mode 30, version 4 from buildUrl with
                    // mode 60; any other version turns the seeded modes off but keeps the previous
                    // seed.
                    if (version == 3) {
                        seed = Platform.getConfiguration().getServerUrl(xBC).getBytes("utf-8");
                        defaultHC = 30;
                    } else if (version == 4) {
                        seed = Platform.getConfiguration().buildUrl(xBC, 0).getBytes("utf-8");
                        defaultHC = 60;
                    } else {
                        defaultHC = 0;
                    }
                } catch (UnsupportedEncodingException uee) {
                    BCLog.HTTP.warnThrowable(uee);
                }
            }
        }
    }

    public void setHeaders(final HttpRequest request) {
        if (response != null) {
            try {
                String header;
                if (defaultHC > 0) {
                    if (defaultHC > 30) {
                        header = conf.signUploadPartScaled(new String(response), request.getBody(),
                                new String(seed), 0, 0.0F);
                    } else {
                        header = conf.signUploadPart(new String(response), request.getBody(), new String(seed), 0);
                    }
                } else {
                    // Without a seeded mode, the third argument is built from k1 and k2 as left by
                    // this constructor and HCListener.getInstance.
                    header = conf.signUpload(new String(response), request.getBody(), "d" + HCListener.k1 + k2);
                }
                request.addHeader(StringUtils.buildXHeader(), header);
            } catch (IOException ioe) {
                BCLog.HTTP.warnThrowable(ioe);
            }
        }
    }
}
