/*
 * Parses one JSON object into a ParsedEntry, given an ErrorReporter.
 */
package app.parse;

import org.json.JSONException;
import org.json.JSONObject;

import core.ErrorReporter;

public interface EntryParser {
    ParsedEntry parse(ErrorReporter ctx, JSONObject json) throws JSONException;
}
