/*
 * Builds the inline placeholder page and the two status scripts the controller evaluates in the
 * WebView. Every value placed into a script passes through JSONObject.quote, so it becomes a
 * quoted string literal. Each script returns one status word.
 */
package cloud.sydevio.mobile;

import org.json.JSONObject;

final class RoomPageScripts {
    private static String q(String value) {
        return JSONObject.quote(value);
    }

    static String document(String token) {
        // The token goes into the HTML unquoted, so only lowercase hex and hyphens, as in a UUID
        // string, are accepted.
        if (!token.matches("[a-f0-9-]+")) {
            throw new IllegalArgumentException("bootstrap token");
        }
        // The default-src 'none' policy stops the placeholder from loading or running anything of
        // its own.
        return "<!doctype html><meta charset=utf-8><meta http-equiv=Content-Security-Policy" +
                " content=\"default-src 'none'\"><body data-room-bootstrap=\"" +
                token + "\"></body>";
    }

    static String initialize(
            String bootstrapUrl,
            String token,
            String roomId,
            String nickname,
            String legalVersion
    ) {
        // Returns 'waiting' until the WebView shows the placeholder carrying this token, and
        // reports any storage exception as 'storage-error'.
        return "(()=>{if(location.href!==" + q(bootstrapUrl)
                + "||document.body?.dataset.roomBootstrap!==" + q(token)
                + ")return 'waiting';try{"
                + "localStorage.setItem('tw_legal_notice_version',"
                + q(legalVersion) + ");"
                + "localStorage.setItem('tw_username'," + q(nickname) + ");"
                + "localStorage.setItem('tw_last_room'," + q(roomId) + ");"
                + "return 'initialized';}catch(e){return 'storage-error';}})()";
    }

    static String probe(String targetUrl, String roomId) {
        // Checks the legal-gate flag before readiness; 'ready' needs a loaded document, roomData
        // holding this room id and all three bridge functions.
        return "(()=>{if(location.href!==" + q(targetUrl)
                + "||document.readyState==='loading')return 'waiting';"
                + "if(window.TW_LEGAL_GATE_BLOCKED)return 'legal';"
                + "const b=window.TogetherWatchMobile;return "
                + "document.getElementById('roomData')?.value===" + q(roomId)
                + "&&typeof b?.program==='function'&&typeof b?.receive==='function'"
                + "&&typeof b?.drain==='function'?'ready':'waiting';})()";
    }
}
