// Stand-in for the STOMP client library ua.naiksoftware.stomp (not served): one STOMP 1.2 frame
// (command, headers, body as bytes), written and read in the wire format.
package ua.naiksoftware.stomp.dto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StompMessage {

    private final String command;
    private final List<StompHeader> headers;
    private final byte[] payload;

    public StompMessage(String command, List<StompHeader> headers, byte[] payload) {
        this.command = command;
        this.headers = headers != null ? headers : new ArrayList<>();
        this.payload = payload;
    }

    public String getCommand() {
        return command;
    }

    /** The body as UTF-8 text, or null for a frame without body. */
    public String getPayload() {
        return payload != null ? new String(payload, StandardCharsets.UTF_8) : null;
    }

    public String findHeader(String key) {
        for (StompHeader header : headers) {
            if (header.getKey().equals(key)) {
                return header.getValue();
            }
        }
        return null;
    }

    /** The frame on the wire: command, escaped headers, content-length for a body, body, NUL. */
    public byte[] compile() {
        // This stub escapes header keys and values except in CONNECT and CONNECTED frames, while
        // the ua.naiksoftware.stomp library writes every header as given.
        boolean escape = !"CONNECT".equals(command) && !"CONNECTED".equals(command);
        StringBuilder head = new StringBuilder(command).append('\n');
        for (StompHeader header : headers) {
            head.append(escape ? escape(header.getKey()) : header.getKey()).append(':')
                    .append(escape ? escape(header.getValue()) : header.getValue()).append('\n');
        }
        // This stub adds content-length whenever a body is present and none is set; the library
        // adds no content-length of its own.
        if (payload != null && findHeader("content-length") == null) {
            head.append("content-length:").append(payload.length).append('\n');
        }
        head.append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        out.write(headBytes, 0, headBytes.length);
        if (payload != null) {
            out.write(payload, 0, payload.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    /**
     * Reads the frames in one WebSocket message. Heart-beats (bare end-of-lines) give no frame; a
     * frame with content-length may hold NUL bytes in its body.
     */
    public static List<StompMessage> parse(byte[] data) {
        List<StompMessage> frames = new ArrayList<>();
        int pos = 0;
        // This stub reads every frame in one message and honours content-length, while the library
        // reads a single frame per message, taking the body up to the first NUL, and unescapes
        // nothing.
        while (pos < data.length) {
            while (pos < data.length && (data[pos] == '\n' || data[pos] == '\r' || data[pos] == 0)) {
                pos++;
            }
            if (pos >= data.length) {
                break;
            }
            int[] cursor = {pos};
            String command = readLine(data, cursor);
            boolean unescape = !"CONNECTED".equals(command);
            List<StompHeader> headers = new ArrayList<>();
            String line;
            while (!(line = readLine(data, cursor)).isEmpty()) {
                int colon = line.indexOf(':');
                String key = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                headers.add(unescape ? new StompHeader(unescape(key), unescape(value)) : new StompHeader(key, value));
            }
            StompMessage frame = new StompMessage(command, headers, null);
            String length = frame.findHeader("content-length");
            int start = cursor[0];
            int end;
            if (length != null) {
                end = Math.min(data.length, start + Integer.parseInt(length.trim()));
            } else {
                end = start;
                while (end < data.length && data[end] != 0) {
                    end++;
                }
            }
            byte[] body = new byte[end - start];
            System.arraycopy(data, start, body, 0, body.length);
            frames.add(new StompMessage(command, headers, body));
            pos = end + 1;
        }
        return frames;
    }

    private static String readLine(byte[] data, int[] cursor) {
        int start = cursor[0];
        int end = start;
        while (end < data.length && data[end] != '\n') {
            end++;
        }
        cursor[0] = end + 1;
        int stop = end > start && data[end - 1] == '\r' ? end - 1 : end;
        return new String(data, start, stop - start, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 'c' ? ':' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return command + " " + headers + " " + getPayload();
    }
}
