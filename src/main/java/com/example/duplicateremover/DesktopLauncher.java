/*
 * Drives the backend's lifecycle from a small Swing window. The Spring context starts on a worker
 * thread rather than the event thread, and its handle is kept in the static context field so
 * shutdownApp can close it. The LAUNCH handler shows a modal spinner, starts the context and polls
 * the health endpoint through waitForBackend. It then opens the browser and only after that
 * enables OPEN and CLOSE, posting every Swing change from the worker through invokeLater. The
 * window's close button goes through the same confirm-and-exit path as CLOSE.
 */
package com.example.duplicateremover;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Swing launcher for the Spring Boot web application.
 *
 * LAUNCH starts the backend, waits until its health check answers and then
 * opens the web UI in the default browser. OPEN reopens the UI in the browser,
 * and CLOSE (or closing the window) stops the backend and exits after a
 * confirmation.
 */
public class DesktopLauncher extends JFrame {

    private JButton launchButton;
    private JButton openButton;
    private JButton closeButton;

    /**
     * Static and written by the launch worker thread; it stays null until SpringApplication.run
     * returns, which shutdownApp checks before closing.
     */
    private static ConfigurableApplicationContext context;

    /**
     * Builds, but does not show, a modal undecorated dialog whose panel paints an animated spinner
     * and a caption.
     */
    private JDialog showLoader() {

        JDialog dialog = new JDialog(this, "Starting Server...", true);
        dialog.setSize(410, 190);
        dialog.setLocationRelativeTo(this);

        dialog.setUndecorated(true);

        JPanel panel = new JPanel() {

            float angle = 0;
            // Every 30 ms the angle grows by 6 degrees, so one full turn takes 360/6 = 60 ticks,
            // about 1.8 s.
            Timer timer = new Timer(30, e -> {
                angle += 6;
                repaint();
            });

            {
                // Instance initializer: the timer runs from the moment the panel is built, before
                // the dialog is shown.
                timer.start();
            }

            @Override
            public void removeNotify() {
                super.removeNotify();
                timer.stop(); // the dialog is disposed: no more repaints
            }

            @Override
            protected void paintComponent(Graphics g) {

                super.paintComponent(g);

                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON
                );

                /* Background */
                GradientPaint gp = new GradientPaint(
                        0, 0, new Color(245, 248, 255),
                        getWidth(), getHeight(), new Color(230, 235, 245)
                );
                g2.setPaint(gp);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 30, 30);

                /* Smooth Fade Spinner */

                int cx = getWidth() / 2;
                // The centre is raised 10 px to leave room for the caption drawn near the bottom
                // edge.
                int cy = getHeight() / 2 - 10;

                int r = 28;

                g2.setStroke(new BasicStroke(4));

                // Draws twelve spokes 30 degrees apart, each running from radius 28 inward to
                // radius 16. Spoke i sits at angle - i*30 with alpha (i+1)/12. For example, with
                // angle 90, spoke 0 is at 90° with alpha 1/12 and spoke 11 is at -240° (that is,
                // 120°) fully opaque.
                for (int i = 0; i < 12; i++) {
                    float alpha = (i + 1) / 12f;
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

                    g2.setColor(new Color(66, 133, 244));

                    double a = Math.toRadians(angle - i * 30);

                    int x1 = (int) (cx + Math.cos(a) * r);
                    int y1 = (int) (cy + Math.sin(a) * r);

                    int x2 = (int) (cx + Math.cos(a) * (r - 12));
                    int y2 = (int) (cy + Math.sin(a) * (r - 12));

                    g2.drawLine(x1, y1, x2, y2);
                }

                /* Text */
                g2.setComposite(AlphaComposite.SrcOver);

                g2.setFont(new Font("Segoe UI", Font.BOLD, 14));
                g2.setColor(new Color(60, 70, 90));

                String text = "Starting server, please wait...";
                FontMetrics fm = g2.getFontMetrics();

                // Centred horizontally from the font metrics, with the baseline 35 px above the
                // panel's bottom.
                g2.drawString(
                        text,
                        (getWidth() - fm.stringWidth(text)) / 2,
                        getHeight() - 35
                );
            }
        };

        dialog.setContentPane(panel);
        return dialog;
    }


    /**
     * The args are captured by the launch handler and passed on to SpringApplication.run.
     */
    public DesktopLauncher(String[] args) {

        try {
            // If setting the look and feel fails, the default Swing look stays in place.
            UIManager.setLookAndFeel(new FlatLightLaf());
        } catch (Exception ignored) {
        }

        setTitle("DRS Google Drive Duplicate Finder");
        setIconImage(Toolkit.getDefaultToolkit().getImage(DesktopLauncher.class.getResource("/DRS_Logo.png")));

        setSize(565, 320);
        setLocationRelativeTo(null);
        // Closing is routed through the window listener below, so the frame only goes away when
        // shutdownApp's confirmation is answered Yes.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Absolute positioning is used, so every component below is placed with setBounds.
        setLayout(null);

        JPanel backgroundPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;

                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                GradientPaint gp = new GradientPaint(
                        0, 0, new Color(102, 126, 234),
                        getWidth(), getHeight(), new Color(118, 75, 162)
                );

                g2d.setPaint(gp);
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        backgroundPanel.setBounds(0, 0, 565, 320);
        backgroundPanel.setLayout(null);
        // The gradient panel becomes the content pane, so the later add calls place components on
        // it.
        setContentPane(backgroundPanel);

        setResizable(false);

        // Asks FlatLaf to disable maximizing, in line with setResizable(false).
        getRootPane().putClientProperty("JRootPane.isMaximizeEnabled", false);

        Font buttonFont = new Font("Segoe UI", Font.BOLD, 14);
        Color primaryColor = new Color(33, 150, 243);
        Color secondaryColor = new Color(76, 175, 80);
        Color dangerColor = new Color(244, 67, 54);

        launchButton = createButton("LAUNCH", buttonFont, Color.WHITE, primaryColor);
        openButton = createButton("OPEN", buttonFont, Color.WHITE, secondaryColor);
        closeButton = createButton("CLOSE", buttonFont, Color.WHITE, dangerColor);

        launchButton.setBounds(200, 35, 150, 42);
        openButton.setBounds(100, 95, 150, 42);
        closeButton.setBounds(300, 95, 150, 42);

        // OPEN and CLOSE stay disabled until the backend has answered its health check.
        openButton.setEnabled(false);
        closeButton.setEnabled(false);

        add(launchButton);
        add(openButton);
        add(closeButton);

        JLabel launchNote = new JLabel("• LAUNCH: Starts the server and opens the app automatically");
        launchNote.setBounds(100, 150, 380, 22);
        launchNote.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        launchNote.setForeground(Color.WHITE);
        launchNote.setHorizontalAlignment(SwingConstants.LEFT);
        add(launchNote);

        JLabel openNote = new JLabel("• OPEN: Reopens the app in your browser if already running");
        openNote.setBounds(100, 175, 380, 22);
        openNote.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        openNote.setForeground(Color.WHITE);
        openNote.setHorizontalAlignment(SwingConstants.LEFT);
        add(openNote);

        JLabel closeNote = new JLabel("• CLOSE: Safely shuts down the server and closes the application");
        closeNote.setBounds(100, 200, 380, 22);
        closeNote.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        closeNote.setForeground(Color.WHITE);
        closeNote.setHorizontalAlignment(SwingConstants.LEFT);
        add(closeNote);

        JLabel note = new JLabel("<html>NOTE: The browser will automatically open after the server starts.</html>", SwingConstants.CENTER);
        note.setBounds(40, 235, 480, 26);
        note.setForeground(Color.WHITE);
        note.setFont(new Font("Segoe UI", Font.BOLD, 14));
        add(note);

        launchButton.addActionListener(e -> {

            // Disabled first so repeated clicks cannot start a second Spring context.
            launchButton.setEnabled(false);

            JDialog loader = showLoader();

            new Thread(() -> {

                // setVisible on a modal dialog blocks its caller, so it is posted to the event
                // thread. Otherwise this worker would stall until the dialog was disposed.
                SwingUtilities.invokeLater(() -> loader.setVisible(true));

                try {
                    // Runs on this worker thread, so the event thread keeps repainting the spinner
                    // while Spring starts.
                    context = SpringApplication.run(DuplicateremoverApplication.class, args);
                } catch (Exception ex) {
                    // the backend did not start: close the loader and let the user try LAUNCH again
                    ex.printStackTrace();
                    SwingUtilities.invokeLater(() -> {
                        loader.dispose();
                        launchButton.setEnabled(true);
                    });
                    return;
                }

                // Blocks until the health check returns 200; there is no time limit.
                waitForBackend();

                // The port here and in waitForBackend must match the port the backend listens on.
                openBrowser("http://localhost:8081");

                SwingUtilities.invokeLater(() -> {
                    loader.dispose();
                    openButton.setEnabled(true);
                    closeButton.setEnabled(true);
                });

            }).start();
        });

        openButton.addActionListener(e -> openBrowser("http://localhost:8081"));

        closeButton.addActionListener(e -> shutdownApp());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                shutdownApp();
            }
        });

    }

    /**
     * Creates a flat coloured button whose background darkens while the pointer is over it and
     * returns to bg when it leaves.
     */
    private JButton createButton(String text, Font font, Color fg, Color bg) {

        JButton button = new JButton(text);

        button.setFont(font);
        button.setForeground(fg);
        button.setBackground(bg);

        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setOpaque(true);

        button.setCursor(new Cursor(Cursor.HAND_CURSOR));

        button.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(bg.darker(), 1),
                        BorderFactory.createEmptyBorder(8, 20, 8, 20)
                )
        );

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.setBackground(bg.darker());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setBackground(bg);
            }
        });

        return button;
    }

    /**
     * Polls the health endpoint every 500 ms. Connection errors, such as a refused connection
     * while Spring is still starting, are swallowed, as are non-200 codes and interrupts. The loop
     * therefore ends only when the endpoint answers 200.
     */
    private void waitForBackend() {

        while (true) {
            try {

                URL url = new URL("http://localhost:8081/public/health-check");

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set, so reading the response code waits without a
                // limit.
                con.setConnectTimeout(500);

                con.connect();

                if (con.getResponseCode() == 200) {
                    System.out.println("✅ Backend Started Successfully");
                    break;
                }

            } catch (Exception ignored) {
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Failures, such as a platform without desktop browse support, are only printed, leaving the
     * user to open the URL by hand.
     */
    private void openBrowser(String link) {
        try {
            Desktop.getDesktop().browse(new URI(link));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the event thread from both CLOSE and the window's close button. Answering No
     * leaves the backend and the window running.
     */
    private void shutdownApp() {

        int confirm = JOptionPane.showConfirmDialog(
                this,
                "Are you sure you want to close the application?",
                "Confirm Exit",
                JOptionPane.YES_NO_OPTION
        );

        if (confirm == JOptionPane.YES_OPTION) {

            try {

                // Null when LAUNCH was never used or Spring failed to start; in that case only the
                // JVM exits.
                if (context != null) {
                    context.close();
                }

            } catch (Exception ignored) {
            }

            // The JVM exits even if closing the context threw.
            System.exit(0);
        }
    }

    /**
     * The frame is built on the event thread, as Swing requires.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new DesktopLauncher(args).setVisible(true));
    }

}
