/*
 * Validates a user-entered model address and maps it to a concrete Chat Completions or Responses
 * URL, then classifies HTTP failures. Only resolve checks input. responses and responsesFor work
 * on its result, and protocolMismatch and failure interpret an error status together with the code
 * and message parsed from the body.
 */
package net.cydefen.petplanner;

import java.net.URI;
import java.util.Locale;

final class ModelEndpoint {
    static String resolve(String configuredEndpoint) {
        URI value = URI.create(configuredEndpoint.trim());
        // Only an https URL with a host is accepted; user info, query strings and fragments are
        // rejected.
        if (!"https".equalsIgnoreCase(value.getScheme()) || value.getHost() == null
                || value.getUserInfo() != null || value.getRawQuery() != null
                || value.getRawFragment() != null)
            throw new IllegalArgumentException("invalid HTTPS endpoint");
        // Trailing slashes are dropped, so a path of /v1/ becomes /v1 and then
        // /v1/chat/completions; a bare host gets /v1/chat/completions.
        String path = value.getRawPath().replaceFirst("/+$", "");
        String root = "https://" + value.getRawAuthority() + path;
        if (path.endsWith("/chat/completions") || path.endsWith("/responses")) return root;
        if (path.isEmpty()) return root + "/v1/chat/completions";
        if (path.endsWith("/v1")) return root + "/chat/completions";
        throw new IllegalArgumentException("unknown API path");
    }

    static boolean responses(String endpoint) {
        return endpoint.endsWith("/responses");
    }

    /**
     * Assumes the endpoint ends in /chat/completions, which holds for every resolved endpoint not
     * in Responses mode: .../v1/chat/completions becomes .../v1/responses.
     */
    static String responsesFor(String endpoint) {
        return endpoint.substring(0, endpoint.length() - "/chat/completions".length())
                + "/responses";
    }

    /**
     * Only statuses 400, 404, 405 and 422 qualify. It then needs a known code, or a message that
     * names the Responses API together with a phrase, English or Chinese, saying to use it or that
     * the current API is unsupported.
     */
    static boolean protocolMismatch(int status, String code, String message) {
        if (status != 400 && status != 404 && status != 405 && status != 422) return false;
        String text = message.toLowerCase(Locale.ROOT);
        return "unsupported_endpoint".equals(code) || "unsupported_api".equals(code)
                || ((text.contains("/responses") || text.contains("responses api"))
                && (text.contains("use ") || text.contains("only support")
                || text.contains("not support") || text.contains("请使用")
                || text.contains("仅支持")));
    }

    /**
     * The checks are ordered, so access statuses win over code-based checks: a 403 with
     * model_not_found reports access denied, and 402 is checked before 429.
     */
    static String failure(int status, String code, boolean responsesMode) {
        String api = responsesMode ? "Responses" : "Chat Completions";
        if (status == 401 || status == 403)
            return "服务拒绝访问（HTTP " + status + "）。请检查 HelloX 令牌及模型权限。";
        if (status == 402 || "insufficient_quota".equals(code))
            return "该令牌余额或额度不足（HTTP " + status + "）。";
        if (status == 429) return "请求太频繁或额度受限（HTTP 429）。";
        if ("model_not_found".equals(code) || "model_not_supported".equals(code))
            return "服务找不到或不允许此模型（HTTP " + status
                    + "）。请核对后台的模型 ID 及令牌分组。";
        if (status >= 500) return "模型服务暂时异常（HTTP " + status + "）。";
        if (status >= 300 && status < 400)
            return "服务要求跳转（HTTP " + status + "）。为保护密钥，App 不会自动跟随。";
        return "模型请求被拒绝（" + api + "，HTTP " + status
                + "）。请核对模型 ID、令牌分组和接口类型。";
    }
}
