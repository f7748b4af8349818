/*
 * Spring MVC handlers that take a shopper through PayPal Express Checkout and turn the approved
 * payment into an order. Two flows are handled. In the first, a checkout form already in the
 * session is sent to PayPal and the order is placed when PayPal returns. In the second, the cart
 * is sent to PayPal first, the form is built from the address PayPal returns, and a summary page
 * lets the buyer change shipping and then submit. Both flows keep the "checkout" form in the HTTP
 * session between requests, recompute money fields on the server, and place the order in one
 * transaction.
 */
package com.elneren.rcc.store.web.controller

import com.elneren.StaticConfig
import com.elneren.paypal.PaypalPlugin
import com.elneren.rcc.store.util.Utils.optionalAccount
import com.elneren.rcc.store.web.Session
import com.elneren.rcc.store.web.form.{Address => AddressForm, CheckoutForm}
import com.elneren.rcc.store.web.util.Utils._
import com.elneren.service.OrderService
import com.pj.bean._
import com.pj.model._
import com.pj.service.PaymentService
import javax.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.interceptor.TransactionAspectSupport
import org.springframework.validation.Errors
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation._
import org.springframework.web.bind.support.SessionStatus

import scala.collection.JavaConversions._

/**
 * Pays for a checkout form already filled in on the site, using PayPal Express. The "checkout"
 * session attribute must already hold the form, with its totals, before start is called.
 */
@Controller
@Transactional
@SessionAttributes(Array("checkout"))
class PaypalExpressCheckoutPaymentController {
  @Autowired
  private var addressQuery: AddressQuery = null
  @Autowired
  private var addressUpdate: AddressUpdate = null
  @Autowired
  private var cartQuery: CartQuery = null
  @Autowired
  private var cartUpdate: CartUpdate = null
  @Autowired
  private var maxOrderService: OrderService = null
  @Autowired
  private var orderQuery: OrderQuery = null
  @Autowired
  private var paymentService: PaymentService = null
  @Autowired
  private var paypal: PaypalPlugin = null
  @Autowired
  private var productQuery: ProductQuery = null
  @Autowired
  private var visitorQuery: VisitorQuery = null
  @Autowired
  private var visitorUpdate: VisitorUpdate = null

  /**
   * Request parameters can never overwrite the money fields or hasShippedItem, so the values
   * PayPal charges come from the session form and not from the query string.
   */
  @InitBinder(Array("checkout"))
  private def initCheckoutBinder(binder: WebDataBinder) {
    binder.setDisallowedFields("grandTotal", "shippingPrice", "tax", "hasShippedItem")
  }

  @RequestMapping(value = Array("/paypal/explain-express-payment"), method = Array(RequestMethod.GET))
  def explain(model: java.util.Map[AnyRef, AnyRef], @ModelAttribute("checkout") form: CheckoutForm, request: HttpServletRequest): String = {
    model.put("content", "CheckoutExplainPaypalExpressPayment")
    "Layout"
  }

  /**
   * Opens a PayPal Express session for the session form's grandTotal, with return and cancel URLs
   * built on this server, and redirects the buyer to PayPal's approval page for the token it gets
   * back.
   */
  @RequestMapping(value = Array("/paypal/start-express-payment"), method = Array(RequestMethod.GET))
  def start(model: java.util.Map[AnyRef, AnyRef], @ModelAttribute("checkout") form: CheckoutForm, request: HttpServletRequest): String = {
    val amount = form.grandTotal
    val returnUrl: String = baseUrl(request) + "/paypal/express-payment/return"
    val cancelUrl: String = baseUrl(request) + "/paypal/express-payment/cancel"

    // PayPal gets the same address the order will later use: the billing address if
    // shippingSameAsBilling is set, else the shipping address.
    val shipping: Address = if (form.shippingSameAsBilling) form.billingAddress.toAddress else form.shippingAddress.toAddress
    val token = paypal.startExpressCheckout(amount, returnUrl, cancelUrl, Some(form.email), Some(shipping))
    "redirect:" + paypal.getExpressCheckoutUrl(token)
  }

