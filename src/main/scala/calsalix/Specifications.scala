/*
 * Pairs message templates into request or notification specifications. request[Req, Rep] or
 * notification[Req] fixes the types, and apply with one template or two picks the kind.
 */
package calsalix

import calsalix.protocol._

sealed trait EndpointHeader[Request, Reply] {
  def apply(
      request: MessageTemplate[_, Request],
      reply: MessageTemplate[_, Reply]
  ): RequestSpecification[Request, Reply] =
    new RequestSpecification(request, reply)

  def apply(
      request: MessageTemplate[_, Request]
  ): NotificationSpecification[Request] =
    new NotificationSpecification(request)
}

final class RequestSpecification[Request, Reply](
    val request: MessageTemplate[_, Request],
    val reply: MessageTemplate[_, Reply]
)

final class NotificationSpecification[Request](
    val request: MessageTemplate[_, Request]
)

object request {
  def apply[Request, Reply] = new EndpointHeader[Request, Reply] {}
}

object notification {
  /**
   * Reply is fixed to Unit, but both apply overloads remain callable.
   */
  def apply[Request] = new EndpointHeader[Request, Unit] {}
}
