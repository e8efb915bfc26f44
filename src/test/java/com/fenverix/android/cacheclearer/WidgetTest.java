/*
 * Checks the home-screen widget that CacheCleanerWidgetProvider fills. Each test installs two
 * apps, places one widget and then moves the main looper's clock to see when the cache text
 * changes. The total appears 500 ms after the last stats arrive. 3000000000 + 3500 bytes / 1024³ =
 * 2.794, which shows as 2.79GB.
 */
package com.fenverix.android.cacheclearer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenverix.android.cacheclearer.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidget() {
        app = RuntimeEnvironment.getApplication();
        Device.install("Maps", 3000000000L);
        Device.install("Notes", 3500);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(CacheCleanerWidgetProvider.class, R.layout.widget_layout);
    }

    private String cacheText() {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_cache_text)).getText().toString();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void placedWidgetShowsTheTotalHalfASecondAfterTheLastStats() {
        assertEquals("Cache：Calculating...", cacheText());
        // Runs only the work that is due now, such as stats callbacks. The text then stays
        // unchanged for 499 ms and changes on the next millisecond.
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(499);
        assertEquals("Cache：Calculating...", cacheText());
        idleFor(1);
        assertEquals("Cache：2.79GB", cacheText());
    }

    @Test
    public void refreshButtonRecountsTheDevice() {
        idleFor(500);
        Device.install("Maps", 4096);

        widgets.getViewFor(widgetId).findViewById(R.id.widget_refresh).performClick();
        // The refresh button sends a broadcast carrying this widget's id. After 500 ms the widget
        // shows 4096 + 3500 = 7596 bytes, or 7.42KB.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(widgetId, broadcast.getIntExtra("widget_id", -1));
        idleFor(500);

        assertEquals("Cache：7.42KB", cacheText());
    }

    @Test
    public void clearButtonOpensMainThatHandsItsTotalBack() {
        idleFor(500);
        widgets.getViewFor(widgetId).findViewById(R.id.widget_clear_all).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertEquals(widgetId, open.getIntExtra("widget_id", -1));

        ActivityController<Main> main = Robolectric.buildActivity(Main.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Device.install("Maps", 1);
        // Maps was cut to 1 byte before Main closed, yet the widget keeps 2.79GB. It shows the
        // total Main measured, and no recount follows in the next 500 ms.
        main.pause().stop().destroy();

        assertEquals("Cache：2.79GB", cacheText());
        idleFor(500);
        assertEquals("Cache：2.79GB", cacheText());
    }
}
