/*
 * Builds an immutable registry of message handlers keyed by message type. Each registration
 * returns a new Endpoints with the endpoint prepended and fails if that type is already
 * registered. At dispatch time, a request endpoint decodes the message, runs its handler and
 * returns Right with a reply built from the incoming message. A notification endpoint runs its
 * handler and returns Left.
 */
package calsalix

import calsalix.protocol._
import monix.eval.Task
import scribe.LoggerSupport

sealed trait MessageEndpoint {
  def isOneWay: Boolean
  def msgType: String
  def handler: MessageHandler
}

final class RequestEndpoint[Request, Reply](
    specification: RequestSpecification[Request, Reply],
    requestHandler: EndpointHandler[Request, Reply]
) extends MessageEndpoint {

  override def isOneWay: Boolean = false

  override def msgType: String = specification.request.msgType

  override def handler: MessageHandler =
    (msg, info) => {
      // The template's extractor decodes the message; if it does not match, this val pattern
      // throws a MatchError inside the handler call.
      val specification.request(req) = msg
      requestHandler(req)
        .map(
          replyToSend =>
            Right(specification.reply.toMessage(replyToSend, msg)(info))
        )
    }
}

final class NotificationEndpoint[Request](
    specification: NotificationSpecification[Request],
    notificationHandler: EndpointHandler[Request, Unit]
) extends MessageEndpoint {

  override def isOneWay: Boolean = true

  override def msgType: String = specification.request.msgType

  override def handler: MessageHandler =
    (msg, info) => {
      val specification.request(req) = msg
      // Same as requestHandler, but doesn't require a reply
      notificationHandler(req).map(Left(_))
    }
}

object Endpoints {
  def empty(logger: LoggerSupport): Endpoints =
    new Endpoints(Nil, logger)
}

final class Endpoints private (
    private val endpoints: List[MessageEndpoint],
    logger: LoggerSupport
) {

  /**
   * This map is rebuilt on each call, and handles rejects duplicates, so no key collapses.
   */
  def endpointsByMsgType: Map[String, MessageEndpoint] =
    endpoints.map(e => e.msgType -> e).toMap

  def handlesNotification[Request](
      spec: NotificationSpecification[Request]
  )(f: Request => Task[Unit]): Endpoints =
    handles(
      new NotificationEndpoint(spec, new EndpointHandler[Request, Unit](f))
    )

  def handlesRequest[Request, Reply](
      spec: RequestSpecification[Request, Reply]
  )(f: Request => Task[Reply]): Endpoints =
    handles(
      new RequestEndpoint(spec, new EndpointHandler[Request, Reply](f))
    )

  private def handles(endpoint: MessageEndpoint) = {
    val duplicate = endpoints.find(_.msgType == endpoint.msgType)
    // The message is by-name, so duplicate.get runs only when a duplicate exists.
    require(
      duplicate.isEmpty,
      s"Duplicate endpoint handler for message type ${duplicate.get.msgType}"
    )
    new Endpoints(endpoint :: endpoints, logger)
  }

}
