/*
 * Runs DeltaGenerator as a separate Java process inside a temporary project root. The root holds
 * copies of the English and German string resources, taken from the test's working directory. The
 * test then reads the UTF-16 files the generator writes under opentranslations. German must list
 * only strings it lacks or that are marked with a leading "!". French, which has no file, must
 * list every string.
 */
package at.vector.maa.translations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DeltaGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runFromAProjectRootItWritesWhatEachLanguageLacks() throws Exception {
        File root = folder.getRoot();
        Files.createDirectories(root.toPath().resolve("res/values"));
        Files.createDirectories(root.toPath().resolve("res/values-de"));
        Files.copy(Paths.get("res/values/strings.xml"), root.toPath().resolve("res/values/strings.xml"));
        Files.copy(Paths.get("res/values-de/strings.xml"), root.toPath().resolve("res/values-de/strings.xml"));
        // a translation marked with ">!" still needs one
        Files.write(root.toPath().resolve("res/values-de/strings.xml"),
                (new String(Files.readAllBytes(root.toPath().resolve("res/values-de/strings.xml")), StandardCharsets.UTF_8)
                        .replace(">Suchen<", ">!Suchen<")).getBytes(StandardCharsets.UTF_8));

        // The child process starts in the temporary folder, so the generator resolves res/ against
        // it. Its classpath is target/classes, so the main classes must be compiled before this
        // test runs.
        Process process = new ProcessBuilder("java", "-cp", new File("target/classes").getAbsolutePath(),
                DeltaGenerator.class.getName()).directory(root).inheritIO().start();
        assertEquals(0, process.waitFor());

        String de = new String(Files.readAllBytes(root.toPath().resolve("opentranslations/strings-de.xml")), StandardCharsets.UTF_16);
        // The expected text ends with CRLF, so this checks the output's line separator as well as
        // the content.
        assertTrue(de.contains("<string name=\"app_name\">Vector</string>\r\n"));
        assertTrue(de.contains("<string name=\"search\">Search</string>"));
        assertFalse(de.contains("<string name=\"login\">"));
        // a language with no file lacks every line
        String fr = new String(Files.readAllBytes(root.toPath().resolve("opentranslations/strings-fr.xml")), StandardCharsets.UTF_16);
        assertTrue(fr.contains("<string name=\"login\">Log in</string>"));
    }
}
