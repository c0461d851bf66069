/*
 * Takes a user code and role from the login form, saves them to the private preferences file
 * TordalioInfo, and schedules the worker SheduleTask through WorkManager to repeat every 15
 * minutes. It then opens MainActivity and finishes itself, so Back does not return to the form.
 */
package ir.tordalio.educationachivement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class LoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.login)!!.setOnClickListener {

            val editor = getSharedPreferences("TordalioInfo", Context.MODE_PRIVATE).edit()
            editor.putString("UserId", findViewById<EditText>(R.id.user_code)!!.text.toString())
            // A blank or non-numeric role, such as "abc", is stored as 0 rather than throwing.
            editor.putInt("Role", findViewById<EditText>(R.id.role)!!.text.toString().toIntOrNull() ?: 0)
            editor.apply()

            val request = PeriodicWorkRequest.Builder(SheduleTask::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(this).enqueue(request)

            startActivity(Intent(this, MainActivity::class.java))
            finish()

        }

    }

}
