package com.hyphenate.helpdesk.callback;

import com.hyphenate.EMCallBack;

/**
 * Completion callback of send, login and join operations.
 */
public interface Callback extends EMCallBack {
}
