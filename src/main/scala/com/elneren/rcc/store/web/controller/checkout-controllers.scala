/*
 * Runs a multi-step web checkout. The /checkout pages collect buyer, address and card details into
 * a CheckoutForm kept in the session under "checkout". The shipping pages use that same form to
 * work out the shipping price, tax and grand total. The submit step turns the form into a visitor,
 * addresses, an optional account and a placed order. Each step loads the current cart through the
 * session's cart id, and each rendered page is the "Layout" template with the page chosen by the
 * "content" entry. Pair is a small two-value bean used for the card expiry options.
 */
package com.elneren.rcc.store.web.controller

import _root_.javax.servlet.http.HttpServletRequest
import _root_.javax.validation.Valid
import com.elneren.bean.Account
import com.elneren.model.AccountUpdate
import com.elneren.rcc.store.web.form.{CheckoutForm, Address => AddressForm}
import com.elneren.rcc.store.web.propertyeditor.{CountryIdPropertyEditor, RegionIdPropertyEditor}
import com.elneren.rcc.store.web.util.Utils._
import com.elneren.rcc.store.web.validation.CheckoutFormValidator
import com.elneren.service.{CardPayment, OrderService => MaxOrderService}
import com.elneren.util.Logger
import com.elneren.{StaticConfig, security}
import com.pj.bean._
import com.pj.model._
import com.pj.service.PaymentService
import com.pj.service.{OrderService => PJOrderService}
import java.util.{Calendar, GregorianCalendar}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.interceptor.TransactionAspectSupport
import org.springframework.validation.Errors
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation._
import org.springframework.web.bind.support.{DefaultSessionAttributeStore, SessionStatus}
import org.springframework.web.context.request.WebRequest
import scala.collection.JavaConversions._

@Controller
@Transactional
@SessionAttributes(Array("checkout"))
class CheckoutController extends Logger {

  @Autowired private var accountUpdate: AccountUpdate = _
  @Autowired private var addressQuery: AddressQuery = _
  @Autowired private var addressUpdate: AddressUpdate = _
  @Autowired private var cartQuery: CartQuery = _
  @Autowired private var cartUpdate: CartUpdate = _
  @Autowired private var orderQuery: OrderQuery = _
  @Autowired private var orderService: PJOrderService = _
  @Autowired private var maxOrderService: MaxOrderService = _
  @Autowired private var paymentService: PaymentService = _
  @Autowired private var productQuery: ProductQuery = _
  @Autowired private var visitorQuery: VisitorQuery = _
  @Autowired private var visitorUpdate: VisitorUpdate = _

  @Autowired private var countryIdPropertyEditor: CountryIdPropertyEditor = _
  @Autowired private var regionIdPropertyEditor: RegionIdPropertyEditor = _
  @Autowired private var validator: CheckoutFormValidator = _

  /**
   * Used by info to read the "checkout" session attribute directly, so a first visit with no
   * stored form gets a fresh one instead of relying on model binding.
   */
  private var sessionAttrStore = new DefaultSessionAttributeStore
  /**
   * Options for the expiry-month list: the label is the padded number and month abbreviation, and
   * the value is the month number from 1 to 12.
   */
  private val cardExprMonths = seqAsJavaList(Seq(Pair("01 - Jan", 1), Pair("02 - Feb", 2), Pair("03 - Mar", 3),
    Pair("04 - Apr", 4), Pair("05 - May", 5), Pair("06 - Jun", 6), Pair("07 - Jul", 7),
    Pair("08 - Aug", 8), Pair("09 - Sep", 9), Pair("10 - Oct", 10), Pair("11 - Nov", 11),
    Pair("12 - Dec", 12)))

  /**
   * Shared with the cardExprYears initialiser, which moves it forward one year per loop step, so
   * after construction it no longer holds the current year.
   */
  private val cal = new GregorianCalendar
  /**
   * Eleven options (0 to 10) starting at the year at construction, so with year Y the list runs Y,
   * Y+1 … Y+10, with label and value both the year as text.
   */
  private val cardExprYears = seqAsJavaList(for (i <- 0 to 10) yield {
    val y = cal.get(Calendar.YEAR)
    cal.add(Calendar.YEAR, 1)
    Pair(y.toString, y.toString)
  })

