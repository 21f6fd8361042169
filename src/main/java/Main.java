/*
 * Starts the game in a 640 x 360 Swing window that drives the static state of the Game class. main
 * first installs MicroEmulator's Java SE device through startDevice so that lcdui images and
 * graphics work, then calls Game.start. It then builds a panel whose painting goes to Game.paint
 * through an lcdui graphics wrapper, and feeds input into Game.touchX, Game.touchY and
 * Game.keyFlags. A 50 ms Swing timer calls Game.update and then asks for a repaint, all on the
 * event dispatch thread.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The start: a 640 x 360 window. Mouse presses and keys feed Game; a timer ticks Game.update and
 * repaints through Game.paint.
 */
public final class Main implements Constants {

  private Main() {
  }

  /** The key bit of a key code, 0 for keys the game does not use. */
  static int keyBit(int keyCode) {
    // Arrow keys map to the direction bits, Enter to KEY_FIRE and Escape to KEY_BACK. Any other
    // code gives 0, so OR-ing it into Game.keyFlags changes nothing.
    switch (keyCode) {
      case KeyEvent.VK_DOWN:
        return KEY_DOWN;
      case KeyEvent.VK_UP:
        return KEY_UP;
      case KeyEvent.VK_RIGHT:
        return KEY_RIGHT;
      case KeyEvent.VK_LEFT:
        return KEY_LEFT;
      case KeyEvent.VK_ENTER:
        return KEY_FIRE;
      case KeyEvent.VK_ESCAPE:
        return KEY_BACK;
      default:
        return 0;
    }
  }

  /**
   * Sets up the device that lcdui's images and graphics draw through: MicroEmulator's default
   * Java SE device, with its display, fonts and input.
   */
  static void startDevice() {
    // The context gives the device its own display, font manager and input method. There is no
    // emulator display component because painting is done by the panel built in main.
    EmulatorContext context = new EmulatorContext() {
      private final DeviceDisplay display = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();
      private final InputMethod input = new J2SEInputMethod();

      @Override
      public DisplayComponent getDisplayComponent() {
        return null;
      }

      @Override
      public InputMethod getDeviceInputMethod() {
        return input;
      }

      @Override
      public DeviceDisplay getDeviceDisplay() {
        return display;
      }

      @Override
      public FontManager getDeviceFontManager() {
        return fonts;
      }

      @Override
      public InputStream getResourceAsStream(String name) {
        // Main is in the default package, so resource names resolve from the classpath root.
        return Main.class.getResourceAsStream(name);
      }

      @Override
      public boolean platformRequest(String url) {
        // Every platform request is refused.
        return false;
      }
    };
    // init must get the context before DeviceFactory.setDevice publishes the device. startDevice
    // has to run before any lcdui Image or Graphics is made, which is why main and the test driver
    // call it first.
    J2SEDevice device = new J2SEDevice();
    device.init(context);
    DeviceFactory.setDevice(device);
  }

  public static void main(String[] args) {
    // The UI is built on the event dispatch thread, and the timer below fires there too, so
    // update, paint and the input listeners never run at the same time.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        startDevice();
        Game.start();
        final JPanel panel = new JPanel() {
          @Override
          protected void paintComponent(Graphics graphics) {
            // Each paint wraps Swing's Graphics2D in a J2SEDisplayGraphics so that Game.paint can
            // draw with the lcdui API.
            Game.paint(new J2SEDisplayGraphics((Graphics2D) graphics, null));
          }
        };
        // With pack below, the preferred size makes the panel's inside exactly the 640 x 360 area
        // that Game draws in.
        panel.setPreferredSize(new Dimension(640, 360));
        panel.addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent event) {
            // Only the press position is stored. Release and drag are not reported, and a later
            // press overwrites an earlier one.
            Game.touchX = event.getX();
            Game.touchY = event.getY();
          }
        });
        // Keys are taken whichever component of the window has the focus.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
            new KeyEventDispatcher() {
              @Override
              public boolean dispatchKeyEvent(KeyEvent event) {
                // Only presses are recorded. They are OR-ed into keyFlags, so two keys pressed
                // within one tick both arrive. Returning false lets the event go on to its normal
                // target.
                if (event.getID() == KeyEvent.KEY_PRESSED) {
                  Game.keyFlags |= keyBit(event.getKeyCode());
                }
                return false;
              }
            });
        JFrame frame = new JFrame(Game.getText(TEXT_TITLE));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);
        frame.add(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Every 50 ms, about 20 ticks a second, Game.update runs and a repaint is queued. The
        // repaint runs later, so the paint shows the state after the update.
        new Timer(50, new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            Game.update();
            panel.repaint();
          }
        }).start();
      }
    });
  }
}
