/*
 * Streams a JSON catalog without building the whole document: it finds the catalog array, either
 * the top-level value or the first array under one of six envelope keys, and hands each object
 * element to the Row callback as a JSONObject. Only one element's text is held at a time, capped
 * at 2 MiB, and objects are capped at 300 000. read returns how many objects were passed on.
 */
package com.calranix.m3uplayer;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import org.json.JSONObject;

final class CatalogJson {
    private static final int MAX_VALUE = 2 * 1_024
            * 1_024;

    interface Row {
        void accept(JSONObject row) throws Exception;
    }

    private static final int MAX_ROWS = 300_000;
    /**
     * Buffered by 32 KiB; value pushes back the single character that ended a bare scalar.
     */
    private final PushbackReader input;
    /**
     * Objects handed to the callback so far, shared across array calls.
     */
    private int count;

    static int read(Reader source, Row row) throws Exception {
        return new CatalogJson(source).document(row);
    }

    private CatalogJson(Reader source) {
        input = new PushbackReader(new BufferedReader(
                source, 32_768), 2);
    }

    /**
     * Returns the next character that is neither whitespace nor a U+FEFF byte-order mark, or -1 at
     * end of input.
     */
    private int next() throws IOException {
        while (true) {
            int value = input.read();
            if (value == -1 || !(Character.isWhitespace(
                    value) || value == 0xFEFF)) {
                return value;
            }
        }
    }

    /**
     * Example: {"total":2,"data":[{...},{...}]} skips the total value, streams data and returns 2;
     * anything but an object or array, or an envelope with no matching array, throws.
     */
    private int document(Row row)
            throws Exception {
        int token = next();
        if (token == '[') {
            array(row);
            return count;
        }
        if (token != '{') {
            throw new IOException(
                    "Catalog response is not JSON");
        }
        boolean accepted = false;
        while (true) {
            int key = next();
            if (key == '}') {
                break;
            }
            if (key != '"') {
                throw new IOException(
                        "Invalid catalog envelope");
            }
            // Wrapping the raw quoted key as {"key":0} lets JSONObject undo its escapes, so an
            // escaped spelling of data still matches.
            String name = new JSONObject("{"
                    + value(key) + ":0}")
                    .keys().next();
            if (next() != ':') {
                throw new IOException(
                        "Invalid catalog envelope");
            }
            int before = next();
            // Only the first array under a known envelope key is streamed as rows.
            if (!accepted && before == '['
                    && (name.equals("data") || name.equals("items")
                    || name.equals("results")
                    || name.equals("streams")
                    || name.equals("movies")
                    || name.equals("series"))) {
                array(row);
                accepted = true;
            } else if (before == -1) {
                throw new EOFException(
                        "Incomplete catalog");
            } else {
                value(before);
            }
            int after = next();
            if (after == '}') {
                break;
            }
            if (after != ',') {
                throw new IOException(
                        "Invalid catalog envelope");
            }
        }
        if (!accepted) {
            throw new IOException(
                    "Source did not return a catalog array");
        }
        return count;
    }

    /**
     * Non-object elements are read and dropped without counting; input ending right after a comma
     * throws EOFException, while any other bad separator, including end of input, throws
     * IOException.
     */
    private void array(Row row)
            throws Exception {
        int token = next();
        if (token != ']') {
            for (; token >= 0; token = next()) {
                String raw = value(token);
                if (token == '{') {
                    // The cap is checked before parsing, so row 300 001 fails without reaching the
                    // callback.
                    if (++count > MAX_ROWS) {
                        throw new IOException(
                                "Catalog exceeds supported title limit");
                    }
                    row.accept(new JSONObject(raw));
                }
                int separator = next();
                if (separator == ']') {
                    return;
                }
                if (separator != ',') {
                    throw new IOException(
                            "Invalid catalog array");
                }
            }
            throw new EOFException(
                    "Incomplete catalog");
        }
    }

    /**
     * Returns the raw text of one value: a bare scalar runs to the next comma, bracket, brace or
     * whitespace, which is pushed back; a string ends at an unescaped quote; an object or array
     * ends when bracket depth returns to zero, ignoring brackets inside strings.
     */
    private String value(int first) throws IOException {
        StringBuilder out = new StringBuilder(256);
        out.append((char) first);
        boolean text = first == '"';
        boolean close = first == '{' || first == '[';
        int depth = close ? 1 : 0;
        if (!close && !text) {
            while (true) {
                int part = input.read();
                // A scalar may end at end of input; the caller then sees -1 as the next token.
                if (part == -1) {
                    break;
                }
                if (part == ',' || part == ']'
                        || part == '}'
                        || Character.isWhitespace(part)) {
                    input.unread(part);
                    break;
                }
                out.append((char) part);
                if (out.length() > MAX_VALUE) {
                    throw new IOException(
                            "Catalog field too large");
                }
            }
            return out.toString();
        }
        boolean escape = false;
        while (true) {
            int part = input.read();
            if (part == -1) {
                throw new EOFException(
                        "Incomplete catalog row");
            }
            out.append((char) part);
            if (out.length() > MAX_VALUE) {
                throw new IOException(
                        "Catalog row too large");
            }
            // Inside a string, a backslash makes the next character literal, so an escaped quote
            // does not end it.
            if (text) {
                if (escape) {
                    escape = false;
                } else if (part == '\\') {
                    escape = true;
                } else if (part == '"') {
                    text = false;
                    if (!close) {
                        break;
                    }
                }
            } else if (part == '"') {
                text = true;
            } else if (part == '{' || part == '[') {
                ++depth;
            } else if ((part == '}' || part == ']')
                    && --depth == 0) {
                break;
            }
        }
        return out.toString();
    }
}
