package main;

/**
 * Stand-in for the billing configuration: the charge code sent with packet 0x24000013 is empty,
 * so no charge is claimed.
 */
public final class ChargeConfig {
    public static String code = "";
}
