package org.dalvenor.antiboats.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;

/**
 * Turns the {@code &} colour codes and {@code &#RRGGBB} hex colours used in messages into the
 * server's section-sign form.
 */
public final class Text {
    private static final char SECTION = '\u00A7';
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /** A section sign with the character it applies to, or a trailing lone one. */
    private static final Pattern SECTION_CODE = Pattern.compile("\u00A7.?", Pattern.DOTALL);

    private Text() {
    }

    public static void send(CommandSender sender, String message) {
        if (sender == null || message == null) return;
        sender.sendMessage(colorize(message));
    }

    /**
     * For example "&#FF8800Hi &aok" becomes "§x§f§f§8§8§0§0Hi §aok". Null gives "".
     */
    public static String colorize(String text) {
        if (text == null) return "";
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            StringBuilder rep = new StringBuilder().append(SECTION).append('x');
            for (char c : m.group(1).toLowerCase(Locale.ROOT).toCharArray()) {
                rep.append(SECTION).append(c);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep.toString()));
        }
        m.appendTail(sb);
        return CODE.matcher(sb).replaceAll(r -> SECTION + r.group(1).toLowerCase(Locale.ROOT));
    }

    /**
     * Makes player-supplied text inert before it is put into a coloured message: existing
     * section-sign codes are removed and every {@code &} becomes a full-width ampersand, so
     * colorize finds nothing to convert. Null gives "".
     */
    public static String safe(String text) {
        if (text == null) return "";
        return SECTION_CODE.matcher(text).replaceAll("").replace('&', '\uFF06');
    }
}
