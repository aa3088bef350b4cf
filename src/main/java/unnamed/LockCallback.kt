package unnamed

/** Outcome callback (ok, reason) for the pre-lock safety check, local session commands and session end. */
fun interface LockCallback { fun onResult(allowed: Boolean, reason: String) }
