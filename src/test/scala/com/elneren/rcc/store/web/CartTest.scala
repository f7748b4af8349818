/*
 * Shop gathers helpers shared by the web tests: SQL lookups, browser actions such as adding to or
 * updating the cart, and builders for fresh customers and carts. The cart id is read from the
 * session attribute, so each Browser has its own cart. CartTest then checks adding, counting,
 * updating, coupons, expiry, restrictions, sold-separately rules and stock against the seeded
 * products and units.
 */
package com.elneren.rcc.store.web

import org.junit.Test
import org.junit.Assert._

/** Test helpers over the shared demo database. */
object Shop {
  /**
   * Answers the first column of the first row as text. A SQL NULL becomes the string "null"
   * through String.valueOf, which addToCartCreatesTheCartAndAddsToItsQuantity relies on.
   */
  def one(q: String) = String.valueOf(Web.sql(q).get(0).values.iterator.next)
  /**
   * Reads the cart id from the session object stored under Config.sessionName. It is 0 while no
   * cart has been created.
   */
  def cartId(b: Web.Browser) = b.session.getAttribute(com.elneren.rcc.store.Config.sessionName).asInstanceOf[Session].cartId
  def add(b: Web.Browser, uid: Int, qty: Int) = b.post("/add-to-cart", "qty" -> qty.toString, "unit.id" -> uid.toString).getContentAsString
  def itemId(b: Web.Browser, uid: Int) = one(s"SELECT id FROM cart_item WHERE cart_id = ${cartId(b)} AND unit_id = $uid")
  /**
   * COALESCE turns the NULL from a sum over no rows into 0, so a removed item reads "0".
   */
  def qty(b: Web.Browser, uid: Int) = one(s"SELECT COALESCE(SUM(quantity), 0) FROM cart_item WHERE cart_id = ${cartId(b)} AND unit_id = $uid")
  /** An update of a cart item sent from the cart page, followed to the page it leads to. */
  def update(b: Web.Browser, uid: Int, qty: Int) =
    // The post carries a Referer of /cart, and the redirect is followed so the resulting page is
    // returned along with any message.
    b.follow(b.request("POST", "/update-cart-item/" + itemId(b, uid), "qty" -> qty.toString)(_.addHeader("Referer", "/cart"))).getContentAsString
  /** A new customer account, password customer1; answers its email. */
  def customer() = {
    // nanoTime keeps each generated email unique.
    val e = "c" + System.nanoTime + "@example.test"
    Web.jdbc.update("INSERT INTO visitor (email, first_name, last_name) VALUES (?, 'Una', 'User')", e)
    // The fixed salt and encoded password are the pair that the doc comment above gives as
    // password customer1. This account is the visitor created just above.
    Web.jdbc.update("INSERT INTO account (visitor_id, salt, enc_password) SELECT id, 'Xy7wQ2rT', " +
      "'d129faf8d3a796ae36935da6a92c9e21103f01271f9c79e5cbeb386c75dfdd32' FROM visitor WHERE email = ?", e)
    e
  }
  def visitorId(email: String) = one(s"SELECT id FROM visitor WHERE email = '$email'")
  // The PayPal stand-in on the port the webapp is pointed at.
  lazy val paypal = new stubs.PaypalStub(Web.paypalPort).start()
  /** A fresh visitor with these (unit, quantity) in the cart. */
  def cart(units: (Int, Int)*) = {
    // Reading the lazy val starts the payment stub the first time only.
    paypal
    val b = new Web.Browser
    for ((u, q) <- units) add(b, u, q)
    b
  }
  /** Fills CheckoutInfo (billing = shipping, a good card) and answers the POST. */
  def info(b: Web.Browser, email: String, more: (String, String)*) = {
    b.get("/checkout")
    // Every address field gets the billingAddress. prefix.
    val a = Seq("firstName" -> "Al", "lastName" -> "Bo", "line1" -> "1 Main", "city" -> "Town", "postalCode" -> "1",
      "country" -> "1", "region" -> "1").map { case (k, v) => ("billingAddress." + k, v) }
    b.post("/checkout", (a ++ Seq("email" -> email, "emailConfirm" -> email, "phone" -> "5", "shippingSameAsBilling" -> "on",
      "cardType" -> "cc", "cardNumber" -> "4111111111111111", "cardCode" -> "1", "cardExprMonth" -> "12",
      "cardExprYear" -> "2036") ++ more).toMap.toSeq: _*)
  }
  /** A logged-in customer whose saved address is in Illinois, with these (unit, quantity) in the cart. */
  def stateCustomer(units: (Int, Int)*) = {
    val e = customer()
    // The saved address uses region 1 in country 1.
    Web.jdbc.update("INSERT INTO address (visitor_id, first_name, last_name, line1, city, region_id, postal_code, country_id) " +
      "SELECT id, 'Una', 'User', '1 Elm', 'Town', 1, '1', 1 FROM visitor WHERE email = ?", e)
    // cart() is called with no units so the stub is started. The items are added only after
    // log-in, so they go into the visitor's cart.
    val b = cart()
    b.login(e, "customer1")
    for ((u, q) <- units) add(b, u, q)
    b
  }
  /** Billing fields of an Irish address: a region name, no region. */
  val ireland = Seq("billingAddress.country" -> "3", "billingAddress.region" -> "0", "billingAddress.regionName" -> "Cork")
  /**
   * The failure message names the missing part and the page it was searched in.
   */
  def has(page: String, parts: String*) = for (p <- parts) assertTrue(p + " in " + page, page.contains(p))
}

