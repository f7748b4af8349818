// Stands in for PayPal: its NVP API (express checkout and direct card payments) and the express-checkout
// approval page, where the buyer enters the details PayPal would return. A stand-in for tests and the demo.
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.security.SecureRandom
import java.time.YearMonth
import java.util.concurrent.{ConcurrentHashMap, Executors}
import scala.io.Source

class PaypalStub(port: Int) {
  private class Checkout(val amount: String, val returnUrl: String, val cancelUrl: String, val prefill: Map[String, String]) {
    var payerId: String = null // set when the buyer approves; guarded by this
    var details = Map.empty[String, String]
    var paid = false
  }
  /**
   * Checkouts stay in this map for the life of the process, unlike PayPal, whose express-checkout
   * tokens expire after three hours.
   */
  private val checkouts = new ConcurrentHashMap[String, Checkout]
  private val random = new SecureRandom

  // The page's fields, their labels, and the NVP names they come from and go back as.
  private val fields = Seq(("name", "Name", "PAYMENTREQUEST_0_SHIPTONAME"), ("street", "Street", "PAYMENTREQUEST_0_SHIPTOSTREET"),
    ("street2", "Street (line 2)", "PAYMENTREQUEST_0_SHIPTOSTREET2"), ("city", "City", "PAYMENTREQUEST_0_SHIPTOCITY"),
    ("zip", "Postal code", "PAYMENTREQUEST_0_SHIPTOZIP"), ("country", "Country code", "PAYMENTREQUEST_0_SHIPTOCOUNTRYCODE"),
    ("state", "State code", "PAYMENTREQUEST_0_SHIPTOSTATE"), ("email", "Email", "EMAIL"), ("phone", "Phone", "PHONENUM"))

