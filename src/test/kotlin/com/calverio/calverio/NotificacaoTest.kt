/*
 * Robolectric tests of the reminder screen and its daily work. Each test opens Notificacao through
 * the menu link, sets the picker, taps save or disable, and reads the unique work
 * appName_notification_work from WorkManager. The permission is granted through the application
 * shadow before opening, because saving without POST_NOTIFICATIONS is expected to request it
 * instead of scheduling.
 */
package com.calverio.calverio

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TimePicker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import com.calverio.calverio.work.NotifyWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificacaoTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One minute in milliseconds. Times are rounded down to whole minutes because the picker has
     * no seconds.
     */
    private val minute = 60_000L

    /** Opens the screen as the menu's Notificacao link does. */
    private fun openFromMenu(): ActivityController<Notificacao> {
        val intent = AppHost.intentFromMenu("file:///android_asset/www/Notificacao/index.html", Notificacao::class.java)
        return Robolectric.buildActivity(Notificacao::class.java, intent).setup()
    }

    private fun grantPermission() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun picker(screen: Notificacao) = screen.findViewById<TimePicker>(R.id.timePicker)

    /** Sets the picker to the clock time of [at] and taps save. */
    private fun saveAt(screen: Notificacao, at: Long) {
        // Calendar uses the default time zone, the same one the picker shows.
        val time = Calendar.getInstance().apply { timeInMillis = at }
        picker(screen).hour = time[Calendar.HOUR_OF_DAY]
        picker(screen).minute = time[Calendar.MINUTE]
        screen.findViewById<Button>(R.id.doneFab).performClick()
    }

    /**
     * Only ENQUEUED entries count, so cancelled or replaced work drops out; get() blocks until
     * WorkManager answers.
     */
    private fun scheduled(): List<WorkInfo> = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork("appName_notification_work").get().filter { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Integer division floors to the start of the current minute; for example, 125000 ms gives
     * 120000.
     */
    private fun thisMinute() = System.currentTimeMillis() / minute * minute

    private fun shown(screen: Notificacao, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun firstOpeningShows0630AndLaterTheSavedTime() {
        grantPermission()
        val first = openFromMenu().get()
        assertEquals(6, picker(first).hour)
        assertEquals(30, picker(first).minute)

        picker(first).hour = 21
        picker(first).minute = 15
        first.findViewById<Button>(R.id.doneFab).performClick()
        // Opening a second time has to show the saved time, so saving persists the time as well as
        // scheduling the work.
        val again = openFromMenu().get()
        assertEquals(21, picker(again).hour)
        assertEquals(15, picker(again).minute)
    }

    @Test
    fun savingSchedulesTheNextOccurrenceAndReplacesTheEarlierOne() {
        grantPermission()
        val screen = openFromMenu().get()
        // A minute ago has already passed today, so the next run is expected one day later.
        val passed = thisMinute() - minute
        saveAt(screen, passed)
        val first = scheduled().single()
        // Compared as doubles with 5 s of slack, because the scheduled time is computed from the
        // clock at the moment of saving.
        assertEquals((passed + TimeUnit.DAYS.toMillis(1)).toDouble(), first.nextScheduleTimeMillis.toDouble(), 5_000.0)
        assertTrue(shown(screen, R.id.Ativado))

        // Two minutes ahead is still today, so this run is due at that time with no day added.
        val later = thisMinute() + 2 * minute
        saveAt(screen, later)
        // single() fails if the first work were still enqueued, which proves it was replaced.
        val second = scheduled().single()
        assertNotEquals(first.id, second.id)
        assertEquals(later.toDouble(), second.nextScheduleTimeMillis.toDouble(), 5_000.0)
    }

    @Test
    fun disablingCancelsTheWork() {
        grantPermission()
        val screen = openFromMenu().get()
        saveAt(screen, thisMinute() + 2 * minute)
        screen.findViewById<Button>(R.id.btnDisableNotifications).performClick()
        // Disabling cancels the unique work, leaving no ENQUEUED entry, and swaps the status
        // views.
        assertTrue(scheduled().isEmpty())
        assertTrue(shown(screen, R.id.Desativado))
        assertTrue(!shown(screen, R.id.Ativado))
    }

    @Test
    fun scheduledWorkPostsTheNotificationThatOpensTheMenu() {
        grantPermission()
        saveAt(openFromMenu().get(), thisMinute() + 2 * minute)
        // The work's id is used to fetch its stored input, so the worker runs with exactly what
        // the screen put in.
        val id = scheduled().single().id.toString()
        // Room refuses queries on the main thread, which is the test's thread here.
        val input = Executors.newSingleThreadExecutor().submit<Data> {
            WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(id)!!.input
        }.get()

        // The test builder runs doWork directly, without waiting for the scheduled time.
        val result = TestListenableWorkerBuilder.from(context, NotifyWork::class.java).setInputData(input).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        // Looked up under id 0, so the stored input is expected to give id 0, or no id at all.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals(context.getString(R.string.notificacao_texto), shadowOf(notification).contentText)
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).contentTitle)
        // Sending the content intent starts MainActivity from the application context, so the
        // started intent is read from the application shadow.
        notification.contentIntent.send()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun savingWithoutThePermissionAsksForItInstead() {
        val screen = openFromMenu().get()
        val onOpening = shadowOf(screen).lastRequestedPermission
        screen.findViewById<Button>(R.id.doneFab).performClick()
        val onSaving = shadowOf(screen).lastRequestedPermission
        // A different request object than the one from opening shows that saving asked again.
        assertNotSame(onOpening, onSaving)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), onSaving.requestedPermissions)
        assertTrue(scheduled().isEmpty())
        assertTrue(shown(screen, R.id.Desativado))
    }

    @Test
    fun closingTheDeniedRequestDoesNotAskAgain() {
        val controller = openFromMenu()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        // A pause and resume, as closing the permission dialog causes, must leave the last request
        // unchanged, so resuming makes no new request.
        controller.pause().resume()
        assertSame(asked, shadowOf(controller.get()).lastRequestedPermission)
    }
}
