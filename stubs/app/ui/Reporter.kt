// Stand-in for a UI library's reporter: report sends its message to the log under its tag.
package ui

import android.util.Log

class Reporter(val tag: String, val message: String) {
    companion object {
        fun report(reporter: Reporter) {
            Log.i(reporter.tag, reporter.message)
        }
    }
}