  /**
   * PayPal redirects here with the token and PayerID once the buyer approves. A guest visitor and
   * the shipping address are saved if needed, then the payment is captured and the order is
   * created. On a PaymentException everything in the transaction is undone and the buyer goes back
   * to the shipping step.
   */
  @RequestMapping(value = Array("/paypal/express-payment/return"), method = Array(RequestMethod.GET))
  def finish(model: java.util.Map[AnyRef, AnyRef], @RequestParam("token") token: String, @RequestParam("PayerID") payerId: String, @ModelAttribute("checkout") form: CheckoutForm,
             request: HttpServletRequest, status: SessionStatus): String = {
    val session = requiredSession(request)

    // The cart id is read from the web session, and the cart is placed under the order source
    // named "web".
    val cart = cartQuery.findCartById(session.cartId)
    val source = orderQuery.findOrderSourceByName("web")

    // A signed-in account supplies its own visitor. A guest gets a new active visitor built from
    // the form's name, email and phone, read back by id.
    val visitor = optionalAccount() match {
      case Some(account) => account.visitor
      case None =>
        val v = new Visitor()
        v.setActive(true)
        v.setFirstName(form.shippingAddress.firstName)
        v.setLastName(form.shippingAddress.lastName)
        v.setEmail(form.email)
        v.setPhone(form.phone)
        val vid = visitorUpdate.createVisitor(v)
        val v1 = visitorQuery.findVisitorById(vid)

        // The guest's cart is tied to the new visitor, so the cart and the order that follows
        // belong to that visitor.
        cart.visitor = v1
        cartUpdate.updateCart(cart)

        v1
    }

    // The order ships to the billing address when shipping matches billing, otherwise to the
    // shipping address.
    val shipping: Address = if (form.shippingSameAsBilling) getOrCreateAddress(visitor.getId, form.billingAddress) else getOrCreateAddress(visitor.getId, form.shippingAddress)

    // The order is created only after doExpressCheckout returns, and its pending payment uses the
    // same external id, so the PayPal charge, the order and the payment authorization share one
    // identifier.
    val id = try {
      val extId = maxOrderService.genExternalId()
      paypal.doExpressCheckout(token, payerId, form.grandTotal, extId, shipping)

      val auth = new PaymentAuthorization()
      auth.setExternalId(extId)
      auth.setAmount(form.grandTotal)
      auth.setPaymentPluginId(paypal.getId)

      // The billing argument is null and the list argument is empty. The client IP is taken from
      // the request's remote address.
      val oid = maxOrderService.checkout(extId, session.cartId, source.getId, null, shipping, form.shippingPluginId, Nil, request.getRemoteAddr)

      // The authorization records the grandTotal sent to PayPal and links it to the new order id
      // as a pending payment.
      paymentService.createPending(auth, oid)
      oid
    } catch {
      // The visitor and address created above are rolled back with the refused payment.
      case e: PaymentException =>
        // Marking the transaction rollback-only undoes the database changes made in this request
        // while still letting the handler return a redirect instead of throwing.
        TransactionAspectSupport.currentTransactionStatus.setRollbackOnly()
        session.flash.addMessage("payment.error", Array(e.getMessage))
        return "redirect:/checkout/shipping"
    }

    // The order is placed, so the form leaves the session.
    status.setComplete()
    session.flash.addMessage("order.thank-you")

    model.put("content", "CheckoutReceipt")
    model.put("o", orderQuery.findOrderById(id))

    "Layout"
  }

  @RequestMapping(value = Array("/paypal/express-payment/cancel"), method = Array(RequestMethod.GET))
  def cancel: String = {
    "redirect:/checkout"
  }

  private def baseUrl(request: HttpServletRequest): String = {
    val scheme = request.getScheme
    val serverName = request.getServerName
    val context = request.getContextPath
    val port = request.getServerPort

    if (port == 80 || port == 443) scheme + "://" + serverName + context
    else scheme + "://" + serverName + ":" + port + context
  }

