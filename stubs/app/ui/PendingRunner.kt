// Stand-in for a UI library's holder of one pending action.
package ui

class PendingRunner {
    var pending: Runnable? = null
}
