// Stand-in for the Paper server (no registry serves it).
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The runnable server: the current directory is the server folder. {@code --stand-ins=A,B} enables those
 * built-in stand-in plugins; every plugins/*.jar is loaded and enabled; then console lines are read from
 * standard input (each echoed as "> line") until {@code stop} or the end of the input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        List<String> standIns = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--stand-ins=")) {
                Arrays.stream(arg.substring(12).split(",")).map(String::trim).filter(name -> !name.isEmpty()).forEach(standIns::add);
            } else {
                System.err.println("Unknown option " + arg + " (usage: --stand-ins=PlaceholderAPI,Economy,WorldGuard)");
                System.exit(2);
            }
        }
        StandInServer server = new StandInServer(new File(""), standIns.toArray(new String[0]));
        File[] jars = new File(server.getFolder(), "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.loadPlugin(jar);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    server.getLogger().log(java.util.logging.Level.SEVERE, "Cannot load " + jar, e);
                }
            }
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                server.console(line);
            }
        }
        server.stop();
        System.exit(0);
    }
}
