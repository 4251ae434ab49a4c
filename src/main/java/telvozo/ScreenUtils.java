package telvozo;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return the rectangle that all screens together cover
     */
    public static Rectangle getScreenBounds() {
        // a negative size counts as no rectangle, so the first add takes the screen as it is
        final Rectangle bounds = new Rectangle(0, 0, -1, -1);
        for (final GraphicsDevice device : GraphicsEnvironment
                .getLocalGraphicsEnvironment().getScreenDevices()) {
            // Bounds are in desktop coordinates, so a screen left of or above the main one adds a
            // negative x or y.
            bounds.add(device.getDefaultConfiguration().getBounds());
        }
        return bounds;
    }
}
