package app.ccid

import elronia.info.BackgroundSignService
import helper.ServerHelper

/**
 * Background work of [BackgroundSignService]: no token is at hand, so the session gets the
 * token_unavailable result, the history records it as failed, and the service stops.
 */
class SignResultTask(
  private val sessionId: String,
  private val service: BackgroundSignService,
  private val certName: String,
  private val hostName: String,
  private val appName: String,
  private val website: String,
  private val auditJson: String,
  private val startId: Int
) : Runnable {
  override fun run() {
    service.postResult(sessionId, certName)
    ServerHelper.reportRejected(service, sessionId, "token_unavailable", auditJson, "failed", hostName, appName, website, certName)
    service.stopSelf(startId)
  }
}
