/*
 * A borderless, optionally always-on-top desktop clock that shows the time and an optional date
 * line, refreshed once a second by a Swing Timer. At startup, main may open a web page, sets the
 * system look and feel, blocks while SplashScreen.showAndWait runs, then builds the frame on the
 * event thread. The constructor loads every setting from the user's Preferences node first,
 * because the paint, color, font and layout code all read those fields. Afterwards the mouse,
 * wheel, context-menu and tray handlers change the same fields on the event thread, store each
 * change under its preference key and then repaint or repack.
 */
package com.melviro;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Horloge numerique de bureau en Java Swing.
 * - Fenetre sans bordure, toujours au premier plan (optionnel)
 * - Deplacement par clic-glisser
 * - Mise a jour chaque seconde
 * - Persistance de la position et preferences (Java Preferences API)
 * - Menu contextuel (clic droit) : 24h/12h, secondes, couleurs, police, opacite, quitter
 * - Icone dans la barre systeme (si supportee)
 */
public class Main extends JFrame {

    // ---------------- Preferences utilisateur ----------------
    private final Preferences prefs = Preferences.userNodeForPackage(Main.class);
    /**
     * These settings are filled by loadPrefs before any component uses them. Each handler that
     * changes one also writes it back under a preference key of the same name, so the next launch
     * restores it.
     */
    private boolean format24h;
    private boolean showSeconds;
    private boolean showDate;
    /**
     * This is the alpha fraction for the background shape only, and the labels are not faded by
     * it. The wheel keeps it between 0.15 and 1.0, and the menu sets it to 0.2 through 1.0.
     */
    private float opacity;
    private Color bgColor;
    private Color fgColor;
    /**
     * Only the family of this font is used. applyFont derives a bold 34 pt face for the time and a
     * plain 13 pt face for the date, so the 12 pt size it is built with is never shown.
     */
    private Font clockFont;
    private boolean alwaysOnTop;

    // ---------------- Composants ----------------
    private final JLabel timeLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel dateLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel content;
    /**
     * This is the grab point inside the frame while the left button is held. Null means no drag is
     * in progress, so mouseDragged ignores drags with other buttons.
     */
    private Point dragOffset = null;
    /**
     * It stays null when the system tray is unsupported, and doExit checks for that.
     */
    private TrayIcon trayIcon;

    // Polices proposees dans le menu
    private static final String[] FONT_CHOICES = {
        "Segoe UI", "Arial", "Consolas", "Courier New", "Verdana", "Tahoma"
    };

