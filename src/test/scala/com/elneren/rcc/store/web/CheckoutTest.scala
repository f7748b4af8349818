/*
 * Drives checkout end to end through Web.Browser sessions set up by the Shop helpers: the info
 * form, the shipping page with its prices and tax, submitting, account creation and a declined
 * card. Most tests fill a cart, post the info form, open /checkout/shipping before submitting,
 * then check the page text and rows read back with SQL. The expected totals are worked from item
 * price, coupon, shipping price and regional tax rate, so changing those in the demo data changes
 * these strings.
 */
package com.elneren.rcc.store.web

import org.junit.Test
import org.junit.Assert._

import Shop._

class CheckoutTest {
  @Test def infoShowsErrors() {
    // Every field here is wrong in its own way: the emails differ, the city is empty, month 0 is
    // out of range, and the passwords differ. Each one must produce its own message in the same
    // response.
    val r = info(cart(1 -> 1), "e1@x.test", "emailConfirm" -> "e2@x.test", "billingAddress.city" -> "", "cardExprMonth" -> "0",
      "createAccount" -> "true", "password" -> "a", "passwordConfirm" -> "b")
    has(r.getContentAsString, "The emails do not match", "Required",
      "Not a valid value", "The passwords do not match")
  }

  @Test def shippingPage() {
    val b = cart(1 -> 2)
    b.post("/coupon", "code" -> "SAVE5")
    info(b, "s1@x.test")
    // Illinois 6.25% of 25.00 + 7.00; the discount is not taxed
    val us = b.page("/checkout/shipping")
    // 6.25% of 32.00 is 2.00, so the total is 25.00 - 5.00 + 7.00 + 2.00 = 29.00.
    has(us, "US Ground", "price\">$7.00", "tax\">$2.00", "total\">$29.00")
    // Only the domestic method is offered for a US address.
    assertFalse(us.contains("Canada Post"))
    // Choosing the same plugin again through update-shipping must re-render the page with the
    // total unchanged.
    has(b.post("/checkout/update-shipping", "shippingPluginId" -> "domestic").getContentAsString, "US Ground", "total\">$29.00")
    val g = cart(9 -> 1)
    info(g, "s2@x.test")
    val p = g.page("/checkout/shipping")
    // Shipping costs nothing here, so tax is on the 25.00 item alone: 6.25% of 25.00 = 1.5625,
    // shown as 1.56, for a total of 26.56.
    has(p, "price\">$0.00", "tax\">$1.56", "total\">$26.56")
    // With nothing to choose, the form has no field for picking a shipping plugin.
    assertFalse(p.contains("shippingPluginId"))
  }

  @Test def cardSubmitAsGuest() {
    val b = cart(1 -> 2)
    b.post("/coupon", "code" -> "SAVE5")
    // Stock is read before submitting so that it can be compared afterwards with the ordered
    // quantity of 2.
    val stock = one("SELECT inventory FROM product_unit WHERE id = 1").toInt
    info(b, "g1@x.test")
    b.get("/checkout/shipping")
    // A successful submit renders the thank-you page directly rather than redirecting.
    has(b.post("/checkout/submit").getContentAsString, "Thank you for your order", "1 Main", "$29.00")
    // One concatenated row checks the money columns, the client address, the web source, and the
    // payment record. It also checks that one address serves as both billing and shipping, and
    // checks the single order line. The ending 0/1 means the visitor's cart items plus cart
    // coupons count 0, while 1 cart row remains.
    assertEquals("25.00 5.00 7.00 2.00 29.00 127.0.0.1 web PENDING 29.00 paypal 1 Main 1x2@12.50 0/1", one(
      "SELECT o.item_total||' '||o.discount_total||' '||o.shipping_price||' '||o.tax||' '||o.grand_total||' '||o.remote_addr||' '||s.name||' '||" +
      "p.status||' '||p.amount||' '||p.plugin_id||' '||a.line1||' '||i.unit_id||'x'||i.quantity||'@'||i.price||' '||" +
      "(SELECT count(*) FROM cart c JOIN cart_item ci ON ci.cart_id = c.id WHERE c.visitor_id = v.id) + " +
      "(SELECT count(*) FROM cart c JOIN cart_coupon cc ON cc.cart_id = c.id WHERE c.visitor_id = v.id)||'/'||" +
      "(SELECT count(*) FROM cart c WHERE c.visitor_id = v.id) FROM visitor v JOIN orders o ON o.visitor_id = v.id " +
      "JOIN order_source s ON s.id = o.source_id JOIN payment p ON p.order_id = o.id JOIN address a ON a.visitor_id = v.id " +
      "AND a.id = o.billing_address_id AND a.id = o.shipping_address_id JOIN order_item i ON i.order_id = o.id WHERE v.email = 'g1@x.test'"))
    assertEquals(stock - 2, one("SELECT inventory FROM product_unit WHERE id = 1").toInt)
    // the placed order's form, card number included, is gone from the session
    assertFalse(b.page("/checkout").contains("4111111111111111"))
  }

  @Test def accountCreatedAtCheckoutLogsIn() {
    val b = cart(9 -> 1)
    info(b, "a1@x.test", "createAccount" -> "true", "password" -> "pw1", "passwordConfirm" -> "pw1")
    b.get("/checkout/shipping")
    b.post("/checkout/submit")
    // A fresh browser with no session logs in with the new credentials and is sent to "/", which
    // shows the account was stored.
    assertEquals("/", new Web.Browser().login("a1@x.test", "pw1").getRedirectedUrl)
  }

  @Test def declinedCardWritesNoOrder() {
    val b = cart(1 -> 1)
    info(b, "d1@x.test", "cardNumber" -> "4111111111111112")
    b.get("/checkout/shipping")
    val r = b.post("/checkout/submit")
    assertEquals("/checkout/shipping", r.getRedirectedUrl)
    has(b.follow(r).getContentAsString, "could not be completed: The card number is not valid")
    // Neither an order nor a visitor row is left for this email after the decline.
    assertEquals("0", one("SELECT count(*) FROM orders o JOIN visitor v ON o.visitor_id = v.id WHERE v.email = 'd1@x.test'"))
    assertEquals("0", one("SELECT count(*) FROM visitor WHERE email = 'd1@x.test'"))
  }

  @Test def taxAndShippingRules() {
    // Quebec: 14.975% of (12.50 + Canada Post 15.00) = 4.118 -> 4.12
    val b = cart(1 -> 1)
    info(b, "t1@x.test", "billingAddress.country" -> "2", "billingAddress.region" -> "4")
    val p = b.page("/checkout/shipping")
    // 12.50 + 15.00 + 4.12 = 31.62.
    has(p, "Canada Post", "price\">$15.00", "tax\">$4.12", "total\">$31.62")
    assertFalse(p.contains("US Ground"))
    // Ireland has no regions: no tax
    val g = cart(9 -> 1)
    info(g, "t2@x.test", ireland: _*)
    has(g.page("/checkout/shipping"), "tax\">$0.00", "total\">$25.00")
    // nothing ships a hammer to Ireland: back to the info page with a warning
    val h = cart(1 -> 1)
    info(h, "t3@x.test", ireland: _*)
    // Unit 1 has no method that delivers to Ireland, so the shipping page sends the visitor back
    // to the info page instead of rendering.
    val r = h.get("/checkout/shipping")
    assertEquals("/checkout", r.getRedirectedUrl)
    has(h.follow(r).getContentAsString, "No shipping method can deliver to this address")
  }
}