class CartTest {
  import Shop._

  @Test def addToCartCreatesTheCartAndAddsToItsQuantity() {
    val b = new Web.Browser
    assertTrue(add(b, 1, 2).contains("Added: 2 x <a href=\"/products/1\">Claw Hammer</a>"))
    // Adding to the same unit adds quantities: 2 then 3 gives 5.
    add(b, 1, 3)
    assertEquals("5", qty(b, 1))
    // A cart made while anonymous has no visitor, which reads as "null".
    assertEquals("null", one("SELECT visitor_id FROM cart WHERE id = " + cartId(b)))
    val e = customer()
    val c = new Web.Browser
    c.login(e, "customer1")
    add(c, 1, 1)
    assertEquals(visitorId(e), one("SELECT visitor_id FROM cart WHERE id = " + cartId(c)))
  }

  @Test def aVisitorOnlyProductSendsAnAnonymousBuyerToLogIn() {
    val b = new Web.Browser
    // Unit 7 needs a logged-in visitor. The anonymous post redirects to /login and creates no
    // cart, so cartId stays 0.
    val r = b.post("/add-to-cart", "qty" -> "1", "unit.id" -> "7")
    assertTrue(r.getRedirectedUrl.endsWith("/login"))
    assertTrue(b.follow(r).getContentAsString.contains("Please log in or register to buy this product"))
    assertEquals(0, cartId(b))
    b.login(customer(), "customer1")
    assertTrue(add(b, 7, 1).contains("Added: 1"))
  }

  @Test def cartPageAndCounts() {
    val b = new Web.Browser
    assertTrue(b.page("/cart").contains("Your cart is empty"))
    assertEquals("0", b.get("/cart/unit-count").getContentAsString)
    add(b, 1, 2)
    add(b, 4, 1)
    val p = b.page("/cart")
    for (s <- Seq("Claw Hammer</a>", "$12.50", "value=\"2\"", "$25.00", "Garden Hose (30 m)", "$59.99",
        "href=\"/checkout\"", "href=\"/paypal/start-express-checkout\"")) assertTrue(s, p.contains(s))
    // The item count counts lines (2) while the unit count sums quantities (2 + 1 = 3).
    assertEquals("2", b.get("/cart/item-count").getContentAsString)
    assertEquals("3", b.get("/cart/unit-count").getContentAsString)
  }

  @Test def onlyTheSessionsOwnCartItemsChange() {
    val a, x = new Web.Browser
    add(a, 1, 2)
    add(x, 2, 1)
    val id = itemId(a, 1)
    // Browser x aims at an item of a's cart. The update, the remove post and the remove link must
    // all leave a's quantity at 2.
    x.post(s"/update-cart-item/$id", "qty" -> "7")
    x.post(s"/update-cart-item/$id", "qty" -> "7", "remove" -> "remove")
    x.get(s"/remove-cart-item/$id")
    assertEquals("2", qty(a, 1))
    a.post(s"/update-cart-item/$id", "qty" -> "7")
    assertEquals("7", qty(a, 1))
    a.post(s"/update-cart-item/$id", "qty" -> "7", "remove" -> "remove")
    assertEquals("0", qty(a, 1))
    add(a, 1, 1)
    // A quantity of 0 removes the item, as updateItem does.
    a.post("/update-cart-item/" + itemId(a, 1), "qty" -> "0")
    assertEquals("0", qty(a, 1))
    add(a, 1, 1)
    a.get("/remove-cart-item/" + itemId(a, 1))
    assertEquals("0", qty(a, 1))
  }