  /**
   * Reuses the visitor's active saved address when every field matches the form, so repeat orders
   * do not pile up copies. Otherwise a new address row is created and loaded back by its id.
   */
  private def getOrCreateAddress(vid: Int, addr: AddressForm): Address = {
    val existing = addressQuery.findAddressesByVisitor(vid).filter(_.isActive).find {
      a =>
        // A stored address that has a region is compared by region id, and the form must also have
        // a region. One without a region is compared by the free-text regionName. For example, a
        // stored row with region id 5 matches only a form whose region id is 5.
        val regionsEqual = a.region match {
          case null => addr.regionName == a.regionName
          case r => addr.region != null && addr.region.getId == r.getId
        }
        addr.firstName == a.firstName &&
          addr.lastName == a.lastName &&
          addr.line1 == a.addressLine1 &&
          addr.line2 == a.addressLine2 &&
          addr.city == a.city &&
          addr.postalCode == a.postalCode &&
          regionsEqual &&
          addr.country.getId == a.country.getId
    }

    // If more than one saved address matches, the first one the query returns is used.
    existing match {
      case Some(found) => found
      case None =>
        val aid = createAddress(addr, vid)
        addressQuery.findAddressById(aid)
    }
  }

  /**
   * Converts the form to an address owned by visitorId and returns the id createAddress assigns.
   */
  private def createAddress(a: AddressForm, visitorId: Int): Int = {
    val address = a.toAddress
    address.visitorId = visitorId
    addressUpdate.createAddress(address)
  }
}

/**
 * Runs the PayPal-first flow. The cart is approved at PayPal with no address sent, the buyer
 * reviews a summary built from PayPal's details on this site, can change the shipping method, then
 * submits. The "checkout" form is created in finish and carried in the session to updateShipping
 * and submit.
 */
@Controller
@Transactional
@SessionAttributes(Array("checkout"))
class PaypalExpressCheckoutController {
  @Autowired
  private var addressQuery: AddressQuery = null
  @Autowired
  private var addressUpdate: AddressUpdate = null
  @Autowired
  private var cartQuery: CartQuery = null
  @Autowired
  private var cartUpdate: CartUpdate = null
  @Autowired
  private var maxOrderService: OrderService = null
  @Autowired
  private var orderQuery: OrderQuery = null
  @Autowired
  private var paymentService: PaymentService = null
  @Autowired
  private var paypal: PaypalPlugin = null
  @Autowired
  private var productQuery: ProductQuery = null
  @Autowired
  private var visitorQuery: VisitorQuery = null
  @Autowired
  private var visitorUpdate: VisitorUpdate = null

  @InitBinder(Array("checkout"))
  private def initCheckoutBinder(binder: WebDataBinder) {
    binder.setDisallowedFields("grandTotal", "shippingPrice", "tax", "hasShippedItem")
  }

  /**
   * With no cart in the session (id 0) the buyer goes back to the cart page. Otherwise PayPal is
   * started without email or address, so the buyer chooses them there.
   */
  @RequestMapping(value = Array("/paypal/start-express-checkout"), method = Array(RequestMethod.GET))
  def start(model: java.util.Map[AnyRef, AnyRef], request: HttpServletRequest): String = {
    val session = requiredSession(request)
    if (session.cartId == 0) {
      return "redirect:/cart"
    }

    val cart = cartQuery.findCartById(session.cartId)
    // Only the cart's itemTotal(true) is sent at this point. Shipping and tax are not yet known,
    // and the final grandTotal is charged later in submit.
    val amount = cart.itemTotal(true)
    val returnUrl: String = baseUrl(request) + "/paypal/express-checkout/return"
    val cancelUrl: String = baseUrl(request) + "/paypal/express-checkout/cancel"
    val token = paypal.startExpressCheckout(amount, returnUrl, cancelUrl, None, None)

    "redirect:" + paypal.getExpressCheckoutUrl(token)
  }

  /**
   * Sends the buyer back to PayPal's approval page for an existing token.
   */
  @RequestMapping(value = Array("/paypal/express-checkout/{token}"), method = Array(RequestMethod.GET))
  def edit(@PathVariable("token") token: String): String = {
    "redirect:" + paypal.getExpressCheckoutUrl(token)
  }