  def start(): PaypalStub = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext("/nvp", handler(ex => if (ex.getRequestMethod == "POST") nvp(ex) else send(ex, 405, "text/plain", "POST only")))
    server.createContext("/approve", handler(approve))
    server.start()
    this
  }

  private def id(prefix: String, n: Int) =
    prefix + Seq.fill(n)("ABCDEFGHJKLMNPQRSTUVWXYZ0123456789"(random.nextInt(34))).mkString

  private def parse(s: String): Map[String, String] = if (s == null) Map.empty else
    s.split("&").filter(_.nonEmpty).map { p =>
      val kv = p.split("=", 2)
      URLDecoder.decode(kv(0), "UTF-8") -> (if (kv.length > 1) URLDecoder.decode(kv(1), "UTF-8") else "")
    }.toMap

  private def enc(s: String) = URLEncoder.encode(s, "UTF-8")
  private def esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  private def handler(f: HttpExchange => Unit) = new HttpHandler {
    def handle(ex: HttpExchange): Unit =
      try f(ex) catch { case e: Exception => send(ex, 500, "text/plain", "PayPal stand-in error: " + e) } finally ex.close()
  }

  private def send(ex: HttpExchange, status: Int, contentType: String, text: String): Unit = {
    val bytes = text.getBytes("UTF-8")
    ex.getResponseHeaders.set("Content-Type", contentType + "; charset=UTF-8")
    ex.sendResponseHeaders(status, bytes.length)
    ex.getResponseBody.write(bytes)
  }

  private def redirect(ex: HttpExchange, url: String, params: (String, String)*): Unit = {
    val sep = if (url.contains("?")) "&" else "?"
    ex.getResponseHeaders.set("Location", url + sep + params.map { case (k, v) => k + "=" + enc(v) }.mkString("&"))
    ex.sendResponseHeaders(302, -1)
  }

  private def success(values: (String, String)*) = ("ACK" -> "Success") +: values
  private def failure(code: String, message: String) =
    Seq("ACK" -> "Failure", "L_ERRORCODE0" -> code, "L_SHORTMESSAGE0" -> message, "L_LONGMESSAGE0" -> message)

  private def nvp(ex: HttpExchange): Unit = {
    val p = parse(Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString).withDefaultValue("")
    val answer =
      // Here the credentials only have to be present, whereas PayPal rejects calls whose user,
      // password or signature are wrong.
      if (Seq("USER", "PWD", "SIGNATURE").exists(p(_).isEmpty)) failure("10002", "Security header is not valid")
      else p("METHOD") match {
        case "SetExpressCheckout" =>
          if (Seq("PAYMENTREQUEST_0_AMT", "RETURNURL", "CANCELURL").exists(p(_).isEmpty))
            failure("10400", "PAYMENTREQUEST_0_AMT, RETURNURL and CANCELURL are required")
          else {
            val token = id("EC-", 17)
            val prefill = fields.map { case (f, _, k) => f -> p(k) }.toMap
            checkouts.put(token, new Checkout(p("PAYMENTREQUEST_0_AMT"), p("RETURNURL"), p("CANCELURL"), prefill))
            success("TOKEN" -> token)
          }
        case "GetExpressCheckoutDetails" => Option(checkouts.get(p("TOKEN"))) match {
          case None => failure("10410", "Invalid token")
          case Some(c) => c.synchronized {
            if (c.payerId == null) failure("10411", "The token was not approved by the buyer")
            else success(Seq("TOKEN" -> p("TOKEN"), "PAYERID" -> c.payerId, "PAYMENTREQUEST_0_AMT" -> c.amount) ++
              fields.map { case (f, _, k) => k -> c.details.getOrElse(f, "") }: _*)
          }
        }
        case "DoExpressCheckoutPayment" => Option(checkouts.get(p("TOKEN"))) match {
          case None => failure("10410", "Invalid token")
          case Some(c) => c.synchronized {
            if (c.payerId == null) failure("10485", "The token was not approved by the buyer")
            else if (c.payerId != p("PAYERID")) failure("10406", "The PayerID does not match the token")
            else if (c.paid) failure("10415", "A payment was already made for this token")
            else {
              c.paid = true
              val amount = if (p("PAYMENTREQUEST_0_AMT").nonEmpty) p("PAYMENTREQUEST_0_AMT") else c.amount
              success("TOKEN" -> p("TOKEN"), "PAYMENTINFO_0_TRANSACTIONID" -> id("", 17), "PAYMENTINFO_0_AMT" -> amount,
                "PAYMENTINFO_0_PAYMENTSTATUS" -> "Completed")
            }
          }
        }
        case "DoDirectPayment" =>
          val digits = p("ACCT").filter(_ != ' ')
          val exp = p("EXPDATE")
          if (p("AMT").isEmpty) failure("10400", "AMT is required")
          else if (!digits.matches("\\d{12,19}") || !luhn(digits)) failure("10759", "The card number is not valid")
          else if (!exp.matches("(0[1-9]|1[0-2])\\d{4}")) failure("10562", "The card expiration date is not valid")
          else if (YearMonth.of(exp.drop(2).toInt, exp.take(2).toInt).isBefore(YearMonth.now)) failure("10508", "The card has expired")
          else success("TRANSACTIONID" -> id("", 17), "AMT" -> p("AMT"))
        case other => failure("81002", "Unknown METHOD: " + other)
      }
    send(ex, 200, "text/plain", answer.map { case (k, v) => k + "=" + enc(v) }.mkString("&"))
  }

  private def luhn(digits: String) = digits.reverse.map(_.asDigit).zipWithIndex.map { case (d, i) =>
    if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d }.sum % 10 == 0

  private def approve(ex: HttpExchange): Unit = {
    val post = ex.getRequestMethod == "POST"
    val p = (parse(ex.getRequestURI.getRawQuery) ++
      (if (post) parse(Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString) else Map.empty)).withDefaultValue("")
    val token = p("token")
    Option(checkouts.get(token)) match {
      case None => send(ex, 404, "text/html", "<html><body><h1>PayPal stand-in</h1><p>Unknown token.</p></body></html>")
      case Some(c) if post && p("action") == "cancel" => redirect(ex, c.cancelUrl, "token" -> token)
      case Some(c) if post => c.synchronized {
        if (c.paid) send(ex, 409, "text/html", "<html><body><h1>PayPal stand-in</h1><p>Already paid.</p></body></html>")
        else {
          if (c.payerId == null) c.payerId = id("", 13)
          c.details = fields.map { case (f, _, _) => f -> p(f).trim }.toMap
          redirect(ex, c.returnUrl, "token" -> token, "PayerID" -> c.payerId)
        }
      }
      case Some(c) =>
        val values = c.synchronized(if (c.payerId != null) c.details else c.prefill)
        val inputs = fields.map { case (f, label, _) =>
          s"""<p><label>$label <input name="$f" value="${esc(values.getOrElse(f, ""))}"></label></p>""" }.mkString("\n")
        send(ex, 200, "text/html", s"""<html><head><title>PayPal stand-in</title></head><body>
          |<h1>PayPal stand-in: approve the payment</h1><p>Amount: ${esc(c.amount)} USD</p>
          |<form method="post" action="/approve"><input type="hidden" name="token" value="${esc(token)}">
          |$inputs
          |<p><button type="submit" name="action" value="pay">Pay</button>
          |<button type="submit" name="action" value="cancel">Cancel</button></p></form></body></html>""".stripMargin)
    }
  }
}