  @Test def aCartHoldsOneCouponAtATime() {
    val b = new Web.Browser
    add(b, 1, 2)
    b.post("/coupon", "code" -> "SAVE5")
    assertTrue(b.page("/cart").contains("<span id=\"discount\">$5.00"))
    // A second valid code replaces the first coupon, and the unknown code leaves SAVE10 in place.
    b.post("/coupon", "code" -> "SAVE10")
    b.post("/coupon", "code" -> "UNKNOWN")
    val p = b.page("/cart")
    assertTrue(p.contains("SAVE10: $10.00 <a href=\"/coupon/remove/2\">") && !p.contains("SAVE5"))
    b.get("/coupon/remove/2")
    assertTrue(b.page("/cart").contains("<span id=\"discount\">$0.00"))
  }

  @Test def aSessionWhoseCartIsGoneGetsANewOne() {
    val b = new Web.Browser
    add(b, 1, 1)
    assertEquals("/?c", b.get("/cart/expired").getRedirectedUrl)
    // Points the session at cart id 999999 so the next cart page is sent to /cart/expired. The
    // session must then hold a cart id that exists in the cart table.
    b.session.getAttribute(com.elneren.rcc.store.Config.sessionName).asInstanceOf[Session].cartId = 999999
    val r = b.get("/cart")
    assertEquals("/cart/expired", r.getRedirectedUrl)
    assertTrue(b.follow(r).getContentAsString.contains("Your cart has expired"))
    assertEquals("1", one("SELECT COUNT(*) FROM cart WHERE id = " + cartId(b)))
  }

  @Test def anItemNoLongerSoldOnTheWebIsDropped() {
    val b = new Web.Browser
    add(b, 2, 1)
    add(b, 1, 1)
    // The database is shared, so the finally clause puts the flag back even when an assertion
    // fails.
    Web.jdbc.update("UPDATE product SET is_sell_by_web = FALSE WHERE id = 2")
    try {
      val p = b.page("/cart")
      assertTrue(p.contains("Screwdriver Set is no longer sold and was removed from your cart") && p.contains("Claw Hammer"))
      assertEquals("0", qty(b, 2))
    } finally Web.jdbc.update("UPDATE product SET is_sell_by_web = TRUE WHERE id = 2")
  }

  @Test def aRestrictionScriptsCodeNamesTheProduct() {
    val b = new Web.Browser
    add(b, 8, 2)
    // Raising the quantity to 3 is refused with a message naming the product, and the quantity
    // stays at 2.
    assertTrue(update(b, 8, 3).contains("At most two of Chainsaw Chain can be ordered"))
    assertEquals("2", qty(b, 8))
  }

  @Test def aSoldSeparatelyProductStaysAlone() {
    val b, c = new Web.Browser
    add(b, 1, 1)
    // Cart b already holds unit 1, so sold-separately unit 6 is refused. Cart c holds only unit 6,
    // so adding it again raises it to 2, while unit 1 is then refused.
    assertTrue(add(b, 6, 1).contains("This product must be bought on its own"))
    add(c, 6, 1)
    add(c, 6, 1)
    assertTrue(add(c, 1, 1).contains("Sorry, this could not be added"))
    assertEquals("0", qty(b, 6))
    assertEquals("0", qty(c, 1))
    assertEquals("2", qty(c, 6))
  }

  @Test def moreThanTheStockIsRefused() {
    val b = new Web.Browser
    add(b, 5, 2)
    val p = add(b, 5, 2)
    // Unit 5 has a stock of 3. Adding 2 more to 2 would make 4 and is refused, and an update to 4
    // is refused too. An update to 3 is a new total, not an increment, so it is accepted.
    assertTrue(p.contains("we do not have that many in stock") && p.contains("<span id=\"inventory\">3</span>"))
    assertTrue(update(b, 5, 4).contains("we do not have that many in stock"))
    update(b, 5, 3)
    assertEquals("3", qty(b, 5))
  }
}
