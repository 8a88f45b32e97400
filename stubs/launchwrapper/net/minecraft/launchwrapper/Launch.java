/* Stand-in for Mojang's LaunchWrapper host, which no registry serves: runs the tweakers named by --tweakClass, then the game. */
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Launch {

    public static LaunchClassLoader classLoader;
    public static Map<String, Object> blackboard;

    public static void main(String[] args) throws Exception {
        new Launch().launch(args);
    }

    // Mixin reads the line of this method's frame: the tweakers have to be called from lines 4 to 132.
    private void launch(String[] args) throws Exception {
        classLoader = new LaunchClassLoader(classPath());
        blackboard = new HashMap<>();
        List<String> tweakClasses = new ArrayList<>();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tweakClass") && i + 1 < args.length) {
                tweakClasses.add(args[++i]);
            } else {
                options.add(args[i]);
            }
        }
        blackboard.put("TweakClasses", tweakClasses);

        // Tweakers may name more tweakers, so they run in rounds until none is left.
        List<ITweaker> tweakers = new ArrayList<>();
        while (!tweakClasses.isEmpty()) {
            List<ITweaker> round = new ArrayList<>();
            for (String name : new ArrayList<>(tweakClasses)) {
                tweakClasses.remove(name);
                // A repeated name is loaded again here; LaunchWrapper skips any tweak class it has
                // already visited.
                round.add((ITweaker) Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance());
            }
            for (ITweaker tweaker : round) {
                // The game directory and assets directory are fixed here; LaunchWrapper passes the
                // parsed --gameDir, --assetsDir and --version values.
                tweaker.acceptOptions(options, new File("."), null, null);
                tweaker.injectIntoClassLoader(classLoader);
            }
            tweakers.addAll(round);
        }

        List<String> gameArgs = new ArrayList<>();
        for (ITweaker tweaker : tweakers) {
            for (String arg : tweaker.getLaunchArguments()) {
                gameArgs.add(arg);
            }
        }
        Class<?> game = Class.forName(tweakers.get(0).getLaunchTarget(), false, classLoader);
        game.getMethod("main", String[].class).invoke(null, (Object) gameArgs.toArray(new String[0]));
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = new File(entries[i]).toURI().toURL();
        }
        return urls;
    }
}