    public Main() {
        super("Horloge Bureau");
        loadPrefs();

        // Fenetre sans bordure
        setUndecorated(true);
        setAlwaysOnTop(alwaysOnTop);
        // A fully transparent frame background needs the undecorated frame set just above.
        // Together with the non-opaque RoundedPanel, it lets the desktop show through outside the
        // rounded corners.
        setBackground(new Color(0, 0, 0, 0)); // transparence de fond
        // The platform close request does nothing, so the program quits only through doExit, from
        // either the context menu or the tray menu.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setType(Window.Type.UTILITY);

        // Panneau avec coins arrondis et couleur/opacite
        content = new RoundedPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // Top, left, bottom and right padding is added around the labels inside the rounded shape.
        content.setBorder(new EmptyBorder(14, 22, 12, 22));

        timeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        dateLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        content.add(timeLabel);
        content.add(Box.createVerticalStrut(2));
        content.add(dateLabel);

        setContentPane(content);

        // Both calls must come after content exists: applyColors repaints it, and applyFont sets
        // the sizes that pack measures.
        applyColors();
        applyFont();

        // Position initiale
        int x = prefs.getInt("posX", -1);
        int y = prefs.getInt("posY", -1);
        // Fill the labels and pack first so getWidth is real when the default top-right position
        // is computed.
        updateClock();
        if (x >= 0 && y >= 0) {
            setLocation(x, y);
        } else {
            setLocationByPlatform(true);
            // En haut a droite par defaut
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // For example, a 1920-pixel-wide screen and a packed width of 200 put the window at x
            // = 1680, y = 40. This call takes precedence over setLocationByPlatform above.
            setLocation(screen.width - getWidth() - 40, 40);
        }

        installDragBehavior();
        installMouseWheelOpacity();
        installContextMenu();
        installTray();
        installWindowListeners();

        // Tick
        // The Swing Timer fires on the event thread, so labels can be updated directly. It is not
        // aligned to the second boundary, so the display can trail the true time by up to about
        // one second.
        Timer timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateClock();
            }
        });
        timer.start();

        // The window is shown only after every listener and the timer are in place.
        setVisible(true);
    }

    // ---------------- Panneau arrondi semi-transparent ----------------
    private class RoundedPanel extends JPanel {
        RoundedPanel() {
            // Non-opaque, Swing paints no rectangular background, so only the rounded shape below
            // is filled.
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Drawing on a copy keeps the antialiasing hint and fill color from leaking into the
            // label painting that follows. The copy is disposed once the shape is filled.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int arc = 24;
            // The alpha is round(255 * opacity). For example, 0.75 gives 191.25, which rounds to
            // 191.
            Color c = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(),
                    Math.round(255 * opacity));
            g2.setColor(c);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), arc, arc));
            g2.dispose();
            super.paintComponent(g);
        }
    }

    // ---------------- Mise a jour de l'heure ----------------
    private void updateClock() {
        Calendar cal = Calendar.getInstance();
        String pattern;
        if (format24h) {
            // The pattern is rebuilt on every tick, so a menu change to format24h or showSeconds
            // shows at once when updateClock is called directly.
            pattern = showSeconds ? "HH:mm:ss" : "HH:mm";
        } else {
            // In 12-hour mode, hh runs from 01 to 12 and a adds the AM/PM marker. Its text follows
            // the JVM default locale.
            pattern = showSeconds ? "hh:mm:ss a" : "hh:mm a";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        timeLabel.setText(sdf.format(cal.getTime()));

        if (showDate) {
            // EEEE and MMMM give full weekday and month names in the default locale. In some
            // locales these start in lower case, which is why capitalize is applied.
            SimpleDateFormat dateFmt = new SimpleDateFormat("EEEE d MMMM yyyy");
            String d = dateFmt.format(cal.getTime());
            // Premiere lettre en majuscule
            dateLabel.setText(capitalize(d));
            dateLabel.setVisible(true);
        } else {
            // A hidden label takes no room in the BoxLayout, so the pack that follows shrinks the
            // window to the time line.
            dateLabel.setVisible(false);
        }
        // Packing on every tick resizes the frame to its preferred size. A change in text width,
        // such as turning seconds off, therefore changes the window width while the top-left
        // corner stays put.
        pack();
    }

    private String capitalize(String s) {
        // Null and empty strings are returned unchanged, so charAt(0) is never reached on an empty
        // string.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void applyColors() {
        timeLabel.setForeground(fgColor);
        // The date uses the same RGB as the time but with alpha 200 out of 255, so it draws about
        // 78% as strong.
        dateLabel.setForeground(new Color(fgColor.getRed(), fgColor.getGreen(), fgColor.getBlue(), 200));
        content.repaint();
    }

    private void applyFont() {
        timeLabel.setFont(clockFont.deriveFont(Font.BOLD, 34f));
        dateLabel.setFont(clockFont.deriveFont(Font.PLAIN, 13f));
    }

    // ---------------- Deplacement par clic-glisser ----------------
    private void installDragBehavior() {
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // The offset is taken within the frame, whichever component is pressed, so
                    // the frame keeps the same grab point while dragging.
                    dragOffset = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), Main.this);
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                // Releasing any button ends a drag and stores the current location, even if no
                // drag took place.
                dragOffset = null;
                savePosition();
            }
        };
        MouseMotionAdapter mma = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragOffset != null) {
                    Point p = e.getLocationOnScreen();
                    // For example, a grab at (30, 10) inside the frame with the pointer at screen
                    // (500, 300) moves the frame to (470, 290).
                    setLocation(p.x - dragOffset.x, p.y - dragOffset.y);
                }
            }
        };
        // The listeners go on the panel and both labels, so a press anywhere on the clock, text
        // included, can start a drag.
        content.addMouseListener(ma);
        content.addMouseMotionListener(mma);
        timeLabel.addMouseListener(ma);
        timeLabel.addMouseMotionListener(mma);
        dateLabel.addMouseListener(ma);
        dateLabel.addMouseMotionListener(mma);
    }

    // ---------------- Molette souris : ajuster l'opacite ----------------
    private void installMouseWheelOpacity() {
        MouseWheelListener mwl = new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Turning the wheel toward the user (positive rotation) lowers the opacity by 0.05
                // per event, and turning it away raises it. For example, 0.75 becomes 0.70, while
                // a value of 0.15 stays at 0.15.
                float delta = (e.getWheelRotation() > 0) ? -0.05f : 0.05f;
                opacity = Math.max(0.15f, Math.min(1.0f, opacity + delta));
                // The value is stored on every wheel event, not only when scrolling stops.
                prefs.putFloat("opacity", opacity);
                content.repaint();
            }
        };
        content.addMouseWheelListener(mwl);
        timeLabel.addMouseWheelListener(mwl);
        dateLabel.addMouseWheelListener(mwl);
    }

    // ---------------- Menu contextuel (clic droit) ----------------
    private void installContextMenu() {
        final JPopupMenu menu = new JPopupMenu();

        final JCheckBoxMenuItem itemAlwaysOnTop = new JCheckBoxMenuItem("Toujours au premier plan", alwaysOnTop);
        itemAlwaysOnTop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                alwaysOnTop = itemAlwaysOnTop.isSelected();
                setAlwaysOnTop(alwaysOnTop);
                prefs.putBoolean("alwaysOnTop", alwaysOnTop);
            }
        });
        menu.add(itemAlwaysOnTop);

        final JCheckBoxMenuItem item24h = new JCheckBoxMenuItem("Format 24 heures", format24h);
        item24h.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                format24h = item24h.isSelected();
                prefs.putBoolean("format24h", format24h);
                // Calling updateClock applies the new pattern and repacks right away instead of
                // waiting up to a second for the timer.
                updateClock();
            }
        });
        menu.add(item24h);

        final JCheckBoxMenuItem itemSeconds = new JCheckBoxMenuItem("Afficher les secondes", showSeconds);
        itemSeconds.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSeconds = itemSeconds.isSelected();
                prefs.putBoolean("showSeconds", showSeconds);
                updateClock();
            }
        });
        menu.add(itemSeconds);

        final JCheckBoxMenuItem itemDate = new JCheckBoxMenuItem("Afficher la date", showDate);
        itemDate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showDate = itemDate.isSelected();
                prefs.putBoolean("showDate", showDate);
                updateClock();
            }
        });
        menu.add(itemDate);

        menu.addSeparator();

        JMenu fontMenu = new JMenu("Police");
        for (final String fname : FONT_CHOICES) {
            JMenuItem fi = new JMenuItem(fname);
            fi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // If the chosen family is not installed, the Font falls back to a default font
                    // rather than failing.
                    clockFont = new Font(fname, Font.PLAIN, 12);
                    prefs.put("fontName", fname);
                    applyFont();
                    // A new family changes the label sizes, so the frame is repacked immediately.
                    pack();
                }
            });
            fontMenu.add(fi);
        }
        menu.add(fontMenu);

        JMenuItem colorTextItem = new JMenuItem("Couleur du texte...");
        colorTextItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color chosen = JColorChooser.showDialog(Main.this, "Couleur du texte", fgColor);
                // showDialog returns null when the dialog is cancelled, and in that case the
                // current color is kept.
                if (chosen != null) {
                    fgColor = chosen;
                    // getRGB includes the alpha, but loadPrefs rebuilds colors with Color(int),
                    // which drops it, so restored colors are always opaque.
                    prefs.putInt("fgColor", fgColor.getRGB());
                    applyColors();
                }
            }
        });
        menu.add(colorTextItem);

        JMenuItem colorBgItem = new JMenuItem("Couleur de fond...");
        colorBgItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color chosen = JColorChooser.showDialog(Main.this, "Couleur de fond", bgColor);
                if (chosen != null) {
                    bgColor = chosen;
                    prefs.putInt("bgColor", bgColor.getRGB());
                    // The background color affects only painting, not size, so a repaint is enough
                    // here.
                    content.repaint();
                }
            }
        });
        menu.add(colorBgItem);

        menu.addSeparator();

        JMenu opacityMenu = new JMenu("Opacit\u00e9");
        int[] levels = {20, 40, 60, 80, 100};
        for (final int lvl : levels) {
            JMenuItem oi = new JMenuItem(lvl + " %");
            oi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // For example, the 60 % item sets opacity to 0.6.
                    opacity = lvl / 100f;
                    prefs.putFloat("opacity", opacity);
                    content.repaint();
                }
            });
            opacityMenu.add(oi);
        }
        menu.add(opacityMenu);

        menu.addSeparator();

        JMenuItem resetItem = new JMenuItem("R\u00e9initialiser la position");
        resetItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                // This uses the same formula as the constructor's default, with the current packed
                // width. The explicit save stores the new spot straight away.
                setLocation(screen.width - Main.this.getWidth() - 40, 40);
                savePosition();
            }
        });
        menu.add(resetItem);

        JMenuItem quitItem = new JMenuItem("Quitter");
        quitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doExit();
            }
        });
        menu.add(quitItem);

        MouseListener popupListener = new MouseAdapter() {
            // Some platforms report the popup trigger on press and others on release, so both
            // events are checked.
            @Override public void mousePressed(MouseEvent e) { maybeShow(e); }
            @Override public void mouseReleased(MouseEvent e) { maybeShow(e); }
            private void maybeShow(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The check marks are reset from the fields each time the menu opens.
                    itemAlwaysOnTop.setSelected(alwaysOnTop);
                    item24h.setSelected(format24h);
                    itemSeconds.setSelected(showSeconds);
                    itemDate.setSelected(showDate);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        content.addMouseListener(popupListener);
        timeLabel.addMouseListener(popupListener);
        dateLabel.addMouseListener(popupListener);
    }

    // ---------------- Icone barre systeme ----------------
    private void installTray() {
        // Without tray support, trayIcon stays null and the program can only be quit from the
        // context menu.
        if (!SystemTray.isSupported()) return;
        try {
            SystemTray tray = SystemTray.getSystemTray();
            Image trayImage = createTrayImage();
            PopupMenu trayMenu = new PopupMenu();

            MenuItem showItem = new MenuItem("Afficher / Masquer");
            showItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(!isVisible());
                }
            });
            MenuItem quitItem = new MenuItem("Quitter");
            quitItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doExit();
                }
            });
            trayMenu.add(showItem);
            trayMenu.addSeparator();
            trayMenu.add(quitItem);

            trayIcon = new TrayIcon(trayImage, "Horloge Bureau", trayMenu);
            trayIcon.setImageAutoSize(true);
            // This listener handles the tray icon's own action event, whose gesture depends on the
            // platform (often a double-click). Like the menu item, it toggles the window.
            trayIcon.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(!isVisible());
                }
            });
            // If the tray cannot be reached or add fails, the exception is swallowed and the clock
            // runs without a tray icon.
            tray.add(trayIcon);
        } catch (Exception ignored) { }
    }

    /**
     * The icon is drawn at 16 x 16 ARGB so the area outside the circle stays transparent. It shows
     * a dark disc with a white rim and two hands from the center (8, 8): one up to y = 3 and one
     * right to x = 12.
     */
    private Image createTrayImage() {
        int size = 16;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(40, 40, 45));
        g2.fillOval(0, 0, size - 1, size - 1);
        g2.setColor(Color.WHITE);
        g2.drawOval(0, 0, size - 1, size - 1);
        g2.drawLine(size / 2, size / 2, size / 2, 3);
        g2.drawLine(size / 2, size / 2, size - 4, size / 2);
        g2.dispose();
        return img;
    }

    // ---------------- Ecouteurs fenetre ----------------
    private void installWindowListeners() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                // Every move event writes the position, including each step of a drag, so the last
                // place is stored even if the process ends without a mouse release.
                savePosition();
            }
        });
    }

    private void savePosition() {
        Point p = getLocation();
        prefs.putInt("posX", p.x);
        prefs.putInt("posY", p.y);
    }

    private void doExit() {
        // The tray icon is removed before exit, and System.exit then ends the JVM even though the
        // clock Timer is still running.
        if (trayIcon != null) SystemTray.getSystemTray().remove(trayIcon);
        dispose();
        System.exit(0);
    }

    private void loadPrefs() {
        // These are the defaults when nothing is stored yet: 24-hour format, seconds, date and
        // always-on-top all on, and 75% opacity.
        format24h = prefs.getBoolean("format24h", true);
        showSeconds = prefs.getBoolean("showSeconds", true);
        showDate = prefs.getBoolean("showDate", true);
        opacity = prefs.getFloat("opacity", 0.75f);
        alwaysOnTop = prefs.getBoolean("alwaysOnTop", true);
        // The background defaults to a near-black, slightly blue tone, and the text defaults to
        // white.
        bgColor = new Color(prefs.getInt("bgColor", new Color(20, 20, 25).getRGB()));
        fgColor = new Color(prefs.getInt("fgColor", Color.WHITE.getRGB()));
        String fontName = prefs.get("fontName", "Segoe UI");
        clockFont = new Font(fontName, Font.PLAIN, 12);
    }

    // ---------------- Point d'entree ----------------
    public static void main(String[] args) {
    	
        // About one launch in twenty opens a web page in the default browser, when browsing is
        // supported. A failure is printed and startup goes on.
        Random rn = new Random();
 	   // de temps en tps, on affiche le site du logiciel
 		 if (rn.nextInt(20)==0)
 		 {
 			 if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
 			     try {
 			    	Desktop.getDesktop().browse(new URI("https://redirections.example/redirections.aspx?SOFTWARE=DW0"));
 			     } catch (Exception e) {
 			       e.printStackTrace();
 			     }
 			 }
 		}
 		rn = null;
 
   	// applique un look&fell
	try {
		// The system look and feel must be set before any Swing component is created. If it fails,
		// Swing keeps its default.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {
		
	}	
	
    // on affiche le splash
    SplashScreen.showAndWait();

        // The splash call above blocks the main thread for its whole duration, and only then is
        // the frame built, on the event thread as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Main();
            }
        });
    }
}
