/*
 * Tests MessageRouter through the Harness: replies to request endpoints, which incoming messages
 * produce nothing, waiting on handlers that are still running, and how a pending request's reply
 * and child messages reach it. Each test routes a fixed list of messages and then reads what the
 * Harness observer sent and what the logger recorded.
 */
package calsalix

import calsalix.protocol.MessageTemplate._
import calsalix.protocol.messages._
import monix.eval.Task
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Promise
import scala.util.Success

class MessageRouterTest extends Harness {
  /**
   * Builds endpoints whose inspect handler fails for code "boom" and otherwise returns the given
   * reply. The reply is passed by name, so it is evaluated again on each call.
   */
  private def failsOnBoom(reply: => Task[InspectReply]) =
    Endpoints.empty(log).handlesRequest(inspect) { req =>
      if (req.code == "boom") Task.raiseError(new RuntimeException("boom")) else reply
    }

  @Test def requestEndpointReplyGoesBackWithRequestAsParent(): Unit = {
    val endpoints = Endpoints.empty(log).handlesRequest(inspect)(req => Task.now(found(req.code == "x")))
    // Metadata set on the request is expected back on the reply unchanged.
    val req       = InspectRequest.toMessage(InspectRequest.terse("x", 0), None, Map("trace" -> raw("7")))
    route(endpoints, req)
    val List(reply) = out.sent.toList
    assertEquals(Some(req.header), reply.parentHeader.underlying)
    assertEquals(List("trace" -> "7"), reply.metadata.toList.map { case (k, v) => k -> text(v) })
    // found is true only because the request's code is "x".
    assertEquals(Some(true), InspectReply.unapply(reply).collect { case InspectReply.Success(f, _, _) => f })
  }

  @Test def notificationsUnhandledTypesBadMessagesAndFailedHandlersSendNothingAndRoutingGoesOn(): Unit = {
    var notified = List.empty[String]
    val endpoints = failsOnBoom(Task.now(found(true)))
      .handlesNotification(notification[CommMsg](CommMsgRequest))(m => Task { notified ::= m.commId })
    val ok = inspectMsg("x")
    route(
      endpoints,
      CommMsgRequest.toMessage(CommMsg("c1", raw("{}")), None, Map.empty),
      CommCloseRequest.toMessage(CommClose("c1", raw("{}")), None, Map.empty),
      inspectMsg("boom"),
      ok.copy(header = ok.header.copy(msgId = "")),
      inspectMsg("y").copy(content = raw("{}")),
      ok
    )
    assertEquals(List("c1"), notified)
    assertEquals(List(ok.header), out.sent.toList.flatMap(_.parentHeader.underlying))
    // Of the six messages, comm_close has no handler and draws a warning. The three errors match
    // the failing "boom" handler and the two malformed copies, while comm_msg and ok go through.
    assertEquals(List("WARN Missing handler for comm_close") ++ List.fill(3)("ERROR Unhandled error"), log.lines.toList)
  }

  @Test def awaitRunningTasksWaitsPastAFailedHandler(): Unit = {
    val running = Promise[InspectReply]()
    def withId(id: String, msg: protocol.Message) = msg.copy(header = msg.header.copy(msgId = id))
    // Message a fails at once while b waits on an unfinished promise, so awaitRunningTasks has to
    // stay pending until b completes, despite a's failure.
    val router  = route(failsOnBoom(Task.fromFuture(running.future)), withId("a", inspectMsg("boom")), withId("b", inspectMsg("x")))
    val waiting = router.awaitRunningTasks.runToFuture
    scheduler.tick()
    assertFalse(waiting.isCompleted)
    running.success(found(true))
    scheduler.tick()
    assertEquals(Some(Success(())), waiting.value)
  }

  @Test def pendingRequestTakesOnlyItsReplyAndItsEndpointsItsOtherMessages(): Unit = {
    var handled = List.empty[String]
    def comms(name: String) = Endpoints.empty(log)
      .handlesNotification(notification[CommMsg](CommMsgRequest))(m => Task { handled ::= s"$name ${m.commId}" })
    // Endpoints passed to request handle messages whose parent is this request; all other messages
    // fall to the router's own endpoints.
    val pending = messenger.request(inspect, InspectRequest.terse("x", 0), Some(comms("request"))).runToFuture
    scheduler.tick()
    val List(req) = out.sent.toList
    route(
      comms("global"),
      CommMsgRequest.toMessage(CommMsg("child", raw("{}")), req),
      CommMsgRequest.toMessage(CommMsg("other", raw("{}")), None, Map.empty)
    )
    assertEquals(List("request child", "global other"), handled.reverse)
    // Child messages alone leave the request pending; the reply routed next completes it.
    assertFalse(pending.isCompleted)
    route(comms("global"), InspectReply.toMessage(found(true), req))
    assertTrue(pending.value.exists(_.isSuccess))
  }
}
