/*
 * Defines the string codes for why a call ended and turns each code into a message shown to the
 * user.
 */
package chat.oldy;

final class CallEndReason {
    static final String ENDED = "ended";
    static final String DECLINED = "declined";
    static final String MISSED = "missed";
    static final String TIMEOUT = "timeout";
    static final String UNAVAILABLE = "unavailable";
    static final String LOST = "connection_lost";

    /**
     * ENDED and any unrecognised code fall through to the generic "call ended" text. A null reason
     * throws NullPointerException in the string switch.
     */
    static String text(String reason) {
        switch (reason) {
            case DECLINED: return "Собеседник отклонил звонок";
            case MISSED: return "Пропущенный звонок";
            case TIMEOUT: return "Время ожидания звонка истекло";
            case UNAVAILABLE: return "Собеседник недоступен";
            case LOST: return "Соединение потеряно";
            default: return "Звонок завершён";
        }
    }
}
