package com.melviro;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Borderless window that shows a logo image for a fixed time before the clock starts.
 */
public class SplashScreen extends JWindow {

    private static final int DURATION_MS = 3000; // duree affichage en ms

    private SplashScreen() {
        // URL pour avoir le chemin du Jar ou IDE depuis lequel le programme tourne
        URL imgUrl = this.getClass().getResource("/Images/LOGOEuropeSoftwares.jpg");
        // A missing image leaves the window unpacked with zero width, which showAndWait uses to
        // skip showing it.
        if (imgUrl == null) {
            // si l'image est absente, on ne montre pas la fenetre
            return; // cree une fenetre vide
        }
        ImageIcon icon = new ImageIcon(imgUrl);
        JLabel imgLabel = new JLabel(icon);
        imgLabel.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
        setContentPane(imgLabel);
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }

    /**
     * Affiche le splash et bloque (doit etre appele avant la fenetre principale).
     */
    public static void showAndWait() {
        // One-element array so the Runnable can hand the window created on the event thread back
        // to this thread.
        final SplashScreen[] ref = new SplashScreen[1];
        try {
            // This must be called off the event thread, since invokeAndWait refuses to run there.
            // The sleep below then keeps this thread, not the UI, blocked.
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ref[0] = new SplashScreen();
                    if (ref[0].getWidth() > 0) {
                        ref[0].setVisible(true);
                    }
                }
            });
        } catch (Exception ex) {
            return; // pas de splash si erreur
        }
        try {
            // The caller blocks for the full duration even when no image was shown.
            Thread.sleep(DURATION_MS);
        } catch (InterruptedException e) {
            // ignore
        }
        // on ferme
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Runs even if the window was never shown, so it is always disposed.
                ref[0].setVisible(false);

                ref[0].dispose();
            }
        });
        // petit delai pour laisser se repeindre
        try { Thread.sleep(80); } catch (InterruptedException ignored) {}
    }
}
