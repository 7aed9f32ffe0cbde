/*
 * EventSender fills exactly one side: response with a null error on success, or error with a null
 * response on failure, so success must be tested before reading either.
 */
package com.dalvavel.tracker;

import org.json.JSONObject;

/**
 * Outcome of one batch: the server's reply on success, the error otherwise.
 */
class SendResult {
    final boolean success;
    final Throwable error;
    final JSONObject response;

    SendResult(boolean success, Throwable error, JSONObject response) {
        this.success = success;
        this.error = error;
        this.response = response;
    }
}