  /**
   * Applies only to the "checkout" model attribute.
   */
  @InitBinder(Array("checkout"))
  def initBinder(binder: WebDataBinder) {
    // Lets country and region select values posted as ids be turned into Country and Region
    // objects by the injected editors.
    binder.registerCustomEditor(classOf[Country], countryIdPropertyEditor)
    binder.registerCustomEditor(classOf[Region], regionIdPropertyEditor)
    // The totals are computed on the server by shipping and updateShipping, so request parameters
    // with these names are never bound onto the form.
    binder.setDisallowedFields("grandTotal", "tax", "shippingPrice")
    // Runs CheckoutFormValidator for the @Valid form parameters of this controller.
    binder.setValidator(validator)
  }

  @RequestMapping(value = Array("/checkout"), method = Array(RequestMethod.GET))
  def info(model: java.util.Map[AnyRef, AnyRef], webRequest: WebRequest, request: HttpServletRequest) = {
    val session = optionalSession(request).get
    val cart = cartQuery.findCartById(session.cartId)
    val visitor = cart.visitor
    // A cart with no visitor yet uses visitor id 0 for the saved-address lookup.
    val visitorId = if (visitor == null) 0 else visitor.getId
    val addresses = optionalAddresses(visitorId)

    // Reuses the form already in the session when the buyer returns to this page. Otherwise it
    // starts one with empty shipping and billing addresses and "cc" preselected, so the address
    // fields are never null when the page binds to them.
    val form = sessionAttrStore.retrieveAttribute(webRequest, "checkout") match {
      case null =>
        val c = new CheckoutForm
        c.shippingAddress = new AddressForm
        c.billingAddress = new AddressForm
        c.cardType = "cc"
        c
      case f: CheckoutForm => f
    }

    model.put("cardExprMonths", cardExprMonths)
    model.put("cardExprYears", cardExprYears)
    model.put("addresses", addresses)
    model.put("countries", addressQuery.findAllCountries)
    model.put("checkout", form)
    model.put("content", "CheckoutInfo")
    "Layout"
  }

  @RequestMapping(value = Array("/checkout"), method = Array(RequestMethod.POST))
  def infoSubmit(model: java.util.Map[AnyRef, AnyRef], @ModelAttribute("checkout") @Valid form: CheckoutForm,
                 errors: Errors, request: HttpServletRequest) = {
    val session = optionalSession(request).get
    val cart = cartQuery.findCartById(session.cartId)

    // On validation errors the info page is rebuilt with the same model entries as info, keeping
    // the posted values. On success the form stays in the session and the buyer moves on to the
    // shipping summary.
    if (errors.hasErrors) {
      val visitor = cart.visitor
      val visitorId = if (visitor == null) 0 else visitor.getId
      val addresses = optionalAddresses(visitorId)
      model.put("cardExprMonths", cardExprMonths)
      model.put("cardExprYears", cardExprYears)
      model.put("addresses", addresses)
      model.put("countries", addressQuery.findAllCountries)
      model.put("checkout", form)
      model.put("content", "CheckoutInfo")
      "Layout"
    } else {
      "redirect:/checkout/shipping"
    }
  }

  @RequestMapping(value = Array("/checkout/shipping"), method = Array(RequestMethod.GET))
  def shipping(model: java.util.Map[AnyRef, AnyRef], @ModelAttribute("checkout") @Valid form: CheckoutForm,
               errors: Errors, request: HttpServletRequest): String = {
    val session = optionalSession(request).get
    val cart = cartQuery.findCartById(session.cartId)
    // Both addresses are built from the session form; with shippingSameAsBilling the shipping
    // address is the billing one.
    val billing = billingAddress(form)
    val shipping = shippingAddress(form)
    val items = cart.items.map(_.toOrderItem)
    // calculate shipping price
    val hasShippedItem = items.exists {
      // Shipping is needed when any cart item's product has shipping applied; otherwise the price
      // is zero and no plugin is chosen.
      i => productQuery.findProductByUnit(i.getUnit.getId).isShippingApplied
    }
    form.hasShippedItem = hasShippedItem
    if (hasShippedItem) {
      val shippingPlugins = StaticConfig.activeShippingPlugins.filter(p => p.canShipTo(shipping, seqAsJavaList(items)))
      // If no active plugin can ship to this address, the buyer is sent back to the info page with
      // a warning. Otherwise the first matching plugin becomes the default.
      if (shippingPlugins.isEmpty) {
        session.flash.addWarning("shipping.unavailable")
        return "redirect:/checkout"
      }
      model.put("shippingPlugins", shippingPlugins)
      form.shippingPluginId = shippingPlugins.head.getId
      form.shippingPrice = maxOrderService.calculateShippingPrice(form.shippingPluginId, shipping, seqAsJavaList(items))
    } else {
      form.shippingPrice = Money.zero
    }
    // calculate tax
    form.tax = maxOrderService.calculateTax(shipping, seqAsJavaList(items), Some(form.shippingPrice))
    // final total cost
    form.grandTotal = (cart.itemTotal(false) minus cart.discountTotal) plus form.tax plus form.shippingPrice

    model.put("checkout", form)
    model.put("shipping", shipping)
    model.put("billing", billing)
    model.put("items", seqAsJavaList(items))
    model.put("content", "CheckoutSummary")

    "Layout"
  }

