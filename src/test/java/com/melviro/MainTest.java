/*
 * End-to-end tests that drive the clock window Main on a real display through each user-facing
 * job: startup with a splash, ticking time and date, context-menu display options, colours,
 * opacity by wheel and menu, dragging, and the tray icon. Every test starts from a cleared
 * preferences node and ends with all windows and tray icons gone, so a saved choice is checked by
 * building a second Main that reads the same node. Menu actions open the popup with a synthetic
 * right-press on the time label, walk item labels to a JMenuItem and click it on the event thread.
 * Background checks paint the content pane into an image and read one pixel.
 */
package com.melviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job of the clock, run on an X display with a system tray (see the README).
 */
public class MainTest {

    /**
     * The same per-package node that Main.class maps to, so tests can read keys such as format24h
     * and posX and clear them before each test.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(Main.class);

    /**
     * Runs once, before all tests; every SimpleDateFormat built here without a locale then formats
     * French names and AM/PM markers.
     */
    @BeforeClass
    public static void frenchLocale() {
        // The French day names start with a small letter, so the date shows the capitalisation.
        Locale.setDefault(Locale.FRANCE);
    }

    @Before
    public void emptyPreferences() throws Exception {
        // Only this node's keys are removed, which puts each test back on the defaults it expects,
        // such as always on top and 0.75 opacity.
        prefs.clear();
    }

