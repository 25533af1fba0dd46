/*
 * Tests Messenger's sending side. A request goes out with its type and completes from a routed
 * reply, cancelling it sends an interrupt, and an undecodable reply fails it. Endpoints for the
 * reply type are refused, and notify writes its content.
 */
package calsalix

import calsalix.protocol.MessageTemplate._
import calsalix.protocol.messages._
import monix.eval.Task
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MessengerTest extends Harness {
  private val question = InspectRequest.terse("x", 0)

  @Test def requestSendsItsTypeAndReturnsTheReplyWithItsTypedContent(): Unit = {
    val pending = messenger.request(inspect, question).runToFuture
    scheduler.tick()
    val List(req) = out.sent.toList
    assertEquals(Some(question), InspectRequest.unapply(req))
    val reply = InspectReply.toMessage(InspectReply.error("E", "v", Nil), req)
    route(Endpoints.empty(log), reply)
    // The pending Task yields the raw reply message paired with its decoded content; an error
    // reply still completes it successfully.
    assertEquals(Some(reply -> InspectReply.error("E", "v", Nil)), pending.value.map(_.get))
  }

  @Test def cancellingAPendingRequestSendsAnInterrupt(): Unit = {
    val pending = messenger.request(inspect, question).runToFuture
    scheduler.tick()
    // Cancelling after the request went out leaves two sent messages: the request, then an
    // interrupt_request whose content reads as ().
    pending.cancel()
    scheduler.tick()
    val List(_, interrupt) = out.sent.toList
    assertEquals(Some(()), KernelInterruptRequest.unapply(interrupt))
  }

  @Test def replyContentThatFailsToDecodeFailsTheRequest(): Unit = {
    val pending = messenger.request(inspect, question).runToFuture
    scheduler.tick()
    val reply = InspectReply.toMessage(found(true), out.sent.head)
    // "maybe" is not a known status, so decoding fails and that failure reaches the pending
    // request.
    route(Endpoints.empty(log), reply.copy(content = raw("""{"status":"maybe"}""")))
    assertTrue(pending.value.exists(_.isFailure))
  }

  @Test def requestEndpointsForTheReplyTypeAreRefused(): Unit = {
    val replies = Endpoints.empty(log).handlesNotification(notification[InspectReply](InspectReply))(_ => Task.unit)
    // Per-request endpoints may not handle the reply type, and the check throws as soon as request
    // is called, before any Task runs.
    assertThrows(classOf[IllegalArgumentException], () => messenger.request(inspect, question, Some(replies)))
  }

  @Test def notifySendsTheNotificationContent(): Unit = {
    messenger.notify(notification[CommMsg](CommMsgRequest), CommMsg("c1", raw("""{"k":1}"""))).runToFuture
    scheduler.tick()
    assertEquals(List("""{"comm_id":"c1","data":{"k":1}}"""), out.sent.toList.map(m => text(m.content)))
    assertEquals("comm_msg", out.sent.head.header.msgType)
  }
}
