/*
 * Sends one user message to a configured HTTPS chat model and turns every outcome into a single
 * displayable Chinese string rather than an exception. reply checks the stored switch and key, and
 * request normalises the stored endpoint through ModelEndpoint.resolve. requestOnce then posts a
 * JSON body built by payload, reads the reply with the size-capped read, and extracts text with
 * answer. Body and parser switch between the Chat Completions and Responses shapes depending on
 * whether the endpoint path ends in /responses, and a Chat Completions call rejected as the wrong
 * protocol is retried once on the Responses path.
 */
package net.cydefen.petplanner;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModelConversation {
    /**
     * Preference key for a separate switch that desktopEnabled requires on top of available.
     */
    static final String DESKTOP = "allowDesktopModelText";
    /**
     * System instruction sent with every request: as instructions in Responses mode, or as the
     * system message in Chat Completions mode.
     */
    static final String PROMPT =
            "你是中文桌宠日程助手。和用户商量计划。默认用一两句简短的中文直接回答，适合口头播报；"
            + "用户明确要求详细说明时再展开。不要声称已保存任务或设置提醒。你不能操作手机。";

    /**
     * True only when the stored modelOn flag is set and the shared API key is non-empty; the flag
     * reads as false when absent.
     */
    static boolean available(Context context) {
        return Alarm.prefs(context).getBoolean("modelOn", false) && !Main.apiKey.isEmpty();
    }

    static boolean desktopEnabled(Context context) {
        return available(context)
                && Alarm.prefs(context).getBoolean(DESKTOP, false);
    }

    /**
     * Returns a fixed offline notice without touching the network when the model is unavailable;
     * otherwise the endpoint and model are read from preferences on each call.
     */
    static String reply(Context context, String userText) {
        if (!available(context)) return "当前是离线模式。";
        return request(Alarm.prefs(context).getString("endpoint", ""),
                Alarm.prefs(context).getString("model", ""), Main.apiKey, userText);
    }

    /**
     * stream is false in both shapes, so the reply arrives as one JSON document; store false asks
     * a Responses service not to keep the exchange.
     */
    static JSONObject payload(boolean useResponses, String model, String userText)
            throws JSONException {
        JSONObject body = new JSONObject()
                .put("model", model).put("stream", false);
        if (useResponses) {
            return body.put("instructions", PROMPT).put("input", userText)
                    .put("store", false);
        }
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", PROMPT))
                .put(new JSONObject().put("role", "user").put("content", userText));
        return body.put("messages", messages);
    }

    /**
     * Every lookup uses opt methods, so a missing or mistyped field yields an empty string instead
     * of an exception, and callers treat empty as no usable text.
     */
    static String answer(JSONObject response, boolean responsesMode) {
        if (!responsesMode) {
            JSONArray items = response.optJSONArray("choices");
            JSONObject first = items == null ? null : items.optJSONObject(0);
            JSONObject message = first == null ? null : first.optJSONObject("message");
            // content may be null or a non-string value such as an array; only a plain string is
            // returned.
            Object content = message == null ? null : message.opt("content");
            return content instanceof String ? ((String) content).trim() : "";
        }
        // Concatenates the text of every output_text part inside every item whose type is message,
        // and skips items of any other type.
        StringBuilder out = new StringBuilder();
        JSONArray output = response.optJSONArray("output");
        if (output != null) {
            for (int i = 0; i < output.length(); i++) {
                JSONObject one = output.optJSONObject(i);
                if (one == null || !"message".equals(one.optString("type"))) continue;
                JSONArray content = one.optJSONArray("content");
                if (content == null) continue;
                for (int j = 0; j < content.length(); j++) {
                    JSONObject part = content.optJSONObject(j);
                    if (part != null && "output_text".equals(part.optString("type"))) {
                        out.append(part.optString("text", ""));
                    }
                }
            }
        }
        // Falls back to a top-level output_text field only when no message part produced any text.
        return (out.length() == 0
                ? response.optString("output_text", "") : out.toString()).trim();
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it; a null stream gives an empty string.
     */
    static String read(InputStream input, int limit) throws IOException {
        if (input == null) return "";
        try (InputStream source = input;
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = source.read(buffer)) != -1) {
                // The size is checked before writing, so the buffer never exceeds limit; with
                // limit 512000, a 512001-byte body fails on the chunk that crosses the limit.
                if (bytes.size() + count > limit) throw new IOException("large response");
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }

    static String request(String configuredEndpoint, String model, String key, String userText) {
        final String firstEndpoint;
        try {
            // URI.create also throws IllegalArgumentException on malformed syntax, so bad text and
            // unsupported paths get the same message.
            firstEndpoint = ModelEndpoint.resolve(configuredEndpoint);
        } catch (IllegalArgumentException rejected) {
            return "接口地址填错了。请填写 HTTPS 基础地址（例如以 /v1 结尾）或完整接口。";
        }
        return requestOnce(firstEndpoint, model, key, userText);
    }

    static String requestOnce(String endpoint, String model, String key, String userText) {
        final HttpsURLConnection connection;
        // The mode is fixed per attempt from the resolved path and drives both the request body
        // and the parser.
        final boolean responsesMode = ModelEndpoint.responses(endpoint);
        try {
            // The cast holds because resolve only yields https URLs.
            connection = (HttpsURLConnection) new URL(endpoint).openConnection();
        } catch (SocketTimeoutException timedOut) {
            return "模型请求超时，服务没有及时响应。稍后再试；本地任务不受影响。";
        } catch (UnknownHostException noName) {
            return "手机无法解析服务地址。请检查域名和网络。";
        } catch (SSLException cannotConfigure) {
            return "无法建立安全连接。请检查域名和手机网络。";
        } catch (IOException cannotConnect) {
            return "未能完成模型请求，请检查手机网络和接口。";
        }
        try {
            // 3xx responses go to failure instead of being followed, which keeps the Authorization
            // header from being sent to a redirect target.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000); connection.setReadTimeout(45000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            byte[] body = payload(responsesMode, model, userText)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count as Content-Length instead of chunking,
            // and it must be set before getOutputStream.
            connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                String content = answer(
                        new JSONObject(read(connection.getInputStream(), 512000)), responsesMode);
                // Text longer than 3000 characters is cut to its first 3000.
                return content.isEmpty() ? "服务已连通，但没有返回可显示的文字。请检查模型和接口类型。"
                        : content.length() > 3000 ? content.substring(0, 3000) : content;
            }
            // Error details are best effort: an empty, oversized or non-JSON error body leaves
            // both fields empty.
            String errorCode = "", errorMessage = "";
            try {
                JSONObject error = new JSONObject(read(connection.getErrorStream(), 16384));
                // Accepts code and message either inside a nested error object or at the top
                // level.
                JSONObject nested = error.optJSONObject("error");
                if (nested != null) error = nested;
                errorCode = error.optString("code", "");
                errorMessage = error.optString("message", "");
            } catch (IOException|JSONException ignored) {}
            // A retry happens only from Chat Completions mode, and the new endpoint ends in
            // /responses, so the recursive call cannot retry again: at most two requests per
            // reply.
            if (!responsesMode
                    && ModelEndpoint.protocolMismatch(code, errorCode, errorMessage)) {
                // The service only accepts the Responses API; retry there once.
                connection.disconnect();
                return requestOnce(ModelEndpoint.responsesFor(endpoint), model, key, userText);
            }
            return ModelEndpoint.failure(code, errorCode, responsesMode);
        } catch (SocketTimeoutException timedOut) {
            return "模型请求超时，服务没有及时响应。稍后再试；本地任务不受影响。";
        } catch (UnknownHostException noName) {
            return "手机无法解析服务地址。请检查域名和网络。";
        } catch (SSLException cannotConfigure) {
            return "无法建立安全连接。请检查域名和手机网络。";
        } catch (JSONException badFormat) {
            return "服务已响应，但返回格式不是预期的模型回复。请检查接口类型。";
        } catch (IOException cannotConnect) {
            return "未能完成模型请求，请检查手机网络和接口。";
        } finally { connection.disconnect(); }
    }

}
