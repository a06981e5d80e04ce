/*
 * startStandIn brings up officeStandIn once for the class, and every case but the last goes
 * through run, which launches sample with that case's arguments and returns the merged console
 * text. Assertions then read the files left in dir, and names lists dir to prove no other file
 * appeared. The last case calls downloadFile inside this JVM through the shared
 * singletonController instead.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program run as its users run it, one JVM per case, against the stand-in in
 * stubs/ (web service on a free port, FTP on 21), each in its own working directory.
 */
class sampleTest {

    /**
     * Resolved against the test JVM's working directory, so stubs must sit beside that directory.
     */
    private static final Path STUBS = Path.of("..", "stubs");
    private static int port;

    /**
     * A fresh empty folder for each case, so files from one run never reach the next.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        port = freePort();
        // main returns once both servers are started, and they keep running for the rest of the
        // class.
        officeStandIn.main(new String[] {String.valueOf(port), STUBS.toString()});
    }

    @Test
    void retrievesMarriedReturnWithImages() throws Exception {
        // Ten arguments: log and screen dump. The password holds characters that a query must escape.
        String out = run("127.0.0.1:" + port, "111223333", "preparer", "se&cret #1", "4", "5", "6", "7", "8", "9", "10");

        assertTrue(out.contains("successfully created file."), out);
        // Where backslash is not a path separator, this whole string is a single file name inside
        // dir.
        List<String> lines = Files.readAllLines(dir.resolve("C:\\xlink20\\111223333.txt"));
        assertEquals(6, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("nnnn****PRO   0000  PG01 111223333 "), lines.get(0));
        assertTrue(lines.get(0).contains("[FLST]2[AA03]Amy"), lines.get(0));
        assertTrue(lines.get(1).contains("FRM   W-2   PG01 111223333 0000001[0035]111-22-3333"), lines.get(1));
        assertTrue(lines.get(2).contains("FRM   W-2   PG01 111223333 0000001[0035]111-22-4444"), lines.get(2));
        assertTrue(lines.get(3).startsWith("nnnn****RET   1040  PG01 111223333 "), lines.get(3));
        assertTrue(lines.get(4).contains("[PATH]w2front.jpg[DSCR]Imported from Mobile Application[FEXT]jpg#"));
        assertTrue(lines.get(5).contains("[PATH]idcard.png[DSCR]Imported from Mobile Application[FEXT]png#"));
        for (String image : new String[] {"w2front.jpg", "idcard.png"}) {
            // The images written by the program must equal, byte for byte, the ones served from
            // stubs/images.
            assertArrayEquals(Files.readAllBytes(STUBS.resolve("images").resolve(image)),
                    Files.readAllBytes(dir.resolve("C:\\xlink20\\" + image)), image);
        }
        assertFalse(Files.exists(dir.resolve("utilityError.txt")));
    }

    @Test
    void wrongPasswordPrintsServiceError() throws Exception {
        // Nine arguments: log only, no screen dump after the count is checked.
        String out = run("127.0.0.1:" + port, "111223333", "preparer", "guess", "4", "5", "6", "7", "8", "9");

        assertTrue(out.contains("Invalid user name or password."), out);
        assertFalse(out.contains("loginName:"), out);
        assertTrue(Files.readString(dir.resolve("logfile.txt")).contains("Invalid user name or password."));
        assertEquals(List.of("logfile.txt"), names());
    }

    @Test
    void shortSsnIsNotFetched() throws Exception {
        // Three arguments: neither log nor screen dump.
        run("127.0.0.1:" + port, "12345", "preparer", "secret");

        // The error file must hold exactly this text, with no trailing newline, and must be the
        // only file made.
        assertEquals("Social Security Number is not valid.", Files.readString(dir.resolve("utilityError.txt")));
        assertEquals(List.of("utilityError.txt"), names());
    }

    @Test
    void unwritableErrorFileIsReportedOnConsole() throws Exception {
        // A directory with that name makes opening the error file fail, and the program must print
        // that failure rather than end in a StackOverflowError.
        Files.createDirectory(dir.resolve("utilityError.txt"));
        String out = run("127.0.0.1:" + port, "12345", "preparer", "secret");

        assertTrue(out.contains("utilityError.txt (Is a directory)"), out);
        assertFalse(out.contains("StackOverflowError"), out);
    }

    @Test
    void unreachableServiceIsLogged() throws Exception {
        // A second probe port has no listener, so the request fails and must be logged, with no
        // record file made.
        run("127.0.0.1:" + freePort(), "111223333", "preparer", "secret");

        assertTrue(Files.readString(dir.resolve("utilityError.txt"))
                .startsWith("----retrieveReturn Exception caught : "));
        assertFalse(Files.exists(dir.resolve("C:\\xlink20\\111223333.txt")));
    }

    @Test
    void getFileFailsForMissingImage() throws Exception {
        singletonController globals = singletonController.getInstance();
        globals.setImageUrl("127.0.0.1");
        globals.setImageUser("ftpuser@service.example");
        // Relative to this JVM's working directory, not dir. length is 0 if the file is absent,
        // and only the text appended after that length is checked.
        File errors = new File("utilityError.txt");
        long before = errors.length();

        assertFalse(new downloadFile().getFile("missing.jpg", dir.toString()));
        assertTrue(Files.readString(errors.toPath()).substring((int) before).contains("missing.jpg"));
    }

    private String run(String baseURL, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-DbaseURL=" + baseURL, "-DimageUrl=127.0.0.1",
                "-Djavax.net.ssl.trustStore=" + STUBS.resolve("standin.p12").toAbsolutePath(), "sample"));
        command.addAll(List.of(args));
        // Merging stderr and reading all output before waitFor keeps the child from stalling on a
        // full pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    private List<String> names() throws Exception {
        try (var files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a port. The socket closes on return, so the port is free but
        // not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
