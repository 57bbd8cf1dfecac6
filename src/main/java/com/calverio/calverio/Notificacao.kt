package com.calverio.calverio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.content.SharedPreferences
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.calverio.calverio.databinding.ActivityNotificacaoBinding
import com.calverio.calverio.work.NotifyWork
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Lets the user pick a daily time and schedules one notification through WorkManager. All
 * scheduling uses the unique work name "appName_notification_work".
 */
class Notificacao : AppCompatActivity() {

    private lateinit var binding: ActivityNotificacaoBinding
    private lateinit var checkNotificationPermission: ActivityResultLauncher<String>
    private lateinit var sharedPreferences: SharedPreferences

    private var isPermission:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        // Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = ActivityNotificacaoBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // Check if the app is being opened for the first time after installation
        sharedPreferences = getPreferences(MODE_PRIVATE)
        // getPreferences is private to this activity. On the first run only the 6:30 default is
        // stored. The picker is not set here, but onResume loads the saved values into it.
        val isFirstTime = sharedPreferences.getBoolean("isFirstTime", true)
        if (isFirstTime) {
            // Store the default time
            val editor = sharedPreferences.edit()
            editor.putInt("hour", 6)
            editor.putInt("minute", 30)

            // Update the value of isFirstTime flag to false
            editor.putBoolean("isFirstTime", false)
            editor.apply()
        } else {
            // Get saved time
            val savedHour = sharedPreferences.getInt("hour", 6)
            val savedMinute = sharedPreferences.getInt("minute", 30)

            // Get current time
            val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val currentMinute = Calendar.getInstance().get(Calendar.MINUTE)

            // Check if saved time matches current time
            if (savedHour != currentHour || savedMinute != currentMinute) {
                // Saved time doesn't match current time, set current time
                binding.timePicker.hour = currentHour
                binding.timePicker.minute = currentMinute
            } else {
                // Saved time matches current time, set saved time
                binding.timePicker.hour = savedHour
                binding.timePicker.minute = savedMinute
            }

        }
        // Returning true consumes every touch event, so the picker ignores touch input.
        binding.timePicker.setOnTouchListener { view, event -> true }

        // Registers a callback with the activity result contract
        checkNotificationPermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                isPermission = isGranted
            }

        userInterface()
        checkPermission()

        binding.timePicker.setIs24HourView(true);
    }

    // checks the permission for the notification and responds based on the status; asks for it
    // only when ask is true
    private fun checkPermission(ask: Boolean = true) {
        // POST_NOTIFICATIONS needs a runtime grant only from API 33 (TIRAMISU). Below that it is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                isPermission = true
            } else {
                isPermission = false
                if (ask) checkNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            isPermission = true
        }
    }

    private fun userInterface(){

        binding.btnDisableNotifications.setOnClickListener {
            // This name must match the one in scheduleNotification, or the pending request is not
            // cancelled.
            WorkManager.getInstance(this).cancelUniqueWork("appName_notification_work")

            findViewById<TextView>(R.id.Desativado).visibility = View.VISIBLE
            findViewById<TextView>(R.id.Ativado).visibility = View.GONE

        }

        binding.doneFab.setOnClickListener {
            // On API 33+ without the grant, a tap asks for the permission again instead of
            // scheduling. Below 33 the flag is always true.
            if (isPermission){
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = binding.timePicker.hour
                calendar[Calendar.MINUTE] = binding.timePicker.minute
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0

                val editor = sharedPreferences.edit()
                editor.putInt("hour", binding.timePicker.hour)
                editor.putInt("minute", binding.timePicker.minute)
                editor.apply()

                 val data = Data.Builder()
                     .putInt("appName_notification_id",0)
                     .build()

                 val myTriggerDiff = calendar.timeInMillis - System.currentTimeMillis()
                 scheduleNotification(myTriggerDiff,data)

                findViewById<TextView>(R.id.Desativado).visibility = View.GONE
                findViewById<TextView>(R.id.Ativado).visibility = View.VISIBLE
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                checkNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // schedules a one-time notification at the time chosen in the picker
    private fun scheduleNotification(delay: Long, data: Data) {

        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = binding.timePicker.hour
        calendar[Calendar.MINUTE] = binding.timePicker.minute
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        // adjust the date if the time has already passed
        if (calendar.timeInMillis < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // The seconds and milliseconds are zeroed and the time is rolled forward a day if needed,
        // so the delay is never negative. Example: at 07:00 with the picker on 06:30, the target
        // is tomorrow at 06:30, a delay of 23.5 h (84,600,000 ms).
        val timeDifference = calendar.timeInMillis - System.currentTimeMillis()

        // create a one-time notification worker
        val notificationWork = OneTimeWorkRequest.Builder(NotifyWork::class.java)
            .setInitialDelay(timeDifference , TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()

        val instanceWorkManager = WorkManager.getInstance(this)

        // REPLACE keeps at most one pending request under this name. Each save drops the earlier
        // one.
        instanceWorkManager.beginUniqueWork("appName_notification_work",
            ExistingWorkPolicy.REPLACE, notificationWork).enqueue()

    }
    override fun onResume() {
        super.onResume()
        // The grant can change in system settings while the activity is away, so it is checked
        // again. The request is not shown again: closing its dialog resumes this activity.
        checkPermission(ask = false)

        // Get saved time
        val savedHour = sharedPreferences.getInt("hour",6)
        val savedMinute = sharedPreferences.getInt("minute", 30)

        // Get time shown in the picker
        val currentHour = binding.timePicker.hour
        val currentMinute = binding.timePicker.minute

        // Check if saved time matches the picker's time
        if (!(savedHour == currentHour && savedMinute == currentMinute)) {
            // Saved time doesn't match the picker, set saved time
            binding.timePicker.hour = savedHour
            binding.timePicker.minute = savedMinute
        }
    }

}
