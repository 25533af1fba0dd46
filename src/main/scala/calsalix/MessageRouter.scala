package calsalix

import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import calsalix.protocol._

import scala.collection.concurrent.TrieMap
import scala.util.control.NonFatal
import scribe.LoggerSupport

final class MessageRouter(
    in: Observable[Message],
    messenger: Messenger,
    globalEndpoints: Endpoints,
    scheduler: Scheduler,
    logger: LoggerSupport
) {

  /**
   * Keyed by the incoming message id; a handler leaves once it completes. awaitRunningTasks waits
   * on whatever is stored here.
   */
  private val activeRequests =
    TrieMap.empty[String, monix.execution.CancelableFuture[Either[Unit, Message]]]
  private def handle(msg: Message): Task[Either[Unit, Message]]  = {
    val msgType      = msg.header.msgType
    val parentHeader = msg.parentHeader.underlying

    //////////////////////////////////////////
    // Try to fetch a one-time wire handler //
    //////////////////////////////////////////
    val handleCallback = parentHeader.flatMap { h =>
      messenger.activeRequests.get(h.msgId)
    } match {
      // A callback is used only when the reply type matches the type it was registered for.
      // Otherwise the message falls through to the endpoints.
      case Some((expectedType, handler)) if expectedType == msgType =>
        Some(handler)
      case _                                                        =>
        None
    }

    ///////////////////////////////////////////////
    // If one-time handler exists, use it solely //
    ///////////////////////////////////////////////
    handleCallback match {
      case Some(callback) =>
        Task.eval {
          parentHeader.foreach(h => messenger.activeRequests.remove(h.msgId))
          callback.onSuccess(msg)
          // Left, so a message consumed by a callback never gets a reply.
          Left(())
        }

      case None =>
        ////////////////////////
        // Fetch all handlers //
        ////////////////////////
        val endpoints = parentHeader
          .flatMap(h => messenger.activeEndpoints.get(h.msgId))
          .getOrElse(globalEndpoints)

        ////////////////////////////////////
        // Find suitable handler and call //
        ////////////////////////////////////
        val msgId = msg.header.msgId
        // msgId is the activeRequests key. This throws synchronously; processTask defers handle, so
        // only this message fails.
        require(
          msgId != null && msgId != "",
          s"Unexpected reply id is null or empty! ($msg)"
        )
        endpoints.endpointsByMsgType
          .get(msgType) match {
          case Some(endpoint) =>
            val handlerTask = endpoint.handler(msg, messenger.connectionInfo)

            // Keep track of the running handler in activeRequests
            val cancelable = handlerTask.runToFuture(scheduler)
            // A repeated msgId overwrites the earlier entry.
            activeRequests.put(msgId, cancelable)
            cancelable.onComplete(_ => activeRequests.remove(msgId, cancelable))(scheduler)
            Task.fromFuture(cancelable)

          case None =>
            Task.eval {
              logger.warn(s"Missing handler for $msgType")
              Left(())
            }
        }

    }
  }

  def awaitRunningTasks: Task[Unit] = {
    // Waits for all active requests, ignoring their failures
    Task
      .sequence(
        activeRequests.values.map(fut => Task.fromFuture(fut).materialize)
      )
      .map(_ => ())
  }

  def processTask: Task[Unit] =
    // Each message is started and not awaited, so handlers run concurrently and replies can go out
    // in a different order.
    in.foreachL { msg =>
        Task.defer(handle(msg))
          .map {
            case Left(())        => ()
            case Right(response) => messenger.send(response)
          }
          .onErrorRecover {
            case NonFatal(e) =>
              logger.error(
                "Unhandled error", // do we want to swallow this?
                e
              )
          }
          .runToFuture(scheduler)
        ()
      }
}
