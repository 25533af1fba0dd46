package calsalix

import calsalix.protocol._
import monix.eval.Task
import monix.execution.{CancelableFuture, Scheduler}
import monix.reactive.Observable

import scala.collection.concurrent.TrieMap
import scala.util.control.NonFatal

final class MessageInbox(
    in: Observable[Message],
    messenger: Messenger,
    endpoints: Endpoints,
    scheduler: Scheduler,
    logger: scribe.LoggerSupport
) {
  private val activeRequests: TrieMap[String, CancelableFuture[Either[Unit, Message]]] =
    TrieMap.empty

  private def handle(msg: Message): Task[Either[Unit, Message]] = {
    val msgType = msg.header.msgType
    // A reply to one of our own pending requests completes its callback
    msg.parentHeader.underlying.flatMap(head => messenger.activeRequests.get(head.msgId)) match {
      // A reply of another type to a pending request falls through to the endpoints.
      case Some((replyMsgType, callback)) if replyMsgType == msgType =>
        Task.eval {
          msg.parentHeader.underlying.foreach(h => messenger.activeRequests.remove(h.msgId))
          callback.onSuccess(msg)
          Left(())
        }
      case _ =>
        val msgId = msg.header.msgId
        // This throws before a Task exists; processTask defers handle, so only this message fails.
        require(
          msgId != null && msgId != "",
          s"Unexpected reply id is null or empty! ($msg)"
        )
        endpoints.endpointsByMsgType.get(msgType) match {
          case Some(endpoint) =>
            val handlerTask       = endpoint.handler(msg, messenger.connectionInfo)
            val cancelableFuture  = handlerTask.runToFuture(scheduler)
            // An entry leaves once its future completes, and a repeated msgId replaces the earlier one.
            activeRequests.put(msgId, cancelableFuture)
            cancelableFuture.onComplete(_ => activeRequests.remove(msgId, cancelableFuture))(scheduler)
            Task.fromFuture(cancelableFuture)
          case None =>
            Task.eval {
              logger.warn(s"Missing handler for $msgType")
              Left(())
            }
        }
    }
  }

  def awaitRunningTasks: Task[Unit] = {
    // Each future is materialized, so a handler failure neither fails nor ends this wait.
    val futures = activeRequests.values.map(fut => Task.fromFuture(fut).materialize)
    Task.sequence(futures).map(_ => ())
  }

  /**
   * Each message's task is started but not awaited, so handlers run concurrently.
   */
  def processTask: Task[Unit] = in.foreachL { msg =>
    Task.defer(handle(msg))
      .map {
        case Left(())        => ()
        case Right(response) => messenger.send(response)
      }
      .onErrorRecover {
        case NonFatal(e) =>
          logger.error("Unhandled error", e)
          ()
      }
      .runToFuture(scheduler)
    ()
  }

}
