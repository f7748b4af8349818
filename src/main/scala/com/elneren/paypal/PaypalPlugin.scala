/*
 * Talks to PayPal's NVP API. Each call posts URL-encoded name=value pairs, with the credentials
 * and API version added first, to the configured endpoint, and parses the reply the same way. A
 * reply whose ACK is neither Success nor SuccessWithWarning throws PaymentException, so callers
 * only get accepted replies. Express checkout starts with a token, sends the buyer to the approval
 * URL with it, and completes with the token and the payer id. doDirectPayment charges a card in
 * one call.
 */
package com.elneren.paypal

import java.net.{HttpURLConnection, URL, URLDecoder, URLEncoder}
import scala.io.Source
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import com.pj.bean.{Address, Money, PaymentAuthorization, PaymentException}
import com.elneren.service.CardPayment

/**
 * A parsed reply; attr answers null for a name the reply lacks.
 */
class NvpResult(values: Map[String, String]) {
  def attr(name: String): String = values.getOrElse(name, null)
}

/** PayPal's NVP API over HTTP: express checkout, and direct card payments. */
@Component
class PaypalPlugin {
  @Value("${paypal.endpoint}") private var endpoint: String = _
  @Value("${paypal.approvalUrl}") private var approvalUrl: String = _
  @Value("${paypal.user}") private var user: String = _
  @Value("${paypal.password}") private var password: String = _
  @Value("${paypal.signature}") private var signature: String = _

  def getId = "paypal"

  /**
   * Pairs with a null value are dropped before encoding, so an absent email or second street line
   * is simply not sent.
   */
  private def call(method: String, params: (String, String)*): NvpResult = {
    val body = (Seq("METHOD" -> method, "VERSION" -> "98", "USER" -> user, "PWD" -> password, "SIGNATURE" -> signature) ++ params)
      .filter(_._2 != null).map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    // One connection per call. The body is written before getInputStream, which sends the request
    // and reads the answer.
    val c = new URL(endpoint).openConnection.asInstanceOf[HttpURLConnection]
    c.setRequestMethod("POST")
    c.setDoOutput(true)
    c.getOutputStream.write(body.getBytes("UTF-8"))
    val answer = Source.fromInputStream(c.getInputStream, "UTF-8").mkString
    // Pairs without '=' are skipped. The split with limit 2 keeps any '=' inside a value, e.g.
    // 'A=b=c' gives A -> 'b=c'.
    val values = answer.split("&").filter(_.contains("=")).map { p =>
      val Array(k, v) = p.split("=", 2)
      k -> URLDecoder.decode(v, "UTF-8")
    }.toMap
    // A reply with no ACK reads as empty and fails. The exception carries the first long error
    // message, or the ACK itself when there is none.
    val ack = values.getOrElse("ACK", "")
    if (ack != "Success" && ack != "SuccessWithWarning") throw new PaymentException(values.getOrElse("L_LONGMESSAGE0", ack))
    new NvpResult(values)
  }

  /**
   * A null address adds no fields. The state is the region's code when the address has a region,
   * else its free-text regionName.
   */
  private def shipTo(a: Address) = if (a == null) Nil else Seq(
    "PAYMENTREQUEST_0_SHIPTONAME" -> (a.firstName + " " + a.lastName),
    "PAYMENTREQUEST_0_SHIPTOSTREET" -> a.addressLine1,
    "PAYMENTREQUEST_0_SHIPTOSTREET2" -> a.addressLine2,
    "PAYMENTREQUEST_0_SHIPTOCITY" -> a.city,
    "PAYMENTREQUEST_0_SHIPTOSTATE" -> (if (a.region == null) a.regionName else a.region.getCode),
    "PAYMENTREQUEST_0_SHIPTOZIP" -> a.postalCode,
    "PAYMENTREQUEST_0_SHIPTOCOUNTRYCODE" -> a.country.getCode)

  /** Answers the token the buyer approves on PayPal's page. */
  def startExpressCheckout(amount: Money, returnUrl: String, cancelUrl: String, email: Option[String], address: Option[Address]) =
    // Currency is fixed to USD and the action to Sale; a None email becomes null and call drops
    // it.
    call("SetExpressCheckout", Seq("PAYMENTREQUEST_0_AMT" -> amount.toString, "PAYMENTREQUEST_0_CURRENCYCODE" -> "USD",
      "PAYMENTREQUEST_0_PAYMENTACTION" -> "Sale", "RETURNURL" -> returnUrl, "CANCELURL" -> cancelUrl,
      "EMAIL" -> email.orNull) ++ shipTo(address.orNull): _*).attr("TOKEN")

  /**
   * Appends the URL-encoded token to the end of the configured approval URL.
   */
  def getExpressCheckoutUrl(token: String) = approvalUrl + URLEncoder.encode(token, "UTF-8")

  /**
   * Returns the whole reply; callers read its fields with attr.
   */
  def getExpressCheckoutDetails(token: String) = call("GetExpressCheckoutDetails", "TOKEN" -> token)

  def doExpressCheckout(token: String, payerId: String, amount: Money, externalId: String, shipping: Address) =
    // externalId is sent as the invoice number, tying the payment to the order's external_id.
    call("DoExpressCheckoutPayment", Seq("TOKEN" -> token, "PAYERID" -> payerId, "PAYMENTREQUEST_0_AMT" -> amount.toString,
      "PAYMENTREQUEST_0_CURRENCYCODE" -> "USD", "PAYMENTREQUEST_0_PAYMENTACTION" -> "Sale",
      "PAYMENTREQUEST_0_INVNUM" -> externalId) ++ shipTo(shipping): _*)

  /** Charges a card; a declined card throws PaymentException. */
  def doDirectPayment(p: CardPayment, externalId: String, billing: Address): PaymentAuthorization = {
    // EXPDATE is the zero-padded month followed by the four-digit year, e.g. month 3 becomes 03
    // before the year.
    call("DoDirectPayment", "PAYMENTACTION" -> "Sale", "AMT" -> p.amount.toString, "CURRENCYCODE" -> "USD", "ACCT" -> p.number,
      "CVV2" -> p.code, "EXPDATE" -> "%02d%04d".format(p.exprMonth, p.exprYear), "FIRSTNAME" -> billing.firstName,
      "LASTNAME" -> billing.lastName, "STREET" -> billing.addressLine1, "CITY" -> billing.city, "ZIP" -> billing.postalCode,
      "COUNTRYCODE" -> billing.country.getCode, "INVNUM" -> externalId)
    // Built only after call returns, so a declined card never yields an authorization. The amount
    // is the one requested, not one read from the reply.
    val auth = new PaymentAuthorization
    auth.externalId = externalId
    auth.amount = p.amount
    auth.paymentPluginId = getId
    auth
  }
}
