/*
 * Empty activity that the login screen opens after saving the user's details.
 */
package ir.tordalio.educationachivement

import android.app.Activity

class MainActivity : Activity()
