/*
 * Wraps a Task-returning function as a typed handler and declares the raw handler shape.
 */
package calsalix

import calsalix.protocol._
import monix.eval.Task

final class EndpointHandler[-T, +R](f: T => Task[R]) {
  def apply(t: T): Task[R] = f(t)
}

// Raw message handler
trait MessageHandler {
  def apply(
      msg: Message,
      info: ConnectionInfo
  ): Task[Either[Unit, Message]]
}