  @RequestMapping(value = Array("/paypal/express-checkout/cancel"), method = Array(RequestMethod.GET))
  def cancel: String = {
    "redirect:/cart"
  }

  /**
   * Builds a new checkout form from the buyer details PayPal returns for the token, prices
   * shipping and tax on the server, and shows the summary page. Putting the form in the model
   * under "checkout" stores it in the session for updateShipping and submit.
   */
  @RequestMapping(value = Array("/paypal/express-checkout/return"), method = Array(RequestMethod.GET))
  def finish(model: java.util.Map[AnyRef, AnyRef], @RequestParam("token") token: String, @RequestParam("PayerID") payerId: String, request: HttpServletRequest): String = {
    // The result carries PayPal's named attributes. The first payment request's ship-to fields
    // (index 0) give the address.
    val result = paypal.getExpressCheckoutDetails(token)

    val form = new CheckoutForm
    form.cardType = "pp"
    form.phone = result.attr("PHONENUM")
    form.email = result.attr("EMAIL")
    // Any failure to resolve the country code happens here, before the cart is read.
    form.shippingAddress = createAddress(
      result.attr("PAYMENTREQUEST_0_SHIPTONAME"),
      result.attr("PAYMENTREQUEST_0_SHIPTOSTREET"),
      result.attr("PAYMENTREQUEST_0_SHIPTOSTREET2"),
      result.attr("PAYMENTREQUEST_0_SHIPTOCITY"),
      result.attr("PAYMENTREQUEST_0_SHIPTOZIP"),
      result.attr("PAYMENTREQUEST_0_SHIPTOCOUNTRYCODE"),
      result.attr("PAYMENTREQUEST_0_SHIPTOSTATE"))

    val session = requiredSession(request)
    val cart = cartQuery.findCartById(session.cartId)

    // Shipping is needed when at least one cart item's product has shipping applied. For example,
    // a cart with a download and a book needs shipping if only the book's product has it.
    val items = cart.items.map(_.toOrderItem)
    val hasShippedItem: Boolean = items.exists {
      i => productQuery.findProductByUnit(i.getUnit.getId).isShippingApplied
    }
    form.hasShippedItem = hasShippedItem

    val shipping: Address = form.shippingAddress.toAddress
    if (hasShippedItem) {
      val shippingPlugins = StaticConfig.activeShippingPlugins().filter(_.canShipTo(shipping, items))
      // If no active plugin can ship to this address, the buyer is sent back to the cart with a warning.
      if (shippingPlugins.isEmpty) {
        session.flash.addWarning("shipping.unavailable")
        return "redirect:/cart"
      }
      model.put("shippingPlugins", shippingPlugins)
      // The first active plugin that can ship to the address is preselected, and shipping is
      // priced with it.
      form.shippingPluginId = shippingPlugins.head.getId
      form.shippingPrice = maxOrderService.calculateShippingPrice(form.shippingPluginId, shipping, items)
    } else {
      form.shippingPrice = Money.zero
    }
    // Tax is worked out after shipping because the shipping price is passed into it.
    form.tax = maxOrderService.calculateTax(shipping, items, Some(form.shippingPrice))
    // For example, items 50.00, discount 5.00, tax 3.60 and shipping 7.00 give a grand total of
    // 55.60.
    form.grandTotal = cart.itemTotal(applyQuantity = false).minus(cart.discountTotal).plus(form.tax).plus(form.shippingPrice)

    // The token and PayerID go to the page so its forms can post them back in the path of
    // updateShipping and submit.
    model.put("checkout", form)
    model.put("token", token)
    model.put("payerId", payerId)
    model.put("shipping", shipping)
    model.put("items", seqAsJavaList(items))
    model.put("content", "CheckoutSummaryPaypal")
    "Layout"
  }

