/*
 * Polls a server for a user's new scores, absences and news as a WorkManager worker, and posts one
 * notification when any exist. doWork starts a Volley POST through getNewData, then blocks on a
 * one-count latch until the response listener, the error listener or the setup catch counts it
 * down. After that it always returns success. The response handler parses the counts into fields,
 * stores the current time under "StartWorker" when there is news, and uses createNotification on
 * Android O and later or showNotificationWithIcon below that.
 */
package ir.tordalio.educationachivement

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.shashank.sony.fancytoastlib.FancyToast

import org.json.JSONObject

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SheduleTask(c: Context,wp:WorkerParameters ) : Worker(c, wp) {

    /**
     * Holds "UserId" and "Role", which getParams reads when the request body is built.
     */
    val retrive_settings: SharedPreferences = applicationContext.getSharedPreferences("TordalioInfo", Context.MODE_PRIVATE)
    var user: String = ""
    var role: Int = 0

    /**
     * The three counts are summed into num_all, e.g. 2 scores, 1 absence and 0 news give 3, and
     * any total above 0 triggers a notification.
     */
    var num_absence: Int = 0
    var num_score: Int = 0
    var num_news: Int = 0
    var num_all: Int = 0

    var status: Boolean = false
    var description = ""
    /**
     * Each path through getNewData counts this down once, which releases the await in doWork.
     */
    val done = CountDownLatch(1)

    override fun doWork(): Result {

        this.getNewData()
        // Volley delivers its listeners on the main thread, so blocking this worker thread here
        // does not stop them from running.
        done.await()

        return Result.success()

    }

    /**
     * Builds the notification without a channel for pre-O devices and opens LoginActivity when
     * tapped.
     */
    fun showNotificationWithIcon(context: Context, title: String, description: String, idIcon: Int) {

        val resultPendingIntent = PendingIntent.getActivity(context, 0, Intent(context, LoginActivity::class.java), 0)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, "Notification24430003")

        builder.setContentIntent(resultPendingIntent)
        builder.setSmallIcon(idIcon)
        builder.setContentTitle(title)
        builder.priority = Notification.PRIORITY_DEFAULT
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(description))
        builder.setContentText(description)
        builder.setAutoCancel(true)
        // The fixed id makes each new notification replace the earlier one.
        notificationManager.notify(23330001, builder.build())
    }

    fun getNewData() {

        try {

            val responseStringHandler = Response.Listener<String> { response ->

                try {
                    val jsonObject =
                        JSONObject(response)                        //  ساخت جیسون از متن پاسخ سرور

                    // The server sends the numbers as strings, so a non-numeric value throws and
                    // ends parsing at that line.
                    num_score = jsonObject.getString("num_score").toInt()
                    num_absence = jsonObject.getString("num_absence").toInt()
                    description = jsonObject.getString("body")
                    num_news = jsonObject.getString("num_news").toInt()
                    // Only the exact text "true", in any case, gives true, and because status is
                    // parsed last, a failure on any earlier field leaves it unset.
                    status = jsonObject.getString("status").toBoolean()
                }catch (e:Exception){
                    // status stays false, so the error toast below is shown.
                }
                // Runs even after a parse failure, using whatever fields were set before the
                // exception.
                num_all = num_score + num_absence + num_news
                // Turns each literal backslash-n pair from the body into a real line break.
                description = description.replace("\\n","\n")

                // A true status with a total of zero shows nothing, but the latch is still
                // released below.
                if (status && num_all > 0) {

                    val piref = applicationContext.getSharedPreferences("StartWorker", Context.MODE_PRIVATE)
                    val editor = piref.edit()
                    // Clear removes every other key in "StartWorker" before the time is stored, in
                    // minutes since the epoch.
                    editor.clear()
                    editor.putLong("StartTime",TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()))
                    editor.apply()

                    // Android O and later need a channel, which createNotification registers.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        createNotification("اطلاعات جدید از سامانه پیشرفت تحصیلی:", description)
                    }else{
                        showNotificationWithIcon(applicationContext, "اطلاعات جدید از سامانه پیشرفت تحصیلی:", description, R.drawable.ic_check_circle_black_24dp)
                    }

                }
                else if (!status){
                    FancyToast.makeText(applicationContext, " خطا-اطلاعات وارد شده صحیح نیست", FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show()
                }
                // Reached on every branch of the response, so doWork never stays blocked after a
                // reply.
                done.countDown()

            }

            val responseErrorHandler = Response.ErrorListener { error ->

                FancyToast.makeText(applicationContext, "خطا در اتصال به سرور/لطفا اتصال اینترنت خود را بررسی کنید", FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show()
                // Called once Volley gives up, after the timeout and its retries.
                done.countDown()

            }


            // A "serverURL" system property overrides the default endpoint.
            val serverURL: String = System.getProperty("serverURL", "https://edu-app.example/app/data/appdata")

            val stringRequest = object : StringRequest(com.android.volley.Request.Method.POST, serverURL, responseStringHandler, responseErrorHandler) {

                // Volley calls this when it encodes the POST body, so the stored user and role are
                // read at send time, not when the request is created.
                override fun getParams(): MutableMap<String, String> {

                    user = retrive_settings.getString("UserId", "").toString()
                    role = retrive_settings.getInt("Role", 0)

                    val params = HashMap<String, String>()
                    params["usrcode"] = user
                    params["role"] = role.toString()

                    return params

                }
            }

            val queue = Volley.newRequestQueue(applicationContext)
            // Stops this run's queue once the request finishes, whether it succeeded or failed.
            queue.addRequestFinishedListener<String> { queue.stop() }
            // Uses a 3000 ms timeout with Volley's default retry count and backoff multiplier.
            stringRequest.retryPolicy = DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest)

        }catch (e:Exception){
            // Only catches errors while the request is being set up, because the listeners run
            // later, outside this try.
            Toast.makeText(applicationContext,e.message,Toast.LENGTH_LONG).show()
            done.countDown()

        }

    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "AchivementStudents"
            val description = "edu-app.example"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The id "1001" must match the channel used by the builder in createNotification.
            val channel = NotificationChannel("1001", name, importance)
            channel.description = description
            val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    private fun createNotification(title: String, text: String) {

        createNotificationChannel()
        val resultIntent = Intent(applicationContext, MainActivity::class.java)
        // Starts MainActivity as the root of a fresh task and clears any existing one.
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, resultIntent, 0)
        val icon = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_check_circle_black_24dp)

        val builder = NotificationCompat
            .Builder(applicationContext, "1001")
            .setSmallIcon(R.drawable.ic_check_circle_black_24dp)
            .setLargeIcon(icon)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(description))
            .setContentText(text)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        // The fixed id 2002 makes a later notification replace the previous one.
        notificationManagerCompat.notify(2002, builder)

    }

}
