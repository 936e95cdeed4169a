// Stand-in for androidx.appcompat's AlertDialog, which Maven Central does not serve:
// its Builder is the platform's, so setView(view).show() gives a platform dialog.
package androidx.appcompat.app

import android.content.Context

class AlertDialog {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