  /**
   * Reprices the summary after the buyer posts a changed address or shipping method. The session
   * form, with the posted fields bound over it, is recomputed using the same rules as finish.
   */
  @RequestMapping(value = Array("/paypal/express-checkout/update-shipping/{token}/{payerId}"), method = Array(RequestMethod.POST))
  def updateShipping(model: java.util.Map[AnyRef, AnyRef], @PathVariable("token") token: String, @PathVariable("payerId") payerId: String, @ModelAttribute("checkout") form: CheckoutForm,
                     errors: Errors, request: HttpServletRequest): String = {
    val session = requiredSession(request)

    val cart = cartQuery.findCartById(session.cartId)

    val shipping: Address = form.shippingAddress.toAddress
    val items = cart.items.map(_.toOrderItem)
    val shippingPlugins = StaticConfig.activeShippingPlugins().filter(_.canShipTo(shipping, items))
    // The price uses the plugin id bound from the posted form when it is one of the plugins valid
    // for this address, else the first of them. The plugin list is rebuilt so the page can offer them.
    if (!shippingPlugins.exists(_.getId == form.shippingPluginId)) form.shippingPluginId = shippingPlugins.headOption.map(_.getId).orNull
    form.shippingPrice = maxOrderService.calculateShippingPrice(form.shippingPluginId, shipping, items)
    form.tax = maxOrderService.calculateTax(shipping, items, Some(form.shippingPrice))
    form.grandTotal = cart.itemTotal(applyQuantity = false).minus(cart.discountTotal).plus(form.tax).plus(form.shippingPrice)

    model.put("checkout", form)
    model.put("token", token)
    model.put("payerId", payerId)
    model.put("shippingPlugins", shippingPlugins)
    model.put("shipping", shipping)
    model.put("items", seqAsJavaList(items))
    model.put("content", "CheckoutSummaryPaypal")
    "Layout"
  }

  /**
   * Places the order from the session form. Shipping, tax and total are recomputed first, so the
   * amount charged does not rely on earlier pages. Visitor, address, payment and rollback handling
   * match the other controller's finish.
   */
  @RequestMapping(value = Array("/paypal/express-checkout/submit/{token}/{payerId}"), method = Array(RequestMethod.POST))
  def submit(model: java.util.Map[AnyRef, AnyRef], @ModelAttribute("checkout") form: CheckoutForm, errors: Errors, @PathVariable("token") token: String, @PathVariable("payerId") payerId: String,
             request: HttpServletRequest, status: SessionStatus): String = {
    val session = requiredSession(request)

    val cart = cartQuery.findCartById(session.cartId)
    val source = orderQuery.findOrderSourceByName("web")

    val orderItems = cart.items.map(_.toOrderItem)
    val shippingTo: Address = form.shippingAddress.toAddress
    // hasShippedItem is a disallowed field, so its value is the one finish stored in the session,
    // not one from the request.
    if (form.hasShippedItem) {
      form.shippingPrice = maxOrderService.calculateShippingPrice(form.shippingPluginId, shippingTo, orderItems)
    } else {
      form.shippingPrice = Money.zero
    }
    form.tax = maxOrderService.calculateTax(shippingTo, orderItems, Some(form.shippingPrice))
    // This is the total sent to PayPal in doExpressCheckout and recorded on the payment
    // authorization.
    form.grandTotal = cart.itemTotal(applyQuantity = false).minus(cart.discountTotal).plus(form.tax).plus(form.shippingPrice)

    val visitor: Visitor = optionalAccount() match {
      case Some(account) => account.visitor
      case None =>
        val v = new Visitor()
        v.setActive(true)
        v.setFirstName(form.shippingAddress.firstName)
        v.setLastName(form.shippingAddress.lastName)
        v.setEmail(form.email)
        v.setPhone(form.phone)
        val vid = visitorUpdate.createVisitor(v)
        val v1 = visitorQuery.findVisitorById(vid)

        cart.visitor = v1
        cartUpdate.updateCart(cart)

        v1
    }

    // Only the shipping address is used here, because the form is built from PayPal's ship-to
    // details.
    val shipping: Address = getOrCreateAddress(visitor.getId, form.shippingAddress)

    val id = try {
      val extId = maxOrderService.genExternalId()
      // The recomputed grandTotal is captured against the buyer's approved token and PayerID.
      paypal.doExpressCheckout(token, payerId, form.grandTotal, extId, shipping)

      val auth = new PaymentAuthorization()
      auth.setExternalId(extId)
      auth.setAmount(form.grandTotal)
      auth.setPaymentPluginId(paypal.getId)

      val oid = maxOrderService.checkout(extId, session.cartId, source.getId, null, shipping, form.shippingPluginId, Nil, request.getRemoteAddr)

      paymentService.createPending(auth, oid)
      oid
    } catch {
      // The visitor and address created above are rolled back with the refused payment.
      case e: PaymentException =>
        TransactionAspectSupport.currentTransactionStatus.setRollbackOnly()
        session.flash.addMessage("payment.error", Array(e.getMessage))
        return "redirect:/checkout/shipping"
    }

    // The order is placed, so the form leaves the session.
    status.setComplete()
    session.flash.addMessage("order.thank-you")

    model.put("content", "CheckoutReceipt")
    model.put("o", orderQuery.findOrderById(id))

    "Layout"
  }

