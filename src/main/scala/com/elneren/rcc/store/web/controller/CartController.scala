/*
 * Handles the shopper's cart pages and cart actions, keyed by the cart id held on the Session from
 * Utils.requiredSession, where 0 means no cart has been made yet. The handlers that add items or
 * coupons create a cart on demand through createCart, which links a signed-in visitor and the
 * session's store. Item edits and removals change a cart only when the item belongs to the
 * session's cart. Pages render "Layout" with the template named under "content", and actions
 * redirect to /cart.
 */
package com.elneren.rcc.store.web.controller

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.authentication.AuthenticationTrustResolver
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.{RequestMethod, PathVariable, RequestMapping, RequestParam}

import com.elneren.bean.Account
import com.elneren.rcc.store.web.util.Utils
import com.elneren.rcc.store.web.Session
import com.elneren.util.Logger
import com.pj.bean.{Cart, OutOfInventoryException, Store}
import com.pj.model.{CartQuery, CartUpdate, CartNotFoundException, CouponModel, ProductQuery}
import com.pj.service.{CartService, ProductMustBeSoldSeparateException}

@Controller
class CartController extends Logger {
  /**
   * This is used only by createCart, to tell a real sign-in from an anonymous one.
   */
  @Autowired private var authTrustResolver: AuthenticationTrustResolver = _
  @Autowired private var cartQuery: CartQuery = _
  @Autowired private var cartService: CartService = _
  @Autowired private var cartUpdate: CartUpdate = _
  @Autowired private var couponModel: CouponModel = _
  @Autowired private var productQuery: ProductQuery = _

  @RequestMapping(value=Array("/cart"), method=Array(RequestMethod.GET))
  def cart(model: java.util.Map[AnyRef, AnyRef], request: HttpServletRequest) = {
    val session = Utils.requiredSession(request)

    // An id of 0 means no cart has been made, so the database lookup is skipped.
    if (session.cartId == 0) {
      model.put("content", "EmptyCart")
      "Layout"
    } else {
      val cart = cartQuery.findCartById(session.cartId)
      // A cart that exists but holds no items shows the same empty page.
      if (cart.items.isEmpty) {
        model.put("content", "EmptyCart")
        "Layout"
      } else {
        model.put("content", "Cart")
        "Layout"
      }
    }
  }

  @RequestMapping(value=Array("/cart/expired"), method=Array(RequestMethod.GET))
  def expired(model: java.util.Map[AnyRef, AnyRef], request: HttpServletRequest) = {
    val session = Utils.requiredSession(request)

    // If the cart still exists, return to front page
    try {
      // The lookup only checks that the cart exists, and its result is thrown away.
      cartQuery.findCartById(session.cartId)
      "redirect:/?c"
    } catch {
      case e: CartNotFoundException => {
        // The stale id is replaced, so later requests use the new cart.
        session.cartId = createCart(session.store) // Creates new cart
        model.put("content", "CartExpired")
        "Layout"
      }
    }
  }

  @RequestMapping(value=Array("/add-to-cart"), method=Array(RequestMethod.POST))
  def addToCart(model: java.util.Map[AnyRef, AnyRef],
    @RequestParam("qty") qty: Int, @RequestParam("unit.id") uid: Int,
    request: HttpServletRequest, response: HttpServletResponse) = {

    val session = Utils.requiredSession(request)
    if (session.cartId == 0)
      session.cartId = createCart(session.store)

    val cart = cartUpdate.findCartByIdForUpdate(session.cartId)
    // updateItem is given the new total, not the increment, so a cart holding 2 units to which 3
    // are added is passed 5.
    val currentQty = cart.itemByUnit(uid) match {case Some(x) => x.quantity case None => 0 }

    try {
      cartService.updateItem(session.cartId, uid, qty + currentQty)
      model.put("content", "AddedToCart")
    } catch {
      // The product is out of inventory
      case e: OutOfInventoryException =>
        response.addHeader("X-MAx-Error", "out.of.inventory")
        response.addHeader("X-MAx-Error-Description", "Out of inventory")
        model.put("content", "OutOfInventory")
        model.put("inventory", productQuery.findInventoryByUnit(uid))
      // The product must be sold separately
      case e: ProductMustBeSoldSeparateException =>
        response.addHeader("X-MAx-Error", "sold.separately")
        response.addHeader("X-MAx-Error-Description", "This product must be sold separately")
        model.put("content", "ProductMustBeSoldSeparately")
      // General error
      case e =>
        response.addHeader("X-MAx-Error", "error")
        response.addHeader("X-MAx-Error-Description", "Error")
        log.error(e.getMessage, e)
        model.put("content", "AddToCartError")
    }

    // The product and inputs are added for every outcome, so the error templates can show them
    // too.
    model.put("product", productQuery.findProductByUnit(uid))
    // The model map holds AnyRef, so the Int values are boxed to java.lang.Integer.
    model.put("uid", uid.asInstanceOf[java.lang.Integer])
    model.put("qty", qty.asInstanceOf[java.lang.Integer])
    "Layout"
  }

