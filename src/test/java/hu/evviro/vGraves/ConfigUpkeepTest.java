/*
 * Checks upgrade handling at plugin start. An old-format config.yml, a lang file at the top of the
 * data folder and an unparsable menu file are written into plugins/VGraves before the server is
 * built. The tests then read what the plugin left on disk.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files written before the start: an old config.yml, a top-level lang file and a broken menu file. */
class ConfigUpkeepTest {

    static final String BROKEN = "title: [unclosed\nrows: : 6\n";

    @TempDir
    static File dir;
    static File data;
    static TestServer t;

    @BeforeAll
    static void start() throws Exception {
        // These files must exist before new TestServer runs, since the plugin handles them during
        // its start.
        data = new File(dir, "plugins/VGraves");
        new File(data, "guis").mkdirs();
        // The text block puts two backslashes in the file, which the double-quoted YAML string
        // reads as one, so view_menu starts as guis\view; migration turns it into guis/view.yml.
        Files.writeString(new File(data, "config.yml").toPath(), """
                settings:
                  expire_hours: 48
                messages:
                  lang_file: "lang_en"
                menus:
                  main_menu: "main"
                  view_menu: "guis\\\\view"
                """);
        Files.writeString(new File(data, "lang_en.yml").toPath(), "on_death: \"&aSaved!\"\n");
        Files.writeString(new File(data, "guis/view.yml").toPath(), BROKEN);
        t = new TestServer(dir);
    }

    @Test
    void oldConfigIsMigratedToVersion2KeepingUserValues() {
        // The top-level lang file moved into lang/, its text kept and missing keys merged in.
        assertEquals("§aSaved!", t.lang("on_death"));
        // The old lang file lacked this key, so it was merged in; getLang().get answers the raw &
        // codes, while t.lang answers them coloured, as the § above shows.
        assertEquals("&cYou have no tickets.", t.plugin.getLang().get("claim_fail_ticket"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        // The version becomes 2, the user's expire_hours 48 stays, max_saves gets 5, the bare
        // names become paths, and admin_main_menu is added.
        assertEquals(List.of(2, 48, 5, "lang/lang_en.yml", "guis/main.yml", "guis/view.yml", "guis/admin_main.yml"),
                List.of(config.getInt("config-version"), config.getInt("settings.expire_hours"), config.getInt("settings.max_saves"),
                        config.getString("messages.lang_file"), config.getString("menus.main_menu"),
                        config.getString("menus.view_menu"), config.getString("menus.admin_main_menu")));
    }

    @Test
    void brokenYamlIsBackedUpAndReplaced() throws Exception {
        // The backup holds the original text byte for byte.
        assertEquals(BROKEN, Files.readString(new File(data, "guis/view.yml.broken").toPath()));
        YamlConfiguration view = YamlConfiguration.loadConfiguration(new File(data, "guis/view.yml"));
        assertEquals("&8VGraves - Grave {id}", view.getString("title"));
    }
}
