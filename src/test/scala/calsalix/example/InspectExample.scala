/*
 * Runs a client and a kernel in one process. Each is a Messenger with a MessageRouter reading the
 * other's pipe, and every message is printed as JSON, followed by the client's decoded inspect
 * reply. The kernel answers inspect requests itself, reporting found when the cursor lies within
 * the code and returning the code as text/plain. The client blocks for up to ten seconds on the
 * reply.
 */
package calsalix.example

import java.nio.charset.StandardCharsets.UTF_8

import calsalix._
import calsalix.protocol.Message
import calsalix.protocol.messages.{InspectReply, InspectRequest}
import com.github.plokhotnyuk.jsoniter_scala.core.{readFromArray, writeToArray}
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.{Observable, Observer}
import monix.reactive.subjects.ConcurrentSubject

import scala.concurrent.duration._

/**
 * A client asks a kernel to inspect code at a cursor position, over two in-memory pipes that
 * carry each message as JSON bytes. Arguments: code and cursor position.
 */
object InspectExample {
  implicit val scheduler: Scheduler = Scheduler.global
  private val logger                = scribe.Logger("calsalix.example")

  /**
   * Messages are encoded to JSON bytes on write and decoded on read, so the Message codec is
   * exercised both ways. The replay subject keeps bytes sent before the reader subscribes.
   */
  private def pipe(name: String): (Observer[Message], Observable[Message]) = {
    val bytes = ConcurrentSubject.replay[Array[Byte]]
    val out = Observer.contramap(bytes) { (msg: Message) =>
      val json = writeToArray(msg)
      println(s"$name: ${new String(json, UTF_8)}")
      json
    }
    (out, bytes.map(readFromArray[Message](_)))
  }

  def main(args: Array[String]): Unit = {
    val code      = args.headOption.getOrElse("print(xs)")
    // With no second argument the cursor sits at the end of the code; for print(xs) that is
    // position 9.
    val cursorPos = args.lift(1).fold(code.length)(_.toInt)
    val inspect   = request[InspectRequest, InspectReply](InspectRequest, InspectReply)

    val (toClient, clientIn) = pipe("kernel -> client")
    val (toKernel, kernelIn) = pipe("client -> kernel")

    val kernel = new Messenger("kernel", toClient, logger)
    val kernelEndpoints = Endpoints.empty(logger).handlesRequest(inspect) { req =>
      // For print(xs) at 9, 0 <= 9 <= 9 holds and found is true; a position of 10 or -1 gives
      // false.
      val found = req.cursorPos >= 0 && req.cursorPos <= req.code.length
      // The string codec writes the code as a quoted JSON string, which is the form a MimeBundle
      // value takes.
      val text  = new RawJson(writeToArray(req.code)(BaseCodecs.stringCodec))
      Task.now(InspectReply.ok(found, new RawJson("{}".getBytes(UTF_8)), Map("text/plain" -> text)))
    }
    // Both routers start in the background before the request is sent, so the reply can be routed
    // back to the pending request.
    new MessageRouter(kernelIn, kernel, kernelEndpoints, scheduler, logger).processTask.runAsyncAndForget

    val client = new Messenger("client", toKernel, logger)
    new MessageRouter(clientIn, client, Endpoints.empty(logger), scheduler, logger).processTask.runAsyncAndForget

    val (_, reply) = client.request(inspect, InspectRequest.detailed(code, cursorPos)).runSyncUnsafe(10.seconds)
    reply match {
      case InspectReply.Success(found, _, data) =>
        val bundle = data.map { case (mime, json) => s"$mime -> ${new String(json.value, UTF_8)}" }
        println(s"typed reply: Success(found = $found, data = ${bundle.mkString(", ")})")
      case other => println(s"typed reply: $other")
    }
  }
}
