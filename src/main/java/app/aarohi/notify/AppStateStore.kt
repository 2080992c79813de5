/*
 * Holds the foreground flag that JS reports through AarohiAppState.setForegroundActive, so the push
 * service and the receivers can read it. Kept in memory only: a new process starts in the
 * background, so a flag left true by a process that died cannot suppress later pushes.
 */
package app.aarohi.notify

import android.content.Context

object AppStateStore {
  @Volatile private var foreground = false

  fun setForeground(context: Context, active: Boolean) {
    foreground = active
  }

  fun isForeground(context: Context): Boolean = foreground
}
