// Stand-in for androidx.appcompat's AppCompatActivity, which Maven Central does not serve:
// the platform Activity under the name the app's screens extend.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
