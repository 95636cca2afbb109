// Stand-in for AndroidX Lifecycle's event enum (under this build's name): the events the process
// lifecycle sends when the app goes to the background.
package androidx.lifecycle

enum class m_2 { ON_PAUSE, ON_STOP }
