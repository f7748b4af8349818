/*
 * The core shop beans: catalogue products, units and categories, carts with coupons, orders,
 * addresses with their countries and regions, visitors and payment authorizations. Money is
 * immutable and rounds every amount to two decimals, half-up; cart totals and tax are added and
 * multiplied through it. Most beans are mutable holders that the query classes fill. Country and
 * Region also go into the domain cache.
 */
package com.pj.bean

import scala.beans.BeanProperty
import java.math.{BigDecimal, RoundingMode}
import com.elneren.bean.HasId

class Store {
  @BeanProperty var id: Int = _
  @BeanProperty var name: String = _
}

class AppConfig(@BeanProperty var defaultStore: Store)

/** An amount of money, always kept to two decimals. */
class Money(a: BigDecimal) extends Serializable {
  /**
   * Every result is rounded again: 1.005 becomes 1.01, and 2.5 becomes 2.50.
   */
  val amount = a.setScale(2, RoundingMode.HALF_UP)
  def plus(m: Money) = new Money(amount add m.amount)
  def minus(m: Money) = new Money(amount subtract m.amount)
  /**
   * Multiplies, then rounds, e.g. 19.99 times 3 is 59.97.
   */
  def times(n: Int) = new Money(amount multiply new BigDecimal(n))
  /**
   * Both amounts always have scale 2, so BigDecimal equality holds across input scales: 1.5 and
   * 1.50 give equal Money.
   */
  override def equals(o: Any) = o match { case m: Money => m.amount == amount case _ => false }
  override def hashCode = amount.hashCode
  /**
   * toPlainString avoids exponent notation, so PayPal calls and Format.money get digits such as
   * 1000.00.
   */
  override def toString = amount.toPlainString
}

object Money {
  val zero = new Money(BigDecimal.ZERO)
}

class Country extends HasId[java.lang.Integer] with Serializable {
  @BeanProperty var id: java.lang.Integer = _
  @BeanProperty var code: String = _
  @BeanProperty var name: String = _
  @BeanProperty var isAddressDiscrete: Boolean = _
  /** For the region selects of the address forms. */
  @BeanProperty var regions: Seq[Region] = Nil
}

class Region extends HasId[java.lang.Integer] with Serializable {
  @BeanProperty var id: java.lang.Integer = _
  @BeanProperty var code: String = _
  @BeanProperty var name: String = _
  @BeanProperty var taxRate: BigDecimal = _
}

class Address extends Serializable {
  @BeanProperty var id: Int = _
  @BeanProperty var visitorId: Int = _
  @BeanProperty var firstName: String = _
  @BeanProperty var lastName: String = _
  @BeanProperty var addressLine1: String = _
  @BeanProperty var addressLine2: String = _
  @BeanProperty var city: String = _
  @BeanProperty var region: Region = _
  /**
   * Free-text state, used when region is null, as in the PayPal ship-to state.
   */
  @BeanProperty var regionName: String = _
  @BeanProperty var postalCode: String = _
  @BeanProperty var country: Country = _
  @BeanProperty var isActive: Boolean = _
  @BeanProperty var isDiscrete: Boolean = _
}

class Visitor extends Serializable {
  @BeanProperty var id: Int = _
  @BeanProperty var active: Boolean = _
  @BeanProperty var email: String = _
  @BeanProperty var firstName: String = _
  @BeanProperty var lastName: String = _
  @BeanProperty var phone: String = _
  @BeanProperty var primaryAddress: Address = _
  @BeanProperty var wantsNewsEmails: Boolean = _
}

class Unit {
  @BeanProperty var id: Int = _
  @BeanProperty var name: String = _
  @BeanProperty var price: Money = _
}

class Product {
  @BeanProperty var id: Int = _
  @BeanProperty var name: String = _
  @BeanProperty var description: String = _
  @BeanProperty var isActive: Boolean = _
  @BeanProperty var isSellByWeb: Boolean = _
  @BeanProperty var isShippingApplied: Boolean = _
  @BeanProperty var isSoldSeparately: Boolean = _
  @BeanProperty var units: Seq[Unit] = Nil

  /**
   * Adds the unit name only when the product has more than one unit: 'Tea (Large)' for two units,
   * plain 'Tea' for one unit or an unknown unit id.
   */
  def displayName(unitId: Int) = units.find(_.id == unitId) match {
    case Some(u) if units.size > 1 => name + " (" + u.name + ")"
    case _ => name
  }
}

class BrowseCategory {
  @BeanProperty var id: Int = _
  @BeanProperty var name: String = _
}

class Coupon {
  @BeanProperty var id: Int = _
  @BeanProperty var code: String = _
  @BeanProperty var amount: Money = _
}

class CartItem {
  @BeanProperty var id: Int = _
  @BeanProperty var cartId: Int = _
  @BeanProperty var unitId: Int = _
  @BeanProperty var quantity: Int = _
  @BeanProperty var unit: Unit = _

  /**
   * The order item's price is the unit's price at the moment of conversion.
   */
  def toOrderItem = new OrderItem(unit, quantity, unit.price)
}

class Cart {
  @BeanProperty var id: Int = _
  @BeanProperty var visitor: Visitor = _
  @BeanProperty var store: Store = _
  @BeanProperty var items: Seq[CartItem] = Nil
  @BeanProperty var expiredItems: Seq[CartItem] = Nil
  @BeanProperty var coupons: Seq[Coupon] = Nil

  /**
   * The first item for the unit; None when the cart has none.
   */
  def itemByUnit(unitId: Int) = items.find(_.unitId == unitId)
  /** The store keeps no quantity price breaks, so applyQuantity changes nothing. */
  def itemTotal(applyQuantity: Boolean) = items.foldLeft(Money.zero)((t, i) => t plus i.unit.price.times(i.quantity))
  /**
   * The sum of every coupon amount in the cart.
   */
  def discountTotal = coupons.foldLeft(Money.zero)(_ plus _.amount)
}

class OrderItem(@BeanProperty var unit: Unit, @BeanProperty var quantity: Int, @BeanProperty var price: Money)

class Order {
  @BeanProperty var id: Int = _
  @BeanProperty var items: Seq[OrderItem] = Nil
  @BeanProperty var billingAddress: Address = _
  @BeanProperty var shippingAddress: Address = _
  @BeanProperty var itemTotal: Money = _
  @BeanProperty var discountTotal: Money = _
  @BeanProperty var shippingPrice: Money = _
  @BeanProperty var tax: Money = _
  @BeanProperty var grandTotal: Money = _
  @BeanProperty var isActive: Boolean = _
  /**
   * Orders are equal by id alone, so two unsaved orders with id 0 compare equal.
   */
  override def equals(o: Any) = o match { case x: Order => x.id == id case _ => false }
  override def hashCode = id
}

class OrderSource {
  @BeanProperty var id: Int = _
  @BeanProperty var name: String = _
}

class Script {
  @BeanProperty var id: Int = _
  @BeanProperty var source: String = _
}

class ProductRestriction(@BeanProperty var script: Script)

/**
 * What a charge leaves behind: the order's external id, the amount charged and the id of the
 * plugin that charged it.
 */
class PaymentAuthorization {
  @BeanProperty var externalId: String = _
  @BeanProperty var amount: Money = _
  @BeanProperty var paymentPluginId: String = _
}

class OutOfInventoryException extends RuntimeException
class PaymentException(message: String) extends RuntimeException(message)
