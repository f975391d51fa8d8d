package hu.evviro.vGraves.lang;

import hu.evviro.vGraves.VGraves;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from the configured lang file, read once when built; a reload builds a new instance.
 */
public class LangManager {

    /**
     * Exactly six hex digits after "&#". "&#FF8800" becomes "§x§f§f§8§8§0§0". Five digits are left
     * untouched.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Includes X, so the older "&x&f&f..." hex form is converted as well.
     */
    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final FileConfiguration messages;

    public LangManager(VGraves plugin) {
        this.messages = YamlConfiguration.loadConfiguration(plugin.getConfiguredLangFile());
    }

    /**
     * The colour-formatted message at a dotted key, or null when the file has none.
     */
    public String translateMessage(String key) {
        String raw = messages.getString(key);
        return raw == null ? null : formatMessage(raw);
    }

    /**
     * The message as written in the file, or null when the file has none.
     */
    public String get(String key) {
        return messages.getString(key);
    }

    /**
     * Turns "&#RRGGBB" into the "§x§R§R§G§G§B§B" form and "&c"-style codes into "§c"; an '&'
     * before anything else stays as it is.
     */
    public static String formatMessage(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HEX_COLOR.matcher(text);
        StringBuilder hexed = new StringBuilder();
        while (matcher.find()) {
            StringBuilder replacement = new StringBuilder("§x");
            for (char digit : matcher.group(1).toLowerCase().toCharArray()) {
                replacement.append('§').append(digit);
            }
            // appendReplacement treats '$' and '\' specially. The replacement holds only '§', 'x'
            // and hex digits, so no quoting is needed.
            matcher.appendReplacement(hexed, replacement.toString());
        }
        matcher.appendTail(hexed);

        char[] chars = hexed.toString().toCharArray();
        // Stops one short of the end, so a trailing '&' has nothing after it and stays. "&&c"
        // becomes "&§c".
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
