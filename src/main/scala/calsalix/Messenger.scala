/*
 * Sends protocol messages to an observer and pairs requests with their replies. `request` builds
 * the message on the scheduler, stores its id with the expected reply type and callback in
 * `activeRequests`, and any endpoints in `activeEndpoints`, then emits it. The Task finishes only
 * when that stored callback is invoked, after which the reply content is decoded with the spec's
 * codec. `notify` emits without storing anything.
 */
package calsalix

import com.github.plokhotnyuk.jsoniter_scala.core.readFromArray
import calsalix.protocol.MessageTemplate._
import calsalix.protocol._
import calsalix.protocol.messages.KernelInterruptRequest
import monix.eval.Task
import monix.execution.{Ack, Callback, Cancelable}
import monix.reactive.Observer

import java.util.concurrent.TimeUnit
import scala.collection.concurrent.TrieMap
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.util.Try

final class Messenger(
    username: String,
    out: Observer[Message],
    logger: scribe.LoggerSupport
) {
  val connectionInfo: ConnectionInfo = ConnectionInfo(username)
  val activeRequests: TrieMap[String, (String, Callback[Throwable, Message])] = TrieMap.empty
  val activeEndpoints: TrieMap[String, Endpoints]                              = TrieMap.empty

  def send(msg: Message): Future[Ack] =
    out.onNext(msg)

  def request[T, R](
      spec: RequestSpecification[T, R],
      value: T,
      endpoints: Option[Endpoints] = None
  ): Task[(Message, R)] = {
    // Precondition checked eagerly, before any Task exists: it throws IllegalArgumentException if
    // the endpoints claim the reply's message type.
    endpoints.foreach(e =>
      require(
        !e.endpointsByMsgType.contains(spec.reply.msgType),
        "Request endpoints can't handle reply type of the request"
      )
    )
    val makeRequest = Task
      .create[Message] { (scheduler, cb) =>
        // Volatile because cancellation may run on another thread; it tells whether an interrupt
        // is needed.
        @volatile var sent = false
        val scheduled = scheduler.scheduleOnce(FiniteDuration(0, TimeUnit.SECONDS)) {
          val msg = spec.request.toMessage(value, parent = None, Map.empty)(connectionInfo)
          val msgId = msg.header.msgId

          require(msgId != null && msgId != "", "Unexpected request id is null or empty!")

          // Registered before emitting, so a fast reply always finds its entry.
          activeRequests.put(msgId, (spec.reply.msgType, cb))
          endpoints.foreach(activeEndpoints.put(msgId, _))

          sent = true
          out.onNext(msg)
        }
        // Cancelling a request that went out also asks the kernel to interrupt it
        Cancelable { () =>
          scheduled.cancel()
          if (sent)
            out.onNext(
              KernelInterruptRequest.toMessage((), parent = None, Map.empty)(connectionInfo)
            )
        }
      }
    // A decode failure fails the Task with the codec's exception.
    makeRequest.flatMap(
      msg =>
        Task
          .fromTry(Try(readFromArray(msg.content.value)(spec.reply.codec)))
          .map(reply => (msg, reply))
    )
  }

  /**
   * Completes on the observer's ack; no reply is awaited.
   */
  def notify[T](spec: NotificationSpecification[T], value: T): Task[Unit] =
    Task
      .fromFuture(send(spec.request.toMessage(value, parent = None, Map.empty)(connectionInfo)))
      .map(_ => ())
}