  @RequestMapping(value=Array("/update-cart-item/{id}"), method=Array(RequestMethod.POST))
  def updateCartItem(@PathVariable("id") id: Int, @RequestParam("qty") qty: Int,
    request: HttpServletRequest) = {

    val session = Utils.requiredSession(request) // Requires a session
    val item = cartQuery.findCartItemById(id)
    // An item from another cart is ignored without any message, and the user is still redirected.
    if (session.cartId != 0 && item.cartId == session.cartId)
      cartService.updateItem(item.cartId, item.unitId, qty)
    "redirect:/cart"
  }

  /**
   * This mapping shares its URL with updateCartItem but is picked when the form sends a "remove"
   * parameter.
   */
  @RequestMapping(value=Array("/update-cart-item/{id}"), method=Array(RequestMethod.POST), params=Array("remove"))
  def removeCartItemUpdate(@PathVariable("id") id: Int,
    request: HttpServletRequest) = {

    val session = Utils.requiredSession(request) // Requires a session
    val item = cartQuery.findCartItemById(id)
    if (session.cartId != 0 && item.cartId == session.cartId)
      cartService.removeItem(item.cartId, item.unitId)
    "redirect:/cart"
  }

  @RequestMapping(value=Array("/remove-cart-item/{id}"), method=Array(RequestMethod.GET))
  def removeCartItem(@PathVariable("id") id: Int,
    request: HttpServletRequest) = {

    val session = Utils.requiredSession(request) // Requires a session
    val item = cartQuery.findCartItemById(id)
    if (session.cartId != 0 && item.cartId == session.cartId)
      cartService.removeItem(item.cartId, item.unitId)
    "redirect:/cart"
  }

  @RequestMapping(value=Array("/coupon/remove/{id}"), method=Array(RequestMethod.GET))
  def removeCoupon(model: java.util.Map[AnyRef, AnyRef], @PathVariable("id") id: Int,
    request: HttpServletRequest) = {

    val session = Utils.requiredSession(request)
    // With no cart there are no coupons, so nothing happens.
    if (session.cartId != 0)
      cartService.removeCoupon(session.cartId, id)
    "redirect:/cart"
  }

  @RequestMapping(value=Array("/coupon"), method=Array(RequestMethod.POST))
  def applyCoupon(model: java.util.Map[AnyRef, AnyRef], @RequestParam("code") code: String,
    request: HttpServletRequest) = {

    val session = Utils.requiredSession(request)
    if (session.cartId == 0)
      session.cartId = createCart(session.store)

    // An unknown code gives null, which leaves the cart unchanged.
    val coupon = couponModel.findCouponByCode(code)
    if (coupon != null) {
      val cart = cartUpdate.findCartByIdForUpdate(session.cartId)
      // Any coupons already on the cart are removed, so the new code replaces them.
      cartService.removeAllCoupons(cart.id)
      cartService.createCoupon(cart.id, coupon.getId)
    }

    "redirect:/cart"
  }

  /**
   * This method builds a cart for the given store, saves it through cartUpdate and returns the new
   * id.
   */
  private def createCart(store: Store): Int = {
    val c = new Cart
    com.elneren.security.Utils.currentAuthentication match {
      // With no authentication, or an anonymous one, the cart is left without a visitor.
      case Some(a) if !authTrustResolver.isAnonymous(a) =>
        c.visitor = a.getPrincipal.asInstanceOf[Account].visitor
      case _ => Unit
    }
    c.store = store
    cartUpdate.createCart(c)
  }
}