  /**
   * Handles a changed shipping choice on the summary page, reached from two paths. It recomputes
   * shipping, tax and total with the same formula as shipping, but skips the shipped-item check.
   */
  @RequestMapping(value = Array("/checkout/shipping", "/checkout/update-shipping"), method = Array(RequestMethod.POST))
  def updateShipping(model: java.util.Map[AnyRef, AnyRef], @ModelAttribute("checkout") @Valid form: CheckoutForm,
                     errors: Errors, request: HttpServletRequest) = {
    val session = optionalSession(request).get
    val cart = cartQuery.findCartById(session.cartId)
    val billing = billingAddress(form)
    val shipping = shippingAddress(form)
    val items = cart.items.map(_.toOrderItem)

    // Unlike shipping, this path always looks up plugins and prices the shippingPluginId sent with
    // the form, when it is one of them; any other id is replaced by the first matching plugin.
    val shippingPlugins = StaticConfig.activeShippingPlugins.filter(p => p.canShipTo(shipping, seqAsJavaList(items)))
    // Example: with matching plugins [A, B], a posted id that is neither A nor B becomes A; with
    // no matching plugin the id becomes null.
    if (!shippingPlugins.exists(_.getId == form.shippingPluginId)) form.shippingPluginId = shippingPlugins.headOption.map(_.getId).orNull
    form.shippingPrice = maxOrderService.calculateShippingPrice(form.shippingPluginId, shipping, seqAsJavaList(items))
    form.tax = maxOrderService.calculateTax(shipping, seqAsJavaList(items), Some(form.shippingPrice))
    form.grandTotal = (cart.itemTotal(false) minus cart.discountTotal) plus form.tax plus form.shippingPrice

    model.put("checkout", form)
    model.put("shippingPlugins", shippingPlugins)
    model.put("shipping", shipping)
    model.put("billing", billing)
    model.put("items", seqAsJavaList(items))
    model.put("content", "CheckoutSummary")

    "Layout"
  }

