package main;

/**
 * Stand-in for the SMS billing sender (PassportRequest type 14 and the "send1" charge). No
 * message is ever sent: isFinished() is true at once and sentCount stays 0, so the caller shows
 * "发送失败" and nothing is paid.
 */
public final class SmsSender {
    /** Number of charge points asked for ("send1"/"tCharge" set it; the clientCharge URL sends it). */
    public static int targetCount;
    public static String defaultPhone;
    /** Messages actually sent; always 0 here. */
    public static int sentCount = 0;

    public static void startSending(int count, String text, String phone) {
    }

    public static boolean isFinished() {
        return true;
    }

    public static void reset() {
    }
}