  /**
   * Gives the same result as the other controller's baseUrl: ports 80 and 443 are left out of the
   * URL.
   */
  private def baseUrl(request: HttpServletRequest): String = {
    val scheme = request.getScheme
    val serverName = request.getServerName
    val context = request.getContextPath
    val port = request.getServerPort

    if (port == 80 || port == 443) scheme + "://" + serverName + context
    else scheme + "://" + serverName + ":" + port + context
  }

  /**
   * Turns PayPal's ship-to fields into an address form. An unknown country code throws, so no
   * address is built without a country.
   */
  private def createAddress(name: String, street1: String, street2: String, city: String, zip: String, countryCode: String, state: String): AddressForm = {
    val a = new AddressForm
    // PayPal returns the full name; split it into first and last name
    name.split("\\s+", 2) match {
      // Splitting at most once on whitespace keeps every word after the first in the last name.
      // For example, "Ana Maria Silva" gives "Ana" and "Maria Silva". A single word leaves the
      // last name empty.
      case Array(first) =>
        a.firstName = first
        a.lastName = ""
      case Array(first, last) =>
        a.firstName = first
        a.lastName = last
    }
    a.line1 = street1

    // An empty or null second street line leaves line2 unset.
    street2 match {
      case null | "" =>
      case s => a.line2 = s
    }

    a.city = city
    a.postalCode = zip

    // The country is looked up by the code PayPal sends, and error throws a RuntimeException when
    // no country has that code.
    val country = addressQuery.findCountryByCode(countryCode)
    if (country == null) {
      error("Unknown country code returned by PayPal: " + countryCode)
    }
    a.country = country

    // A state code found for the country becomes a region. Otherwise the raw text is kept as
    // regionName, which getOrCreateAddress then compares as text.
    val region = addressQuery.findRegionByCodeAndCountry(state, country.getId)
    if (region == null) {
      a.regionName = state
    } else {
      a.region = region
    }
    a
  }

  /**
   * Works as in the other controller. A saved active address is reused only when every field and
   * the region rule match, and otherwise a new one is created.
   */
  private def getOrCreateAddress(vid: Int, addr: AddressForm): Address = {
    val existing = addressQuery.findAddressesByVisitor(vid).filter(_.isActive).find {
      a =>
        val regionsEqual = a.region match {
          case null => addr.regionName == a.regionName
          case r => addr.region != null && addr.region.getId == r.getId
        }
        addr.firstName == a.firstName &&
          addr.lastName == a.lastName &&
          addr.line1 == a.addressLine1 &&
          addr.line2 == a.addressLine2 &&
          addr.city == a.city &&
          addr.postalCode == a.postalCode &&
          regionsEqual &&
          addr.country.getId == a.country.getId
    }

    existing match {
      case Some(found) => found
      case None =>
        val aid = createAddress(addr, vid)
        addressQuery.findAddressById(aid)
    }
  }

  /**
   * Stores the form as a new address for the visitor and returns its generated id.
   */
  private def createAddress(a: AddressForm, visitorId: Int): Int = {
    val address = a.toAddress
    address.visitorId = visitorId
    addressUpdate.createAddress(address)
  }
}
