/*
 * Runs the desktop launcher window end to end. It starts the launcher with the same settings the
 * Spring tests use, finds its LAUNCH, OPEN and CLOSE buttons, and checks two things: a start that
 * can't bind port 8081 offers LAUNCH again, and a good start enables OPEN and CLOSE while the
 * backend answers its health check. Buttons are clicked on the Swing event thread, and the test
 * polls for each state it expects rather than reading it once.
 */
package com.example.duplicateremover;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// Needs a display (the README runs the tests under xvfb-run)
class DesktopLauncherTest {

    @Test
    void launchStartsTheBackendAndEnablesOpenAndClose() throws Exception {
        // Turns the settings map into --key=value arguments, the form Spring Boot reads from the
        // command line.
        String[] args = StandInTestSupport.settings(StandInTestSupport.STAND_IN.baseUrl()).entrySet().stream()
                .map(e -> "--" + e.getKey() + "=" + e.getValue())
                .toArray(String[]::new);

        DesktopLauncher.main(args);
        // A frame missing any of the three buttons maps to null, which keeps waitFor polling until
        // a showing DesktopLauncher frame holds all of them.
        JButton[] buttons = waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof DesktopLauncher && f.isShowing())
                .map(f -> new JButton[]{button(f, "LAUNCH"), button(f, "OPEN"), button(f, "CLOSE")})
                .filter(b -> b[0] != null && b[1] != null && b[2] != null)
                .findFirst().orElse(null));
        JButton launch = buttons[0];
        JButton open = buttons[1];
        JButton close = buttons[2];
        // Before any launch, neither OPEN nor CLOSE may be enabled.
        assertThat(open.isEnabled() || close.isEnabled()).isFalse();

        // the backend can't take its port: LAUNCH is offered again
        try (ServerSocket taken = new ServerSocket(8081)) {
            SwingUtilities.invokeAndWait(launch::doClick);
            waitFor(() -> launch.isEnabled() ? true : null);
            assertThat(open.isEnabled() || close.isEnabled()).isFalse();
        }

        SwingUtilities.invokeAndWait(launch::doClick);

        waitFor(() -> open.isEnabled() && close.isEnabled() ? true : null);
        assertThat(launch.isEnabled()).isFalse();
        // Asks the backend directly over HTTP, so the check doesn't rest on the buttons alone.
        HttpResponse<String> health = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:8081/public/health-check")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(health.statusCode()).isEqualTo(200);
    }

    /**
     * Depth-first search of the component tree for a JButton whose text is exactly the given one;
     * gives the first match or null.
     */
    private static JButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton b && text.equals(b.getText())) return b;
            // On a match inside a nested container the recursive search runs twice, once to test
            // and once to return.
            if (c instanceof Container inner && button(inner, text) != null) return button(inner, text);
        }
        return null;
    }

    /**
     * Polls the supplier every 100 ms and returns its first non-null value; the assertion fails
     * the test once 120 s have passed.
     */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        T result;
        while ((result = value.get()) == null) {
            assertThat(System.currentTimeMillis()).as("waited 120 s").isLessThan(end);
            Thread.sleep(100);
        }
        return result;
    }
}
