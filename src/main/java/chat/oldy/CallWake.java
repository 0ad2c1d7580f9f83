/*
 * Maps an incoming event type to a call-wake action: "1", "cancel", or empty for anything else.
 */
package chat.oldy;

final class CallWake {
  static String route(String type) {
    if ("call_offer".equals(type) || "vc_invite".equals(type)) return "1";
    if ("call_end".equals(type) || "vc_end".equals(type) || "vc_leave".equals(type)) return "cancel";
    return "";
  }
}
