package app.roster;

/**
 * Marks a channel served through a hotspot gateway; such a channel takes client settings from
 * its status and names the company in what is sent to it.
 */
public class Hotspot {
}