    @After
    public void closeWindows() throws Exception {
        // Tray icons are removed too, because the tray test reads getTrayIcons()[0] and a leftover
        // icon from an earlier Main would take that slot.
        onEdt(new Callable<Void>() {
            public Void call() {
                for (Window w : Window.getWindows()) w.dispose();
                for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
                    SystemTray.getSystemTray().remove(icon);
                }
                return null;
            }
        });
    }

    // ---------------- Jobs ----------------

    @Test
    public void startShowsSplashThenClockAtTopRight() throws Exception {
        // main runs on its own thread so this thread can poll for the splash and then the frame
        // while startup goes on.
        new Thread(new Runnable() {
            public void run() {
                Main.main(new String[0]);
            }
        }).start();
        Window splash = waitForWindow(SplashScreen.class);
        long splashSeen = System.currentTimeMillis();
        assertTrue(splash.getWidth() > 0 && splash.getHeight() > 0);
        Main frame = (Main) waitForWindow(Main.class);
        // The splash was first seen after it appeared, so more than 2.5 s from then to a visible
        // frame bounds how long the splash stays up.
        assertTrue(System.currentTimeMillis() - splashSeen > 2500);
        assertFalse(splash.isVisible());
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Default place is 40 px in from the right and top edges; a 1920-wide screen and a
        // 300-wide frame give (1580, 40).
        assertEquals(new Point(screen.width - frame.getWidth() - 40, 40), frame.getLocation());
        assertTrue(frame.getX() >= 0);
    }

    @Test
    public void clockTicksWithCapitalisedDate() throws Exception {
        Main frame = newMain();
        String time = label(frame, 0).getText();
        assertShowsNow("HH:mm:ss", time);
        // Only the first letter is raised, matching a French day name that is otherwise lower
        // case.
        String d = new SimpleDateFormat("EEEE d MMMM yyyy").format(new Date());
        assertEquals(d.substring(0, 1).toUpperCase() + d.substring(1), label(frame, 2).getText());
        // 1.5 s always crosses a whole-second boundary, so a ticking label must have changed.
        Thread.sleep(1500);
        assertNotEquals(time, label(frame, 0).getText());
    }

    @Test
    public void displayChoicesShowAtOnceAndAreSaved() throws Exception {
        Main frame = newMain();
        // 24-hour mode starts on, so this click switches to the 12-hour pattern with the AM/PM
        // marker.
        click(frame, "Format 24 heures");
        assertShowsNow("hh:mm:ss a", label(frame, 0).getText());
        click(frame, "Afficher les secondes");
        assertShowsNow("hh:mm a", label(frame, 0).getText());
        click(frame, "Afficher la date");
        assertFalse(label(frame, 2).isVisible());

        // A fresh Main must rebuild the 12-hour, no-seconds, no-date state from preferences alone.
        Main again = newMain();
        assertShowsNow("hh:mm a", label(again, 0).getText());
        assertFalse(label(again, 2).isVisible());
        click(again, "Format 24 heures");
        assertShowsNow("HH:mm", label(again, 0).getText());
        assertTrue(prefs.getBoolean("format24h", false));
    }

    @Test
    public void alwaysOnTopIsToggledAndSaved() throws Exception {
        Main frame = newMain();
        // Always on top is the default when no preference is saved.
        assertTrue(frame.isAlwaysOnTop());
        click(frame, "Toujours au premier plan");
        assertFalse(frame.isAlwaysOnTop());
        assertFalse(newMain().isAlwaysOnTop());
    }

    @Test
    public void fontIsChosenAndSaved() throws Exception {
        Main frame = newMain();
        // Police is a submenu and Consolas the item inside it; both labels and a later Main must
        // take the font.
        click(frame, "Police", "Consolas");
        assertEquals("Consolas", label(frame, 0).getFont().getName());
        assertEquals("Consolas", label(frame, 2).getFont().getName());
        assertEquals("Consolas", label(newMain(), 0).getFont().getName());
    }

    @Test
    public void coloursAreChosenSavedAndCancellingKeepsThem() throws Exception {
        Main frame = newMain();
        chooseColour(frame, "Couleur du texte...", Color.ORANGE);
        chooseColour(frame, "Couleur de fond...", Color.BLUE);
        // A null colour cancels the chooser, and the values chosen above must survive it.
        chooseColour(frame, "Couleur du texte...", null);
        chooseColour(frame, "Couleur de fond...", null);
        assertEquals(Color.ORANGE, label(frame, 0).getForeground());
        // The date label uses the text colour's RGB (orange is 255, 200, 0) with alpha 200.
        assertEquals(new Color(255, 200, 0, 200), label(frame, 2).getForeground());
        // Only RGB is compared, since the pixel's alpha carries the opacity, not the colour.
        assertEquals(Color.BLUE.getRGB() & 0xFFFFFF, backgroundPixel(frame) & 0xFFFFFF);

        Main again = newMain();
        assertEquals(Color.ORANGE, label(again, 0).getForeground());
        assertEquals(Color.BLUE.getRGB() & 0xFFFFFF, backgroundPixel(again) & 0xFFFFFF);
    }

    @Test
    public void wheelAndMenuSetOpacityWithinBounds() throws Exception {
        Main frame = newMain();
        // Default opacity 0.75 gives an alpha of round(191.25) = 191; each wheel notch down takes
        // 0.05 off.
        assertEquals(Math.round(255 * 0.75f), backgroundAlpha(frame));
        wheel(frame, 1);
        assertEquals(Math.round(255 * 0.70f), backgroundAlpha(frame));
        // Twenty more notches would go below zero, but opacity stops at 0.15, an alpha of 38.
        for (int i = 0; i < 20; i++) wheel(frame, 1);
        assertEquals(Math.round(255 * 0.15f), backgroundAlpha(frame));
        // Twenty notches up go past 1.0 and are capped at fully opaque, which is also saved.
        for (int i = 0; i < 20; i++) wheel(frame, -1);
        assertEquals(255, backgroundAlpha(frame));
        assertEquals(255, backgroundAlpha(newMain()));
        click(frame, "Opacit\u00e9", "40 %");
        assertEquals(Math.round(255 * 0.40f), backgroundAlpha(frame));
        assertEquals(Math.round(255 * 0.40f), backgroundAlpha(newMain()));
    }

    @Test
    public void dragMovesAndSavesThePositionAndResetPutsItBack() throws Exception {
        Main frame = newMain();
        Point start = frame.getLocation();
        JLabel time = label(frame, 0);
        Point grab = time.getLocationOnScreen();
        grab.translate(time.getWidth() / 2, time.getHeight() / 2);
        Robot robot = new Robot();
        robot.mouseMove(grab.x, grab.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Ten steps of (-20, +15) with short pauses give a total move of (-200, +150) that the
        // drag handler sees as motion.
        for (int i = 1; i <= 10; i++) {
            robot.mouseMove(grab.x - 20 * i, grab.y + 15 * i);
            robot.delay(20);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // waitForIdle plus flushEdt make sure the last drag event is handled before the location
        // is read.
        robot.waitForIdle();
        flushEdt();
        Point moved = new Point(start.x - 200, start.y + 150);
        assertEquals(moved, frame.getLocation());
        assertEquals(moved, newMain().getLocation());

        Main again = newMain();
        click(again, "R\u00e9initialiser la position");
        assertEquals(start, again.getLocation());
        // Resetting writes the default x back to posX, not only the window's location.
        assertEquals(start.x, prefs.getInt("posX", -1));

        // A saved negative coordinate counts as no saved position.
        prefs.putInt("posX", -30);
        assertEquals(start, newMain().getLocation());
    }

    @Test
    public void trayIconAndItsMenuHideAndShowTheClock() throws Exception {
        Main frame = newMain();
        assertTrue(SystemTray.isSupported());
        // Index 0 is this frame's icon, because closeWindows removed the icons of earlier Mains.
        final TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        final MenuItem toggle = icon.getPopupMenu().getItem(0);
        assertEquals("Afficher / Masquer", toggle.getLabel());
        Callable<Void> iconAction = new Callable<Void>() {
            public Void call() {
                // Each registered listener is called directly with a synthetic event, standing in
                // for activating the tray icon.
                for (ActionListener l : icon.getActionListeners()) {
                    l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
                }
                return null;
            }
        };
        Callable<Void> menuAction = new Callable<Void>() {
            public Void call() {
                // dispatchEvent routes the event to the item's action listeners, like picking the
                // popup entry.
                toggle.dispatchEvent(new ActionEvent(toggle, ActionEvent.ACTION_PERFORMED, null));
                return null;
            }
        };
        // Each action flips visibility, so two calls in a row hide the clock and then show it
        // again.
        onEdt(iconAction);
        assertFalse(frame.isVisible());
        onEdt(iconAction);
        assertTrue(frame.isVisible());
        onEdt(menuAction);
        assertFalse(frame.isVisible());
        onEdt(menuAction);
        assertTrue(frame.isVisible());
    }

    // ---------------- Outils ----------------

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // The FutureTask carries the result, or any exception or failed assertion, back to the
        // test thread; get rethrows it wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Waits until the event thread has run what was queued before. */
    private static void flushEdt() throws Exception {
        // The event queue is first in, first out, so this empty task returns only after everything
        // queued before it has run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static Main newMain() throws Exception {
        // The frame is built on the event thread, as Swing requires.
        return onEdt(new Callable<Main>() {
            public Main call() {
                return new Main();
            }
        });
    }

    /** 0 is the time label, 2 the date label. */
    private static JLabel label(Main frame, int index) {
        // Depends on the content pane's child order; a child that is not a JLabel throws
        // ClassCastException.
        return (JLabel) frame.getContentPane().getComponent(index);
    }

    private static Window waitForWindow(Class<?> type) throws Exception {
        // 200 polls of 50 ms give about 10 s before failing; the first visible window of the type
        // is returned.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isVisible()) return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no visible " + type.getSimpleName());
    }

    private static void assertShowsNow(String pattern, String text) {
        // The shown text may trail the true time by up to a tick.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        long now = System.currentTimeMillis();
        // A text shown 1 or 2 s behind passes, e.g. at 12:00:01.2 any of 12:00:01, 12:00:00 or
        // 11:59:59.
        assertTrue(text, text.equals(f.format(new Date(now)))
                || text.equals(f.format(new Date(now - 1000)))
                || text.equals(f.format(new Date(now - 2000))));
    }

    /** Opens the context menu with a popup-trigger press on the time and follows the labels. */
    private static JMenuItem menuItem(final Main frame, final String... path) throws Exception {
        return onEdt(new Callable<JMenuItem>() {
            public JMenuItem call() {
                JLabel time = label(frame, 0);
                // A button-3 press marked as a popup trigger at (5, 5); the walk below needs the
                // popup open once this returns.
                time.dispatchEvent(new MouseEvent(time, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
                // The first element of the selected path is the open popup menu.
                MenuElement current = MenuSelectionManager.defaultManager().getSelectedPath()[0];
                for (String label : path) {
                    // A JMenu's children are reached through its popup menu; if several items
                    // match a label, the last one wins.
                    if (current instanceof JMenu) current = ((JMenu) current).getPopupMenu();
                    MenuElement next = null;
                    for (MenuElement e : current.getSubElements()) {
                        if (label.equals(((JMenuItem) e).getText())) next = e;
                    }
                    // A missing label fails with that label as the message.
                    assertNotNull(label, next);
                    current = next;
                }
                return (JMenuItem) current;
            }
        });
    }

    private static void click(Main frame, String... path) throws Exception {
        final JMenuItem item = menuItem(frame, path);
        onEdt(new Callable<Void>() {
            public Void call() {
                // doClick runs the item's action listeners at once, on the event thread.
                item.doClick();
                return null;
            }
        });
    }

    /** Clicks the item, then answers its modal colour chooser with the colour, or cancels on null. */
    private static void chooseColour(Main frame, String item, final Color colour) throws Exception {
        final JMenuItem menuItem = menuItem(frame, item);
        // The chooser is modal, so the click is queued rather than awaited; invokeAndWait would
        // block until the dialog closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                menuItem.doClick();
            }
        });
        final JDialog dialog = (JDialog) waitForWindow(JDialog.class);
        onEdt(new Callable<Void>() {
            public Void call() {
                // The button text comes from the look and feel's OK or Cancel string, so it
                // matches whatever the locale gives.
                String button = UIManager.getString(colour != null ? "ColorChooser.okText" : "ColorChooser.cancelText");
                for (Component c : components(dialog)) {
                    if (colour != null && c instanceof JColorChooser) ((JColorChooser) c).setColor(colour);
                }
                for (Component c : components(dialog)) {
                    if (c instanceof JButton && button.equals(((JButton) c).getText())) ((JButton) c).doClick();
                }
                return null;
            }
        });
        // Lets the modal call return and the chosen colour be applied before visibility is
        // checked.
        flushEdt();
        assertFalse(dialog.isVisible());
    }

    private static List<Component> components(Container parent) {
        List<Component> all = new ArrayList<Component>();
        // Depth-first walk in which each parent is listed before its children.
        for (Component c : parent.getComponents()) {
            all.add(c);
            if (c instanceof Container) all.addAll(components((Container) c));
        }
        return all;
    }

    private static void wheel(final Main frame, final int rotation) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                JLabel time = label(frame, 0);
                // One wheel unit with the given rotation; a positive rotation lowers opacity in
                // the tests above.
                time.dispatchEvent(new MouseWheelEvent(time, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                        0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
                return null;
            }
        });
    }

    /** The clock's painted background, ARGB, at a point of the top border where no text lies. */
    private static int backgroundPixel(final Main frame) throws Exception {
        return onEdt(new Callable<Integer>() {
            public Integer call() {
                Container content = frame.getContentPane();
                // Painting into an ARGB image keeps the translucent background's alpha, which a
                // screen capture would blend away.
                BufferedImage img = new BufferedImage(content.getWidth(), content.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                content.paint(g);
                g.dispose();
                // Centre column, 4 px down: inside the top border, away from the text.
                return img.getRGB(content.getWidth() / 2, 4);
            }
        });
    }

    private static int backgroundAlpha(Main frame) throws Exception {
        // The unsigned shift yields alpha 0 to 255; a signed shift would turn 255 into -1.
        return backgroundPixel(frame) >>> 24;
    }
}
