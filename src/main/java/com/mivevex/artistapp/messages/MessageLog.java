package com.mivevex.artistapp.messages;

import com.mivevex.shared.util.BCLog;

/**
 * Error log of the messages screens.
 */
class MessageLog {
    static void e(String message) {
        BCLog.UI.error(message);
    }
}
