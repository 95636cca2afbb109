package handlers

/** A task that answers the reply it is invoked with; its return value is not used. */
typealias ResultHandler = (Any?) -> Any?
