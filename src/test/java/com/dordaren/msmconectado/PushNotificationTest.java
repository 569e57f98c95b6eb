/*
 * Checks what GcmIntentService posts for a push message: the icon, title, text and priority, the
 * screen a tap opens and any extra action. These are chosen from the message's categoria and nivel
 * extras. Each test builds a RECEIVE intent with message() and hands it to deliver(). deliver()
 * sends it through the broadcast receiver, runs the started service's onHandleIntent on a worker
 * thread and then runs the main looper. The test then reads the one notification slot, MESSAGE_ID,
 * from the shadow NotificationManager. Within a test, later deliveries land in that same shadow,
 * so they show up as replacements.
 */
package com.dordaren.msmconectado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.hacer.AlertasActivity;
import com.dordaren.msmconectado.hacer.MainTurnosOnlineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A push message as the push service hands it to the app: a RECEIVE broadcast to the manifest's
 * GcmBroadcastReceiver, which starts GcmIntentService; the service's work then runs on a worker
 * thread, as an IntentService runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Shadow of the application's NotificationManager; it records every posted notification so
     * tests can count them and read them back by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Starts the local server and the URL encoding before the service can read its server
        // setting.
        PhoneRun.server();
        notifications = shadowOf((NotificationManager) PhoneRun.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent message(String titulo, String contenido, String categoria, String nivel, String id) {
        // The category set to the package name matches the receiver's filter for RECEIVE
        // broadcasts. The extras are the fields the service reads.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PhoneRun.app().getPackageName())
                .putExtra("titulo", titulo).putExtra("contenido", contenido).putExtra("nivel", nivel).putExtra("id", id);
        // categoria is left off entirely when null, so a test can send a message with no category
        // at all rather than an empty one.
        return categoria == null ? push : push.putExtra("categoria", categoria);
    }

    /**
     * Delivers the message and runs the service it starts. The service first waits 5 x 5 s (the
     * "GCM Demo" loop); the test cuts each wait short by interrupting the worker while it sleeps.
     */
    private void deliver(Intent push) throws Exception {
        PhoneRun.app().sendBroadcast(push);
        // Running the looper delivers the broadcast, so the receiver's service start is recorded
        // on the application shadow before it is read below.
        PhoneRun.idle();
        final Intent started = shadowOf(PhoneRun.app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // create() sets the service up but does not run its work; onHandleIntent is called
        // directly on the worker below.
        final GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        // The work runs off the main thread, as an IntentService runs it, so anything the service
        // posts back reaches the main looper as it would on a device.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(started);
            }
        }, "GcmIntentService");
        worker.start();
        // Spins until the worker ends, interrupting it each time it is seen in a timed wait. Each
        // of the service's 5 s sleeps therefore ends almost at once.
        while (worker.isAlive()) {
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                worker.interrupt();
            }
            Thread.yield();
        }
        // Runs anything the service posted to the main looper before the test reads the
        // notifications.
        PhoneRun.idle();
    }

    /**
     * A shadow PendingIntent keeps the intent it was made from, which shows the screen and extras
     * a tap would open.
     */
    private static Intent opens(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void roadAlertPostsOneNotificationThatOpensTheMapOnTheAlert() throws Exception {
        // The HTML content must come back as plain text with its tags removed. trim() allows for
        // whitespace left by the conversion.
        deliver(message("Corte total en Belgrano y Mitre", "<p>Belgrano cortada entre Mitre y <b>Sarmiento</b>.</p>",
                "alertas-viales", "Alto", "181"));

        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(GcmIntentService.MESSAGE_ID);
        assertEquals(R.drawable.ic_alerta_blue_vial_critico, shown.getSmallIcon().getResId());
        assertEquals("Corte total en Belgrano y Mitre", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Belgrano cortada entre Mitre y Sarmiento.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        // Level "Alto" on a road alert gives PRIORITY_MAX.
        assertEquals(Notification.PRIORITY_MAX, shown.priority);
        // The tap opens the map on this alert's id, "181", with layer "todas".
        Intent map = opens(shown.contentIntent);
        assertEquals(BuscarActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("181", map.getStringExtra("id"));
        assertEquals("todas", map.getStringExtra("capa"));
    }

    @Test
    public void categoryAndLevelPickIconPriorityTargetAndTheTurnosAction() throws Exception {
        deliver(message("Vacunación", "Vacunatorios abiertos.", "alertas-de-salud", "Medio", "184"));
        Notification shown = notifications.getNotification(GcmIntentService.MESSAGE_ID);
        assertEquals(R.drawable.ic_alerta_blue_salud, shown.getSmallIcon().getResId());
        // Level "Medio" gives PRIORITY_DEFAULT. A health alert opens AlertasActivity and has no
        // action buttons.
        assertEquals(Notification.PRIORITY_DEFAULT, shown.priority);
        assertEquals(AlertasActivity.class.getName(), opens(shown.contentIntent).getComponent().getClassName());
        assertNull(shown.actions);

        deliver(message("Tormentas", "Alerta roja.", "alertas-climaticas", "Alto", "182"));
        shown = notifications.getNotification(GcmIntentService.MESSAGE_ID);
        // Every message is posted under the same MESSAGE_ID, so the climate alert replaces the
        // health one and the count stays at one.
        assertEquals(1, notifications.size());
        assertEquals(R.drawable.ic_alerta_blue_meteorologico_critico, shown.getSmallIcon().getResId());
        assertEquals(AlertasActivity.class.getName(), opens(shown.contentIntent).getComponent().getClassName());

        deliver(message("Tu turno", "Mañana 9 hs.", "alertas-turnos-online", "Bajo", "9"));
        shown = notifications.getNotification(GcmIntentService.MESSAGE_ID);
        // Appointment messages share the health icon and target. They are the only category here
        // given an action, "MIS TURNOS", which opens MainTurnosOnlineActivity with action
        // "turnos_online".
        assertEquals(R.drawable.ic_alerta_blue_salud, shown.getSmallIcon().getResId());
        assertEquals(AlertasActivity.class.getName(), opens(shown.contentIntent).getComponent().getClassName());
        assertEquals(1, shown.actions.length);
        assertEquals("MIS TURNOS", shown.actions[0].title.toString());
        Intent turnos = opens(shown.actions[0].actionIntent);
        assertEquals(MainTurnosOnlineActivity.class.getName(), turnos.getComponent().getClassName());
        assertEquals("turnos_online", turnos.getAction());
    }

    @Test
    public void aSecondRoadAlertOpensTheMapOnItsOwnId() throws Exception {
        deliver(message("Corte en Belgrano", "Corte total.", "alertas-viales", "Alto", "181"));
        deliver(message("Obra en Sarmiento", "Media calzada.", "alertas-viales", "Bajo", "185"));
        // Both alerts share one notification id. The tap must carry the newer alert's id, "185",
        // not the older "181", so the pending intent reflects the latest message's extras.
        assertEquals("185", opens(notifications.getNotification(GcmIntentService.MESSAGE_ID).contentIntent).getStringExtra("id"));
    }

    @Test
    public void aMessageOfAnotherCategoryPostsWithTheAppIcon() throws Exception {
        deliver(message("Corte de agua", "Sin agua hasta las 18 hs.", "alertas-servicios", "Bajo", "190"));
        Notification shown = notifications.getNotification(GcmIntentService.MESSAGE_ID);
        // An unrecognised category still posts, but with the launcher icon and no content intent,
        // so tapping it opens nothing.
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        assertNull(shown.contentIntent);
    }

    @Test
    public void aMessageWithoutCategoryOrOfAnotherTypePostsNothing() throws Exception {
        // Without categoria nothing is posted, even at level "Alto".
        deliver(message("Sin categoría", "Texto.", null, "Alto", "1"));
        assertEquals(0, notifications.size());

        // A message_type of "deleted_messages" stops the notification even for a road alert
        // category.
        deliver(message("Borrados", "Texto.", "alertas-viales", "Alto", "181").putExtra("message_type", "deleted_messages"));
        assertEquals(0, notifications.size());
    }
}
