/*
 * Drives one MessageInbox over a stream that mixes malformed copies, an incoming request and the
 * reply to the messenger's own pending request, and checks both directions in a single pass.
 */
package calsalix

import calsalix.protocol.MessageTemplate._
import calsalix.protocol.messages._
import monix.eval.Task
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MessageInboxTest extends Harness {
  @Test def answersRequestsAndCompletesPendingOnes(): Unit = {
    val pending = messenger.request(inspect, InspectRequest.terse("x", 0)).runToFuture
    scheduler.tick()
    val List(ours) = out.sent.toList
    val theirs     = inspectMsg("y")
    val endpoints  = Endpoints.empty(log).handlesRequest(inspect)(_ => Task.now(found(false)))
    // One copy has an empty msgId and the other has {} content that lacks the request fields;
    // neither may draw a reply.
    val bad        = List(theirs.copy(header = theirs.header.copy(msgId = "")), inspectMsg("z").copy(content = raw("{}")))
    val incoming   = Observable.fromIterable(bad :+ theirs :+ InspectReply.toMessage(found(true), ours))
    new MessageInbox(incoming, messenger, endpoints, scheduler, log).processTask.runToFuture
    scheduler.tick()
    // Dropping our own request leaves only replies, and their parents must be the well-formed
    // incoming request alone.
    assertEquals(List(theirs.header), out.sent.toList.drop(1).flatMap(_.parentHeader.underlying))
    assertTrue(pending.value.exists(_.isSuccess))
  }
}
