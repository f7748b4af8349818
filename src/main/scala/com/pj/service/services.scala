/*
 * Cart editing, payment records and visitor updates written through Dao, plus ScriptService, which
 * runs scripts stored in the database in the JavaScript engine and exposes them as Scala
 * interfaces. CartService.updateItem is the main path. It loads the cart and the product, consults
 * each of the product's restriction scripts through ScriptService, enforces the sold-separately
 * rules and the stock, then updates or inserts the cart item. Each refusal is thrown as one of the
 * exception types declared here.
 */
package com.pj.service

import javax.script.{Invocable, ScriptEngine, ScriptEngineManager}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.stereotype.Component
import net.sf.ehcache.Cache
import com.pj.bean.{OutOfInventoryException, PaymentAuthorization}
import com.pj.model.{CartQuery, ProductQuery}
import com.elneren.util.Dao

/** What a product's restriction script offers. check answers null when the quantity is allowed, else a message code. */
trait ProductRestriction {
  def isVisitorRequired: Boolean
  def check(quantity: Int): String
}

/**
 * In updateItem, code is the message code a restriction script returned and parameter is the
 * product's display name for the unit.
 */
class RestrictionDescription(val code: String, val parameter: AnyRef)
class RestrictionException(val descriptions: Seq[RestrictionDescription]) extends RuntimeException
class VisitorRequiredException extends RuntimeException
class ProductMustBeSoldSeparateException extends RuntimeException
class CartAlreadyHasSoldSeparateProductException extends RuntimeException

trait OrderService

@Component
class ScriptService extends Dao {
  @Autowired @Qualifier("scriptCache") private var cache: Cache = _

  /** Each script runs in an engine of its own, kept in scriptCache once evaluated. */
  def getInterface[T](scriptId: Int, thiz: AnyRef, cls: Class[T]): T = {
    // On a cache miss the script's source is read from the script table and evaluated in a new
    // engine. Later calls for the same id reuse that engine, so state the script keeps survives
    // between calls.
    val engine = cached(cache, scriptId) {
      val e = new ScriptEngineManager().getEngineByName("nashorn")
      e.eval(jdbc.queryForObject("SELECT source FROM script WHERE id = ?", classOf[String], Int.box(scriptId)))
      e
    }.asInstanceOf[Invocable]
    // With thiz null, the script's top-level functions implement cls. Otherwise the methods of the
    // script object thiz implement it.
    if (thiz == null) engine.getInterface(cls) else engine.getInterface(thiz, cls)
  }
}

@Component
class CartService extends Dao {
  @Autowired private var cartQuery: CartQuery = _
  @Autowired private var productQuery: ProductQuery = _
  @Autowired private var scriptService: ScriptService = _

  /** Sets the unit's quantity in the cart; 0 or less removes it. */
  def updateItem(cartId: Int, unitId: Int, quantity: Int) {
    // A quantity of zero or less goes straight to removeItem and skips every check.
    if (quantity <= 0) return removeItem(cartId, unitId)
    val cart = cartQuery.findCartById(cartId)
    val p = productQuery.findProductByUnit(unitId)
    // The visitor check runs before check for each restriction and throws at once, so later
    // restrictions are not consulted. Only non-null codes are kept.
    val codes = productQuery.findProductRestrictionsByProduct(p.getId).flatMap { r =>
      val s = scriptService.getInterface(r.getScript.getId, null, classOf[ProductRestriction])
      if (s.isVisitorRequired && cart.visitor == null) throw new VisitorRequiredException
      Option(s.check(quantity))
    }
    // All failing codes are reported together, each paired with the product's display name for
    // this unit.
    if (codes.nonEmpty) throw new RestrictionException(codes.map(new RestrictionDescription(_, p.displayName(unitId))))
    // others holds the cart's items for units other than this one. If the cart holds unit 1 and
    // unit 6 is sold separately, adding 6 throws ProductMustBeSoldSeparateException. If the cart
    // holds only unit 6, changing its quantity passes because others is empty.
    val others = cart.items.filter(_.unitId != unitId)
    if (p.isSoldSeparately && others.nonEmpty) throw new ProductMustBeSoldSeparateException
    if (others.exists(i => productQuery.findProductByUnit(i.unitId).isSoldSeparately))
      throw new CartAlreadyHasSoldSeparateProductException
    // quantity is the new total for the unit, not an increment, so it is compared with the stock
    // as it is.
    if (quantity > productQuery.findInventoryByUnit(unitId)) throw new OutOfInventoryException
    // The existing item for the unit is updated by its id; otherwise a new item row is inserted.
    cart.itemByUnit(unitId) match {
      case Some(i) => update("UPDATE cart_item SET quantity = ? WHERE id = ?", quantity, i.id)
      case None => update("INSERT INTO cart_item (cart_id, unit_id, quantity) VALUES (?, ?, ?)", cartId, unitId, quantity)
    }
  }

  def removeItem(cartId: Int, unitId: Int) { update("DELETE FROM cart_item WHERE cart_id = ? AND unit_id = ?", cartId, unitId) }
  def createCoupon(cartId: Int, couponId: Int) { update("INSERT INTO cart_coupon (cart_id, coupon_id) VALUES (?, ?)", cartId, couponId) }
  def removeCoupon(cartId: Int, couponId: Int) { update("DELETE FROM cart_coupon WHERE cart_id = ? AND coupon_id = ?", cartId, couponId) }
  def removeAllCoupons(cartId: Int) { update("DELETE FROM cart_coupon WHERE cart_id = ?", cartId) }
}

@Component
class PaymentService extends Dao {
  /**
   * Records the authorization with status PENDING against the order.
   */
  def createPending(auth: PaymentAuthorization, orderId: Int) {
    update("INSERT INTO payment (order_id, external_id, amount, plugin_id, status) VALUES (?, ?, ?, ?, 'PENDING')",
      orderId, auth.externalId, auth.amount, auth.paymentPluginId)
  }
}

@Component
class VisitorService extends Dao {
  /** The third argument is not used by this store. */
  def setVisitorPrimaryAddress(visitorId: Int, addressId: Int, flag: Boolean) {
    update("UPDATE visitor SET primary_address_id = ? WHERE id = ?", addressId, visitorId)
  }
}
