/*
 * End-to-end tests that run LaunchWrapper's Launch in a child JVM with the Tweaker and a mixin
 * config, then check the captured console output. Each config is launched once, and later tests
 * reuse its cached text.
 */
package zone.rong.mixinbooter.fb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Each job as users start it: the stand-in host runs the start tweaker with a mixin config, then the game.
 */
public class LaunchTest {

    /**
     * Maps config name to output, so the tests on one config share a single launch. The cache only
     * grows while the test class runs.
     */
    private static final Map<String, String> OUTPUTS = new HashMap<>();

    private static String launch(String config) throws Exception {
        if (OUTPUTS.containsKey(config)) {
            return OUTPUTS.get(config);
        }
        // The output goes to a temp file deleted on exit. Stderr is merged in, so a failed
        // assertion shows everything the child printed.
        File output = File.createTempFile("launch", ".txt");
        output.deleteOnExit();
        // The child uses the same java binary and class path as the test JVM.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.launchwrapper.Launch", "--tweakClass", Tweaker.class.getName(), "--mixin", config)
                .redirectErrorStream(true).redirectOutput(output).start();
        // A continue that missed a for loop's update would loop forever.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // The child is killed after the wait either way. The assertion then fails, printing the
        // output, if it had not ended within 60 seconds.
        process.destroyForcibly();
        String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, ended);
        // Output is cached only after the assertion passes, so a timed-out config is launched
        // again by the next test.
        OUTPUTS.put(config, text);
        return text;
    }

    @Test
    public void breaks() throws Exception {
        // @Break stops the Iterable loop at its third item; the @Break on the for loop answers false and changes nothing.
        assertTrue(launch("mixins.loops.json").contains(", list 3"));
    }

    @Test
    public void continues() throws Exception {
        // @Continue skips every second item of the for loop and of the array for-each loop, and both loops end.
        assertTrue(launch("mixins.loops.json").contains("sum 9, each 6,"));
    }

    @Test
    public void merged() throws Exception {
        String out = launch("mixins.merged.json");
        // MergedMixin's two matching handlers print in declaration order, both ahead of A onTick
        // and of tick itself.
        assertTrue(out, out.contains("B before onTick\nB with descriptor\nA onTick\ntick"));
        assertFalse(out.contains("wrong descriptor"));
    }

    @Test
    public void canceller() throws Exception {
        // The canceller stops BreakMixin alone.
        String out = launch("mixins.mod.json");
        // "list 15" is the plain sum of 1 to 5, so BreakMixin never applied, while TickMixin still
        // did.
        assertTrue(out, out.contains("A onTick") && out.contains("list 15"));
    }

    @Test
    public void adjuster() throws Exception {
        // The adjuster points one handler at the tail of tick, moves one to render and removes one.
        String out = launch("mixins.mod.json");
        assertTrue(out, out.contains("tick\npointed\nmoved\nrender") && !out.contains("removed"));
    }

    @Test
    public void targetHandler() throws Exception {
        // HandlerMixin's line comes directly before A onTick, inside TickMixin's handler.
        assertTrue(launch("mixins.mod.json").contains("B before handler\nA onTick"));
    }
}