  @RequestMapping(value = Array("/checkout/submit"), method = Array(RequestMethod.POST))
  def submit(model: java.util.Map[AnyRef, AnyRef], @ModelAttribute("checkout") form: CheckoutForm,
             errors: Errors, request: HttpServletRequest, status: SessionStatus): String = {

    // PayPal ("pp") buyers leave for the express-payment flow. The card path below uses
    // requiredSession and the "web" order source.
    if (form.cardType == "pp") {
      "redirect:/paypal/explain-express-payment"
    } else {
      val session = requiredSession(request)
      val cart = cartQuery.findCartById(session.cartId)
      val source = orderQuery.findOrderSourceByName("web")

      // A logged-in account supplies its visitor. Otherwise a new active visitor is made from the
      // billing name and the form's email and phone, then re-read by its new id.
      val visitor = com.elneren.rcc.store.util.Utils.optionalAccount match {
        case Some(account) => account.visitor
        case None =>
          val v = new Visitor
          v.setActive(true)
          v.setFirstName(getFirstName(form))
          v.setLastName(getLastName(form))
          v.setEmail(form.email)
          v.setPhone(form.phone)
          val vid = visitorUpdate.createVisitor(v)
          val v1 = visitorQuery.findVisitorById(vid)

          // associate visitor to cart
          cart.visitor = v1
          // Persists the link so the cart the order is placed from belongs to the new visitor.
          cartUpdate.updateCart(cart)
          v1
      }

      // Addresses are matched against the visitor's saved ones before new rows are made, so repeat
      // checkouts reuse them; with shippingSameAsBilling one address fills both roles.
      val billing = getOrCreateAddress(visitor.getId, form.billingAddress)
      val shipping = if (form.shippingSameAsBilling) billing
      else getOrCreateAddress(visitor.getId, form.shippingAddress)

      // create account if this is a signup checkout
      if (form.createAccount) {
        val a = new Account
        a.visitor = visitor
        // An 8-character random salt is made for each account, and the password is stored only in
        // encrypted form with it.
        a.salt = security.Utils.randomAlphanumeric(8)
        a.encPassword = security.Utils.encryptPassword(form.password, a.salt)
        a.isAuthenticated = true
        a.isEnabled = true
        accountUpdate.create(a)
      }

      // The amount charged is the grandTotal set on the shipping step; it is not recomputed here.
      val cardPayment = new CardPayment(form.grandTotal, form.cardNumber, form.cardCode,
        form.cardExprMonth, form.cardExprYear)
      // Passes a freshly generated external id, the single card payment and the buyer's remote
      // address; the returned order id is used to load the receipt.
      val id = try {
        maxOrderService.checkout(maxOrderService.genExternalId, session.cartId, source.getId, billing, shipping,
          form.shippingPluginId, Seq(cardPayment), request.getRemoteAddr)
      } catch {
        // The exception is caught, so the method returns normally. The transaction is marked for
        // rollback, so the visitor, addresses and account created above are not kept without an order.
        case e: PaymentException =>
          TransactionAspectSupport.currentTransactionStatus.setRollbackOnly()
          session.flash.addMessage("payment.error", Array[AnyRef](e.getMessage))
          return "redirect:/checkout/shipping"
      }

      // The order is placed: the form, card number and code included, leaves the session.
      status.setComplete()
      session.flash.addMessage("order.thank-you")
      model.put("content", "CheckoutReceipt")
      model.put("o", orderQuery.findOrderById(id))
      // Only card orders put the card number into the receipt model.
      if (form.cardType == "cc") model.put("cardNumber", form.cardNumber)
      "Layout"
    }
  }

  /**
   * Returns the first active saved address whose region, names, address lines, city, postal code
   * and country equal the form's. Only when none matches is a new address created and re-read by
   * its id.
   */
  private def getOrCreateAddress(vid: Int, addr: AddressForm): Address = {
    // try to find existing address
    asScalaBuffer(addressQuery.findAddressesByVisitor(vid)).filter(_.isActive).find { a =>
      // When the saved address has no region object, the free-text region names are compared;
      // otherwise the form must carry a region with the same id.
      val regionsEqual = if (a.region == null) addr.regionName == a.regionName
      else addr.region != null && addr.region.getId == a.region.getId

      regionsEqual &&
        addr.firstName == a.firstName &&
        addr.lastName == a.lastName &&
        addr.line1 == a.addressLine1 &&
        addr.line2 == a.addressLine2 &&
        addr.city == a.city &&
        addr.postalCode == a.postalCode &&
        addr.country.getId == a.country.getId

    } match {
      case Some(address) => address
      case None =>
        val aid = createAddress(addr, vid)
        addressQuery.findAddressById(aid)
    }
  }

  private def billingAddress(form: CheckoutForm) = form.billingAddress.toAddress

  private def shippingAddress(form: CheckoutForm) = if (form.shippingSameAsBilling) billingAddress(form)
  else form.shippingAddress.toAddress

  /**
   * Gives None rather than an empty list when the visitor has no active saved addresses.
   */
  private def optionalAddresses(visitorId: Int): Option[Seq[Address]] = {
    val as = asScalaBuffer(addressQuery.findAddressesByVisitor(visitorId)).filter(_.isActive)
    if (as.isEmpty) None else Some(as)
  }

  /**
   * Converts the form, sets the owning visitor, and returns the id produced by addressUpdate.
   */
  private def createAddress(a: AddressForm, visitorId: Int): Int = {
    val address = a.toAddress
    address.visitorId = visitorId
    addressUpdate.createAddress(address)
  }

  /**
   * New visitors take their names from the billing address.
   */
  private def getFirstName(form: CheckoutForm) = form.billingAddress.firstName

  private def getLastName(form: CheckoutForm) = form.billingAddress.lastName
}

/**
 * Factory so the option lists can be written as Pair(label, value).
 */
object Pair {
  def apply(a: Any, b: Any) = new Pair(a, b)
}

class Pair(@scala.beans.BeanProperty val a: Any, @scala.beans.BeanProperty val b: Any)
