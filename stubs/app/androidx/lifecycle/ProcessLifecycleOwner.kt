// Stand-in for AndroidX's process lifecycle owner, whose real class keeps these members private:
// startedCounter counts started activities, resumedCounter resumed ones; pauseSent and stopSent say
// those events were sent; registry is its lifecycle (AndroidX's own LifecycleRegistry).
package androidx.lifecycle

class ProcessLifecycleOwner : LifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = false
    var stopSent = false
    val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = registry
}
