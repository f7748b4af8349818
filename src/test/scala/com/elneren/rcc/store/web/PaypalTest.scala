package com.elneren.rcc.store.web

import java.net.{HttpURLConnection, URL, URLEncoder}
import org.junit.Test
import org.junit.Assert._
import Shop._

class PaypalTest {
  /** The buyer approves on the stand-in's page: answers the return path it redirects to. */
  def approve(approvalUrl: String, fields: (String, String)*) = {
    val c = new URL(s"http://localhost:${Web.paypalPort}/approve").openConnection.asInstanceOf[HttpURLConnection]
    c.setInstanceFollowRedirects(false)
    c.setRequestMethod("POST")
    c.setDoOutput(true)
    // The token is the text after token= in the approval URL; for example,
    // ".../approve?token=EC-ABC" gives "EC-ABC".
    val form = ("token" -> approvalUrl.split("token=")(1)) +: fields
    c.getOutputStream.write(form.map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&").getBytes)
    c.getHeaderField("Location").replaceFirst("^https?://[^/]+", "")
  }
  def buyer(country: String, state: String, email: String) = Seq("name" -> "Ann Lee", "street" -> "2 Bay St", "city" -> "Ottawa",
    "zip" -> "K1A", "country" -> country, "state" -> state, "email" -> email, "phone" -> "6")
  /** A card checkout with type pp, up to PayPal's approval page. */
  def ppStart(email: String, b: Web.Browser = cart(1 -> 1), address: Seq[(String, String)] = Nil) = {
    info(b, email, ("cardType" -> "pp") +: address: _*)
    b.get("/checkout/shipping")
    // Submitting with type pp does not charge anything; it redirects to a page that links on to
    // PayPal.
    assertEquals("/paypal/explain-express-payment", b.post("/checkout/submit").getRedirectedUrl)
    has(b.page("/paypal/explain-express-payment"), "href=\"/paypal/start-express-payment\"")
    val r = b.get("/paypal/start-express-payment")
    assertTrue(r.getRedirectedUrl.startsWith(s"http://localhost:${Web.paypalPort}/approve?token="))
    (b, r.getRedirectedUrl)
  }
  /**
   * This returns the count as a string, such as "0", for the orders placed under this email.
   */
  def orders(email: String) = one(s"SELECT count(*) FROM orders o JOIN visitor v ON o.visitor_id = v.id WHERE v.email = '$email'")

  @Test def payByPaypalAtCheckout() {
    val (b, url) = ppStart("p1@x.test")
    val back = approve(url, buyer("US", "IL", "p1@x.test"): _*)
    assertTrue(back.startsWith("/paypal/express-payment/return?token="))
    // 12.50 + 7.00 shipping + 1.22 tax (6.25% of 19.50 = 1.21875) = 20.72.
    has(b.get(back).getContentAsString, "Thank you for your order", "$20.72")
    // The shipping address is the info form's "1 Main", not the buyer's "2 Bay St" from PayPal.
    assertEquals("20.72 PENDING paypal 1 Main", one("SELECT o.grand_total||' '||p.status||' '||p.plugin_id||' '||a.line1 " +
      "FROM orders o JOIN visitor v ON o.visitor_id = v.id JOIN payment p ON p.order_id = o.id " +
      "JOIN address a ON a.id = o.shipping_address_id WHERE v.email = 'p1@x.test'"))
    assertFalse(b.page("/checkout").contains("p1@x.test"))
  }

  @Test def tokenNeverApprovedIsRefused() {
    val (b, url) = ppStart("p2@x.test")
    val r = b.get("/paypal/express-payment/return?token=" + url.split("token=")(1) + "&PayerID=X")
    assertEquals("/checkout/shipping", r.getRedirectedUrl)
    has(b.follow(r).getContentAsString, "could not be completed: The token was not approved")
    // A refused token leaves neither an order nor a visitor row.
    assertEquals("0", orders("p2@x.test"))
    assertEquals("0", one("SELECT count(*) FROM visitor WHERE email = 'p2@x.test'"))
  }

  @Test def expressCheckoutFromCart() {
    val b = cart(1 -> 1)
    // No info form is filled; the address comes only from the buyer fields posted to the approval
    // page.
    val back = approve(b.get("/paypal/start-express-checkout").getRedirectedUrl, buyer("CA", "ON", "x1@x.test"): _*)
    val page = b.get(back).getContentAsString
    // Ontario 13% of (12.50 + 15.00) = 3.575 -> 3.58
    has(page, "Ann Lee", "Ontario", "Canada Post", "price\">$15.00", "tax\">$3.58", "total\">$31.08")
    // The return path is split into token and PayerID, which the express-checkout submit and
    // update-shipping routes take as path segments.
    val Array(token, payer) = back.split("token=")(1).split("&PayerID=")
    has(page, s"/paypal/express-checkout/submit/$token/$payer", "/paypal/express-checkout/" + token + "\"")
    has(b.post(s"/paypal/express-checkout/update-shipping/$token/$payer", "shippingPluginId" -> "canada").getContentAsString,
      "Canada Post", "total\">$31.08")
    has(b.post(s"/paypal/express-checkout/submit/$token/$payer").getContentAsString, "Thank you for your order", "$31.08")
    assertEquals("1", orders("x1@x.test"))
    assertFalse(b.page("/checkout").contains("x1@x.test"))
  }

  @Test def expressCheckoutCountryAndStateCodes() {
    val b = cart(9 -> 1)
    val url = b.get("/paypal/start-express-checkout").getRedirectedUrl
    // A free-text state is accepted for a country without regions, and it gets no tax.
    has(b.page(approve(url, buyer("IE", "Co. Cork", "x2@x.test"): _*)), "Co. Cork", "tax\">$0.00")
    val r = b.get(approve(url, buyer("ZZ", "ON", "x2@x.test"): _*))
    has(b.follow(r).getContentAsString, "Sorry, something went wrong")
    // nothing ships a hammer to Ireland: back to the cart with a warning
    val h = cart(1 -> 1)
    val n = h.get(approve(h.get("/paypal/start-express-checkout").getRedirectedUrl, buyer("IE", "Co. Cork", "x3@x.test"): _*))
    // In the express flow the undeliverable address sends the visitor back to /cart, not
    // /checkout.
    assertEquals("/cart", n.getRedirectedUrl)
    has(h.follow(n).getContentAsString, "No shipping method can deliver to this address")
  }

  @Test def aCustomerWithAStateAddressPaysForAnAddressWithoutOne() {
    // The same customer pays three ways for an Irish address: card checkout, pp checkout, then
    // express checkout.
    val c = stateCustomer(9 -> 1)
    info(c, "c@x.test", ireland: _*)
    c.get("/checkout/shipping")
    has(c.post("/checkout/submit").getContentAsString, "Thank you for your order")
    val (b, url) = ppStart("c@x.test", stateCustomer(9 -> 1), ireland)
    // Blank PayPal details still complete the order, because in this flow the address was already
    // given on the info form.
    has(b.get(approve(url)).getContentAsString, "Thank you for your order")
    val x = stateCustomer(9 -> 1)
    val back = approve(x.get("/paypal/start-express-checkout").getRedirectedUrl, buyer("IE", "Co. Cork", "c@x.test"): _*)
    x.get(back)
    val Array(token, payer) = back.split("token=")(1).split("&PayerID=")
    has(x.post(s"/paypal/express-checkout/submit/$token/$payer").getContentAsString, "Thank you for your order")
  }
}
