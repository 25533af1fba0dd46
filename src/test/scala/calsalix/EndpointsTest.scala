/*
 * Checks that Endpoints refuses a second handler for a message type it already handles, even when
 * the second one is a notification rather than a request.
 */
package calsalix

import calsalix.protocol.messages.InspectRequest
import monix.eval.Task
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EndpointsTest extends Harness {
  @Test def aSecondEndpointForAHandledTypeIsRefused(): Unit = {
    val once = Endpoints.empty(log).handlesRequest(inspect)(_ => Task.now(found(true)))
    val refused = assertThrows(
      classOf[IllegalArgumentException],
      () => once.handlesNotification(notification[InspectRequest](InspectRequest))(_ => Task.unit)
    )
    // The error message names the type that clashes.
    assertTrue(refused.getMessage.contains("inspect_request"))
  }
}
