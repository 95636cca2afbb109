// Stand-ins for a UI library's activity result: the result, and its delivery to a registration.
package ui

import android.content.Intent
import screen.ResultRegistration

class ResultRequest(val resultCode: Int, val data: Intent?)

class ResultDelivery(private val request: ResultRequest, private val registration: ResultRegistration) : Runnable {
    override fun run() = registration.callback.onResult(request.resultCode, request.data)
}
